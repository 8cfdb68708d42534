/*
 * Lets the user pick a place on a map and returns it to the caller as JSON. A point comes from the
 * first GPS fix, a tap on the map, or a place chosen from the search suggestions. Each source
 * replaces the single marker in mUserMarker and moves the camera, and a resolved place becomes
 * selectedPlaceDetails through addSelectedPlaceDetails. Work that needs the map waits for
 * onMapReady, which stores googleMap and installs the click listeners, so code that can run
 * earlier checks googleMap for null. Select returns the serialized details under "placeDetails",
 * Cancel returns the same result code without that extra, and back is ignored.
 */
package eu.obmerex.wesgas.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentTransaction;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.obmerex.wesgas.client.utils.GPSHelper;
import eu.obmerex.wesgas.client.utils.PlaceApiHelper;
import eu.obmerex.wesgas.client.utils.PlacesAutoSuggestAdapter;

import java.lang.reflect.Type;

public class LocationPickActivity extends AppCompatActivity implements OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;

    /**
     * First location fix. It is written only while it is null, so later fixes never replace it,
     * and the my-location button and setInitialLocation always return to this fix.
     */
    private Location mLastLocation;
    /**
     * The one marker on the map. Every path that places a new point removes the old marker first.
     */
    private Marker mUserMarker;
    /**
     * Same object as this; code inside anonymous classes uses it as the map callback and as the
     * toast context.
     */
    private LocationPickActivity context;
    /**
     * Latest chosen point, written by the GPS fix, a search result or a map tap.
     */
    private LatLng myLocation;
    private View locationButton;

    private AutoCompleteTextView etSearch;
    private ProgressBar progressBar;

    /**
     * Place that Select returns. It stays null until a search result or a reverse lookup succeeds.
     */
    PlaceApiHelper.PlaceDetails selectedPlaceDetails;

    private Button selectLocationBTN;
    private Button cancelBTN;
    private TextView locationNameTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_pick);
        initView();
        context = this;

        // Only the first fix is used, because later updates find mLastLocation already set. For
        // that fix, setInitialLocation places the marker if the map is ready; otherwise it only
        // starts the reverse lookup.
        GPSHelper.LocationObserve locationObserve = new GPSHelper.LocationObserve() {
            @Override
            public void newLocation(Location location) {
                if (mLastLocation == null){
                    mLastLocation = location;
                    myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    mapFragment.getMapAsync(context);
                    setInitialLocation();
                }
            }
        };
        // To programmatically add the map, we first create a SupportMapFragment.
        mapFragment = SupportMapFragment.newInstance();
        // Then we add it using a FragmentTransaction.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map, mapFragment).commit();
        // onMapReady runs later, so googleMap stays null until then and code that runs earlier
        // must check it.
        mapFragment.getMapAsync(context);

        GPSHelper gpsHelper = new GPSHelper();
        // May return a known location at once, possibly null, while the observer receives fixes
        // later.
        Location location = gpsHelper.getCurrentLocation(this, locationObserve);

        // Skipped when the observer has already stored a fix, so the first fix wins. No marker is
        // placed on this path; it appears after the map loads and locationButton reaches
        // setInitialLocation.
        if (mLastLocation == null && location != null){
            mLastLocation = location;
            myLocation = new LatLng(location.getLatitude(), location.getLongitude());
            mapFragment.getMapAsync(context);
        }

        etSearch.setAdapter(new PlacesAutoSuggestAdapter(this, R.layout.support_simple_spinner_dropdown_item));
        etSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PlacesAutoSuggestAdapter autoSuggestAdapter = (PlacesAutoSuggestAdapter)parent.getAdapter();
                // The clicked row's position is used as an index into the adapter's
                // predictedPlaces list.
                PlaceApiHelper.PredictedPlace place = autoSuggestAdapter.predictedPlaces.get(position);
                progressBar.setVisibility(View.VISIBLE);

                PlaceApiHelper placeApiHelper = new PlaceApiHelper(getBaseContext());
                placeApiHelper.getPlace(place, new PlaceApiHelper.SelectedPlaceDetails() {
                    @Override
                    public void detailsResults(PlaceApiHelper.PlaceDetails placeDetails) {
                        progressBar.setVisibility(View.GONE);
                        if (mUserMarker != null){
                            mUserMarker.remove();
                        }

                        // Select is shown and the place is taken before the map check below, so
                        // the choice counts even when no marker can be drawn.
                        selectLocationBTN.setVisibility(View.VISIBLE);
                        addSelectedPlaceDetails(placeDetails);

                        etSearch.setText("");
                        myLocation = placeDetails.latLng;
                        MarkerOptions markerOptions = new MarkerOptions().position(myLocation)
                                .title("My Location");
                        markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));

                        // googleMap is null until onMapReady has run; the place is then chosen
                        // without a marker.
                        if (googleMap == null) {
                            return;
                        }
                        mUserMarker = googleMap.addMarker(markerOptions);
                        mUserMarker.showInfoWindow();

                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        builder.include(mUserMarker.getPosition());
                        LatLngBounds bounds = builder.build();

                        // The bounds hold a single point, so animateMap centers the camera on the
                        // chosen place.
                        animateMap(bounds);
                    }

                    @Override
                    public void error(String errorMessage) {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, "Failed to get the place's details", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        selectLocationBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select does nothing until a place has resolved.
                if (selectedPlaceDetails != null){
                    Gson gson = new Gson();
                    // The TypeToken gives Gson the declared PlaceDetails type to serialize
                    // against.
                    Type type = new TypeToken<PlaceApiHelper.PlaceDetails>() {
                    }.getType();
                    String placeDetailsJSON = gson.toJson(selectedPlaceDetails, type);

                    Intent data = new Intent();
                    data.putExtra("placeDetails", placeDetailsJSON);
                    // Uses the same result code as Cancel; the caller tells the two apart by
                    // whether the placeDetails extra is present.
                    setResult(22, data);
                    finish();
                }

            }
        });

        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // Carries no placeDetails extra.
                setResult(22, data);
                finish();
            }
        });

        // Hidden until a place resolves, by search or by a reverse lookup in getLocationDetails.
        selectLocationBTN.setVisibility(View.INVISIBLE);
    }

    private void initView() {
        etSearch = findViewById(R.id.et_search);
        progressBar = findViewById(R.id.progressBar);

        selectLocationBTN = findViewById(R.id.selectLocationBTN);
        cancelBTN = findViewById(R.id.cancelBTN);
        locationNameTV = findViewById(R.id.locationNameTV);
    }

    private void addSelectedPlaceDetails(PlaceApiHelper.PlaceDetails placeDetails){
        selectedPlaceDetails = placeDetails;
        locationNameTV.setText(placeDetails.description);
    }

    private void animateMap(LatLngBounds bounds) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Fits the bounds into a box 5/8 of the screen width by 3/8 of its height, with 8 px
        // padding. On a 1080×1920 screen that box is 675×720 px.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,width*5/8, height*3/8, 8);

        // Before the map is ready, the camera is not moved.
        if (googleMap != null) {
            googleMap.animateCamera(cameraUpdate);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each getMapAsync call leads here, so this can run more than once; each run sets the
        // listeners again and replaces the earlier ones.
        this.googleMap = googleMap;

        this.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // Without fine or coarse location permission, the my-location layer stays off and
                // locationButton is not called.
                if (ActivityCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Now that map has loaded, let's get our location!
                LocationPickActivity.this.googleMap.setMyLocationEnabled(true);

                locationButton();
            }
        });

        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (mUserMarker != null){
                    mUserMarker.remove();
                }

                // getLocationDetails also shows the bar, and its callbacks hide it.
                progressBar.setVisibility(View.VISIBLE);

                // The tapped point is marked at once and a reverse lookup starts.
                // selectedPlaceDetails changes only if that lookup succeeds, so until then Select
                // returns the previous place.
                myLocation = latLng;
                MarkerOptions markerOptions = new MarkerOptions().position(myLocation)
                        .title("My Location");
                markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));

                mUserMarker = LocationPickActivity.this.googleMap.addMarker(markerOptions);
                mUserMarker.showInfoWindow();

                getLocationDetails(latLng);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(mUserMarker.getPosition());
                LatLngBounds bounds = builder.build();

                animateMap(bounds);
            }
        });

        this.googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // Goes back to the first stored fix, not a fresh one. Without a fix nothing
                // happens.
                if (mLastLocation != null){
                    if (mUserMarker != null){
                        mUserMarker.remove();
                    }
                    double latitude = mLastLocation.getLatitude();
                    double longitude = mLastLocation.getLongitude();

                    LatLng location = new LatLng(latitude, longitude);
                    getLocationDetails(location);

                    MarkerOptions markerOptions = new MarkerOptions().position(location)
                            .title("My Location");
                    markerOptions.icon(bitmapDescriptorFromVector(getBaseContext(), R.drawable.ic_location, 2));

                    mUserMarker = LocationPickActivity.this.googleMap.addMarker(markerOptions);
                    mUserMarker.showInfoWindow();

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(mUserMarker.getPosition());
                    LatLngBounds bounds = builder.build();

                    animateMap(bounds);
                }
                // Returning true consumes the click, so the map's own move to the user's location
                // does not run; animateMap moves the camera instead.
                return true;
            }
        });
    }

    /**
     * The bitmap takes the drawable's scaled bounds, so with scale 2 the whole drawing lands in it
     * at twice its intrinsic size.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId, int scale) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        // Example: a drawable of 24×24 px intrinsic size with scale 2 gets 48×48 bounds and a
        // 48×48 bitmap.
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth()*scale, vectorDrawable.getIntrinsicHeight()*scale);
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth()*scale, vectorDrawable.getIntrinsicHeight()*scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void locationButton() {
        if (mapFragment != null) {
            // Takes the parent of the view with id 1 inside the map fragment's view, then finds
            // the view with id 2 in it as locationButton.
            View locationButtonGrand = (View) mapFragment.getView().findViewById(1).getParent();
            locationButton = locationButtonGrand.findViewById(2);
        }

        // Only a child of a RelativeLayout can take the rules below; otherwise the method returns
        // before setInitialLocation runs.
        if (locationButton == null ||
                !(locationButton.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {

            return;
        }

        // location button is inside of RelativeLayout
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                locationButton.getLayoutParams();

        // Align it to - parent left, vertically centered
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // An anchor of 0 removes a rule, which clears right and top alignment that would conflict
        // with left and vertical centering.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

        // Update margins, set to 60dp
        final int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        layoutParams.setMargins(margin, margin, margin, margin);

        locationButton.setLayoutParams(layoutParams);

        // Places the marker now that the map has loaded and the location layer is on.
        setInitialLocation();

    }

    /**
     * Marks mLastLocation on the map and starts its reverse lookup. Without location permission
     * nothing happens, and without a fix only the old marker is removed. If the map is not ready,
     * the lookup still runs but no marker is added.
     */
    private void setInitialLocation() {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (mUserMarker != null){
            mUserMarker.remove();
        }

        if (mLastLocation != null){
            double latitude = mLastLocation.getLatitude();
            double longitude = mLastLocation.getLongitude();
            LatLng location = new LatLng(latitude, longitude);
            getLocationDetails(location);

            MarkerOptions markerOptions = new MarkerOptions().position(location)
                    .title("My Location");
            markerOptions.icon(bitmapDescriptorFromVector(this, R.drawable.ic_location, 2));
            if(googleMap!=null) {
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
     * A successful lookup enables selection; on error the progress bar hides, a toast tells so and
     * selection is unchanged.
     */
    private void getLocationDetails(LatLng latLng){
        PlaceApiHelper placeApiHelper = new PlaceApiHelper(LocationPickActivity.this);
        // The bar is shown here, and each callback hides it again.
        progressBar.setVisibility(View.VISIBLE);
        placeApiHelper.getPlaceByLatLong(latLng, new PlaceApiHelper.SelectedPlaceDetails() {
            @Override
            public void detailsResults(PlaceApiHelper.PlaceDetails placeDetails) {
                progressBar.setVisibility(View.GONE);
                selectLocationBTN.setVisibility(View.VISIBLE);
                addSelectedPlaceDetails(placeDetails);
            }

            @Override
            public void error(String errorMessage) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, "Failed to get the place's details", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Back does nothing, so the screen closes through Select or Cancel, both of which set a
     * result.
     */
    @Override
    public void onBackPressed() {
        //disabled
    }
}
