/*
 * Lets the user pick a location on a Google map and confirm it before going on to phone
 * verification. The first GPSHelper fix, a map tap, a search suggestion or the my-location button
 * each replace the single marker in mUserMarker. Each also writes the point to default
 * SharedPreferences under location_latitude and location_longitude, fetches a place description
 * from PlaceApiHelper, and moves the camera through animateMap. googleMap stays null until
 * onMapReady runs, so marker and camera steps are skipped before then. Confirming starts
 * VerifyPhoneNumber, cancelling finishes with result code 22, and the back key is ignored.
 */
package eu.obmerex.wesgas.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.obmerex.wesgas.client.utils.GPSHelper;
import eu.obmerex.wesgas.client.utils.PlaceApiHelper;
import eu.obmerex.wesgas.client.utils.PlacesAutoSuggestAdapter;

@SuppressWarnings("HardCodedStringLiteral")
public class SelectLocationRegister extends AppCompatActivity implements OnMapReadyCallback {


    /**
     * Null until onMapReady delivers the map; marker and camera steps either check it or run only
     * from listeners registered after it is set.
     */
    private GoogleMap googleMap;
    private SupportMapFragment mapFragment;
    private View locationButton;
    /**
     * The only marker on the map; each new pick removes the previous one before adding its own.
     */
    private Marker mUserMarker;
    /**
     * Most recently chosen point, whether from GPS, a search result or a map tap.
     */
    private LatLng myLocation;
    /**
     * First fix received. Once it is set, later GPSHelper callbacks are ignored, and the
     * my-location button always returns to this point.
     */
    private Location mLastLocation;
    /**
     * Same object as this, assigned after initView so anonymous listeners can pass the activity as
     * a Context or as the map callback.
     */
    private SelectLocationRegister context;
    private ProgressBar progressBar;
    private AutoCompleteTextView etSearch;
    private SharedPreferences sharedpreferences;
    /**
     * Latest place returned by PlaceApiHelper, replaced by addSelectedPlaceDetails on every
     * successful lookup.
     */
    PlaceApiHelper.PlaceDetails selectedPlaceDetails;
    private Button selectLocationBTN;
    private TextView locationNameTV;
    private Button cancelBTN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_pick);
        // Views must be bound before the listeners below touch etSearch and the buttons.
        initView();
        context = this;
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Receives fixes that arrive after onCreate; only the first is used, because handling it
        // sets mLastLocation.
        GPSHelper.LocationObserve locationObserver = new GPSHelper.LocationObserve() {
            @Override
            public void newLocation(Location location) {
                if (mLastLocation == null) {
                    mLastLocation = location;
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString("location_latitude", String.valueOf(location.getLatitude()));
                    editor.putString("location_longitude", String.valueOf(location.getLongitude()));
                    editor.apply();
                    // Requests the map again so onMapReady runs with the fix known;
                    // setInitialLocation then places the marker if the map is already available.
                    mapFragment.getMapAsync(context);
                    setInitialLocation();
                }

            }
        };
        // The map fragment is created in code and placed into the R.id.map container.
        mapFragment = SupportMapFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.map, mapFragment)
                .commit();
        // The callback runs onMapReady once the map is ready, even before any location is known.
        mapFragment.getMapAsync(context);
        // May return a location at once and may also deliver one later through the observer; both
        // paths store the first fix the same way.
        Location location = new GPSHelper().getCurrentLocation(this, locationObserver);
        // Skips the returned location if the observer already delivered one during the call.
        if (mLastLocation == null && location != null) {
            mLastLocation = location;
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("location_latitude", String.valueOf(location.getLatitude()));
            editor.putString("location_longitude", String.valueOf(location.getLongitude()));
            editor.apply();
            mapFragment.getMapAsync(context);
        }

        etSearch.setAdapter(new PlacesAutoSuggestAdapter(SelectLocationRegister.this,
                R.layout.support_simple_spinner_dropdown_item));
        etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                // The adapter's predictedPlaces list is indexed by
                                                // the clicked row, so it must stay in step with the
                                                // rows shown in the dropdown.
                                                PlaceApiHelper.PredictedPlace selected = ((PlacesAutoSuggestAdapter) adapterView.getAdapter()).predictedPlaces.get(position);
                                                progressBar.setVisibility(View.VISIBLE);
                                                // Fetches full details, including coordinates, for
                                                // the chosen prediction; the spinner stays visible
                                                // until one of the two callbacks runs.
                                                new PlaceApiHelper(getBaseContext()).getPlace(selected, new PlaceApiHelper.SelectedPlaceDetails() {
                                                    @Override
                                                    public void detailsResults(PlaceApiHelper.PlaceDetails placeDetails) {
                                                        progressBar.setVisibility(View.GONE);
                                                        if (mUserMarker != null) {
                                                            mUserMarker.remove();
                                                        }
                                                        // The confirm button becomes usable once a place
                                                        // with a description is known.
                                                        selectLocationBTN.setVisibility(View.VISIBLE);
                                                        addSelectedPlaceDetails(placeDetails);
                                                        // Clears the query once a place has been chosen.
                                                        etSearch.setText("");
                                                        myLocation = placeDetails.latLng;
                                                        SharedPreferences.Editor editor = sharedpreferences.edit();
                                                        editor.putString("location_latitude", String.valueOf(myLocation.latitude));
                                                        editor.putString("location_longitude", String.valueOf(myLocation.longitude));
                                                        editor.apply();
                                                        MarkerOptions markerOptions = new MarkerOptions()
                                                                .position(myLocation).title("My Location");

                                                        markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));

                                                        // Without a map the choice is still stored in
                                                        // preferences and shown in the label; only the
                                                        // marker and camera move are skipped.
                                                        if (googleMap == null) {
                                                            return;
                                                        }
                                                        mUserMarker = googleMap.addMarker(markerOptions);
                                                        mUserMarker.showInfoWindow();
                                                        // The bounds hold one point, so animateMap centres
                                                        // the camera on the marker.
                                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                        builder.include(mUserMarker.getPosition());
                                                        LatLngBounds bounds = builder.build();
                                                        animateMap(bounds);
                                                    }

                                                    @Override
                                                    public void error(String error) {
                                                        progressBar.setVisibility(View.GONE);
                                                        Toast.makeText(context, "Failed to get the place's details", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }

        );

        selectLocationBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectLocationRegister.this, VerifyPhoneNumber.class);
                // Tells VerifyPhoneNumber why the code is being requested; this activity is not
                // finished and stays on the back stack.
                intent.putExtra("otp_reason", "credit-pay-go");
                startActivity(intent);
            }
        });
        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Result code 22 with an empty intent is what the caller receives when this button
                // is used.
                setResult(22, returnIntent);
                finish();
            }
        });
        // Hidden until a place lookup succeeds; INVISIBLE keeps the button's layout space, so the
        // screen does not shift when it appears.
        selectLocationBTN.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        etSearch = findViewById(R.id.et_search);
        progressBar = findViewById(R.id.progressBar);
        selectLocationBTN = findViewById(R.id.selectLocationBTN);
        cancelBTN = findViewById(R.id.cancelBTN);
        locationNameTV = findViewById(R.id.locationNameTV);
    }

    /**
     * Keeps the details and shows their description in the label.
     */
    private void addSelectedPlaceDetails(PlaceApiHelper.PlaceDetails placeDetails) {
        selectedPlaceDetails = placeDetails;
        locationNameTV.setText(placeDetails.description);
    }

    /**
     * Fits bounds into a box five eighths of the screen width by three eighths of its height, with
     * 8 px padding. On a 1080 x 1920 screen that box is 675 x 720 px. The camera update is built
     * even without a map, but it is only animated when googleMap is set.
     */
    private void animateMap(LatLngBounds bounds) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int boxWidth = width * 5 / 8;
        int boxHeight = height * 3 / 8;


        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, boxWidth, boxHeight, 8);
        if (googleMap != null) {
            googleMap.animateCamera(cu);
        }
    }

    /**
     * Renders a drawable resource into an ARGB_8888 bitmap scaled by multiplicationFactor so it
     * can serve as a marker icon; a 24 x 24 px drawable with factor 2 becomes 48 x 48 px. The
     * setBounds size must match the bitmap size, or the drawing is clipped or left small.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId, int multiplicationFactor) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);

        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth() * multiplicationFactor, vectorDrawable.getIntrinsicHeight() * multiplicationFactor);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth() * multiplicationFactor, vectorDrawable.getIntrinsicHeight() * multiplicationFactor, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Looks up the view with id 2 under the parent of the view with id 1 in the map fragment's
     * hierarchy. When that view sits in a RelativeLayout, it is anchored to the left edge,
     * vertically centred, with 60 dp margins.
     */
    private void locationButton() {
        if (mapFragment != null) {
            locationButton = ((View) mapFragment.getView().findViewById(1).getParent()).findViewById(2);
        }


        if (locationButton != null && locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);

            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // A rule value of 0 removes the right and top anchors so the new left and
            // vertical-centre rules take effect.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            // 60 dp converted to pixels for the current density, for example 180 px at density 3.
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
            params.setMargins(margin, margin, margin, margin);
            locationButton.setLayoutParams(params);
            // Places the initial marker once the map has loaded and the layout has been adjusted.
            setInitialLocation();
        }
    }


    /**
     * Returns without change unless fine or coarse location permission is granted. With a known
     * first fix it reverse-geocodes that point and, if the map exists, replaces the marker and
     * moves the camera.
     */
    private void setInitialLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The old marker is removed even when no fix is known, which leaves the map without a
        // marker.
        if (mUserMarker != null) {
            mUserMarker.remove();
        }

        if (mLastLocation != null) {
            final double lat = mLastLocation.getLatitude();
            final double lng = mLastLocation.getLongitude();
            LatLng latLng = new LatLng(lat, lng);
            // The lookup runs whether or not the map is ready, so the label can fill in before the
            // marker appears.
            getLocationDetails(latLng);
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(latLng).title("My Location");
            markerOptions.icon(bitmapDescriptorFromVector(this, R.drawable.ic_location, 2));
            if (googleMap != null) {
                mUserMarker = googleMap.addMarker(markerOptions);
                mUserMarker.showInfoWindow();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mUserMarker.getPosition());
                LatLngBounds bounds = builder.build();
                animateMap(bounds);
            }
        }
    }

    /**
     * Reverse-geocodes a point through PlaceApiHelper. On success it shows the confirm button and
     * the description; on failure it hides the spinner and shows a toast. Preferences are not
     * written here; callers store the coordinates themselves where they do.
     */
    private void getLocationDetails(LatLng latLng) {
        PlaceApiHelper placeApiHelper = new PlaceApiHelper(this);
        progressBar.setVisibility(View.VISIBLE);
        placeApiHelper.getPlaceByLatLong(latLng, new PlaceApiHelper.SelectedPlaceDetails() {
            @Override
            public void detailsResults(PlaceApiHelper.PlaceDetails placeDetails) {
                progressBar.setVisibility(View.GONE);
                selectLocationBTN.setVisibility(View.VISIBLE);
                addSelectedPlaceDetails(placeDetails);
            }

            @Override
            public void error(String error) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, "Failed to get the place's details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs each time getMapAsync delivers the map, so the listeners below are installed again on
     * every call. googleMap is set first because each listener reads it.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The my-location layer needs a granted location permission, so it is enabled only
                // when fine or coarse access is held.
                if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                googleMap.setMyLocationEnabled(true);
                // Called once the map has loaded; it also places the initial marker through
                // setInitialLocation.
                locationButton();

            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mUserMarker != null) {
                    mUserMarker.remove();
                }
                progressBar.setVisibility(View.VISIBLE);
                // Taps do not change mLastLocation, so the my-location button still returns to the
                // GPS fix.
                myLocation = latLng;
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("location_latitude", String.valueOf(latLng.latitude));
                editor.putString("location_longitude", String.valueOf(latLng.longitude));
                editor.apply();
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(myLocation).title("My Location");

                markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));

                // No null check is needed here because this listener is only registered after
                // googleMap is set.
                mUserMarker = googleMap.addMarker(markerOptions);
                mUserMarker.showInfoWindow();
                getLocationDetails(latLng);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mUserMarker.getPosition());
                LatLngBounds bounds = builder.build();
                animateMap(bounds);
            }
        });

//My location button Click
        googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {

                // Without a fix the click shows nothing but is still consumed.
                if (mLastLocation != null) {
                    if (mUserMarker != null) {
                        mUserMarker.remove();
                    }
                    final double lat = mLastLocation.getLatitude();
                    final double lng = mLastLocation.getLongitude();
                    LatLng latLng = new LatLng(lat, lng);
                    getLocationDetails(latLng);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(latLng).title("My Location");

                    markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));
                    mUserMarker = googleMap.addMarker(markerOptions);
                    mUserMarker.showInfoWindow();
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(mUserMarker.getPosition());
                    LatLngBounds bounds = builder.build();
                    animateMap(bounds);
                }
                // Returning true consumes the click, so the map's default camera move to the
                // device position does not run; the custom marker and animation take its place.
                return true;
            }
        });


    }

    /**
     * The empty body stops the back key from closing the screen; leaving goes through the cancel
     * or select buttons.
     */
    @Override
    public void onBackPressed() {
    }
}
