/*
 * Collects delivery and payment details for selected gas orders in a dialog, then posts them to
 * the server's pay endpoint. Setup in onActivityCreated reads the orders from the shared
 * GasViewModel, sums prices, prepares the regulator and phone-number spinners, and observes the
 * view model for the auth key and the picked location. The location button opens a settings check
 * and then LocationPickActivity, whose result returns through the view model to the location
 * observer. The pay button checks that a phone number, a location and, for refills, a regulator
 * size are chosen, builds a PaymentDetails, and hands it to Pay. Pay shows progress and result
 * dialogs and clears the cart preferences on success.
 */
package eu.obmerex.wesgas.client;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.location.places.GeoDataClient;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import eu.obmerex.wesgas.client.adapters.SpinnerGeneralTextAdapter;
import eu.obmerex.wesgas.client.models2.DeliveryLocation;
import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.models2.PaymentDetails;
import eu.obmerex.wesgas.client.utils.AlertsDialog;
import eu.obmerex.wesgas.client.utils.ConfigUtil;
import eu.obmerex.wesgas.client.utils.ConnectionStatus;
import eu.obmerex.wesgas.client.utils.PlaceApiHelper;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Dialog that owns the whole checkout flow; it listens to its own buttons and, as the
 * GoogleApiClient's failure listener, receives connection failures that it does not act on.
 */
public class PaymentsFragment extends DialogFragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code matched in onActivityResult for the place-picker result; placePickInit itself
     * starts LocationPickActivity with code 99.
     */
    int PLACE_PICKER_REQUEST = 1;
    Activity activity;
    Context context;
    private PaymentViewHolder paymentViewHolder;
    protected GeoDataClient mGeoDataClient;
    boolean isFromCart;
    private SharedPreferences cart;
    /**
     * Request code passed to startResolutionForResult when the location settings need to be
     * switched on.
     */
    private static final int LOCATION_SETTINGS_REQUEST = 2;
    private static final int REQUEST_CHECK_SETTINGS = 4;
    /**
     * Created empty in onActivityCreated; no method here fills or reads it.
     */
    private HashMap<String, ArrayList<Order>> sortedOrders;
    /**
     * Together with deliveryFee, this feeds the displayed prices and the fee sent with the
     * payment; both start at zero, so the total shown is then just the summed order prices.
     */
    private int totalDiscount = 0;
    private int totalPrice = 0;
    private int deliveryFee = 0;
    /**
     * Groups thousands with commas, for example 80000 is shown as "80,000".
     */
    private DecimalFormat formatter = new DecimalFormat("#,###,###");
    private Dialog dialog;
    private GasViewModel gasViewModel;
    private ArrayList<Order> selectedItems;

    private LocationListener locationListener;

    /**
     * Set only by the place-picker branch of onActivityResult; the payment uses placeDetails
     * instead.
     */
    private LatLng latLng;
    private String address;
    private boolean isCashOnDelivery = false;
    private String authKey;
    private String selectedPhoneNumber;
    private String sessionId;

    /**
     * Starts empty, but setSelection(0) on the regulator spinner normally fires the listener,
     * which sets it to the placeholder text checked in onClick.
     */
    private String selectedRegulator = "";

    /**
     * Set to true when any selected order's type contains "refill"; it shows the regulator row and
     * makes a size mandatory before paying.
     */
    private boolean isRegulatorSizeRequired = false;
    /**
     * Delivery place from the view model observer; onClick refuses to pay while it is null and
     * reads its coordinates and description.
     */
    private PlaceApiHelper.PlaceDetails placeDetails;
    String networkType;
    private SharedPreferences sharedpreferences;
    private View rootView;

    /**
     * Index 0 holds the "Select phone number" placeholder, so a spinner position maps straight
     * onto this list.
     */
    private ArrayList<String> verifiedNumbers = new ArrayList<>();

    private ArrayAdapter<String> spinnerAdapter;

    /**
     * Builds the dialog around the inflated payments layout and keeps the view holder for all
     * later steps.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle s) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated with a null parent because the view becomes the AlertDialog's content, not part
        // of a fragment container.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.payments, null);

        paymentViewHolder = new PaymentViewHolder(rootView);
        paymentViewHolder.payBtn.setVisibility(View.VISIBLE);
        paymentViewHolder.payBtn.setClickable(true);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        // Listens for the local "PhoneNumberAdded" broadcast so a number verified in
        // VerifyPhoneNumber shows up without reopening the dialog; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(onPhoneNumberAdded, new IntentFilter("PhoneNumberAdded"));

        builder.setView(rootView);
        dialog = builder.create();
        return dialog;
    }

    /**
     * Rebuilds the phone list each time the dialog comes back to the front, for example after
     * returning from the verification screen; spinnerAdapter already exists because
     * onActivityCreated runs first.
     */
    @Override
    public void onResume() {
        super.onResume();
        //Get all verified phone numbers
        Set<String> mySet = sharedpreferences.getStringSet("phoneNumbers", new HashSet<>());
        // The placeholder goes first so that position 0 never maps to a real number.
        ArrayList<String> local = new ArrayList<>();
        local.add("Select phone number");

        // The set comes from a HashSet in preferences, so the order of numbers in the spinner is
        // not fixed between rebuilds.
        for (int i = 0; i < mySet.size(); i++) {
            local.add(mySet.toArray()[i].toString());
        }
        verifiedNumbers = local;
        // Clears and refills the existing adapter rather than creating a new one, so the spinner
        // keeps its adapter and listener.
        spinnerAdapter.clear();
        spinnerAdapter.addAll(local);
        spinnerAdapter.notifyDataSetChanged();
    }


    /**
     * Wires every click listener, loads the orders and flags from GasViewModel, shows prices,
     * connects Play services and sets up both spinners and the view model observers.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prefills the email field from the "userDetails" preferences that onDismiss saved last
        // time.
        setUserDetails();

        sortedOrders = new HashMap<>();
        activity = getActivity();
        context = getContext();

        //add button listener
        paymentViewHolder.payBtn.setOnClickListener(this);
        paymentViewHolder.locationBtn.setOnClickListener(this);
        paymentViewHolder.timeBtn.setOnClickListener(this);
        paymentViewHolder.showAddNumberInputField.setOnClickListener(this);
        paymentViewHolder.addNumber.setOnClickListener(this);

        // Scoped to the activity, so this dialog shares the same view model instance as the screen
        // that chose the items.
        gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);

        selectedItems = gasViewModel.getSelectedItems();
        // The cart hands its orders on without a tab; pay-now on one item names its tab.
        isFromCart = gasViewModel.getSelectedItemTab() == null;
        isCashOnDelivery = gasViewModel.getIsCashOnDelivery();

        // Adds each order's price and flags refills; an exception stops the loop and keeps
        // whatever was summed so far, for example a null order type after two orders leaves the
        // total of those two.
        totalPrice = 0;
        try {
            for (Order order : selectedItems) {
                totalPrice += order.getPrice();
                if (order.getOrderType().toLowerCase().contains("refill")) {
                    isRegulatorSizeRequired = true;
                }
            }
        } catch (Exception e) {

        }

        // INVISIBLE keeps the regulator row's space in the layout while hiding it.
        if (isRegulatorSizeRequired) {
            paymentViewHolder.regulatorSizeView.setVisibility(View.VISIBLE);
        } else {
            paymentViewHolder.regulatorSizeView.setVisibility(View.INVISIBLE);
        }

        // With no discount only the product price shows; otherwise the old price shows unformatted
        // next to the reduced one, for example 50000 and 45,000 for a 5000 discount.
        if (totalDiscount <= 0) {
            paymentViewHolder.oldPayPriceView.setVisibility(View.GONE);
            //normal price
            paymentViewHolder.productPriceTv.setText(formatter.format(totalPrice));
        } else {
            //discount
            paymentViewHolder.oldPayPriceView.setVisibility(View.VISIBLE);
            paymentViewHolder.oldPayPriceTv.setText(totalPrice + "");
            paymentViewHolder.productPriceTv.setText(formatter.format((totalPrice - totalDiscount)));
        }

        // Total equals price minus discount plus delivery fee; orders of 50000 and 30000 with no
        // discount or fee show "80,000".
        paymentViewHolder.totalPriceTv.setText(formatter.format((totalPrice - totalDiscount + deliveryFee)));

        // The cart lives in the "wesgas" preferences file, which Pay clears after a successful
        // cart payment.
        cart = getActivity().getSharedPreferences("wesgas", Context.MODE_PRIVATE);

//Googla maps api
        if (checkPlayServices()) {
            // Create an instance of GoogleAPIClient.
            if (mGeoDataClient == null) {
                // Built only while mGeoDataClient is still null; enableAutoManage ties the
                // client's connection to the host activity's lifecycle, and any failure to build
                // is swallowed.
                try {
                    mGoogleApiClient = new GoogleApiClient
                            .Builder(context)
                            .addApi(Places.GEO_DATA_API)
                            .addApi(Places.PLACE_DETECTION_API)
                            .enableAutoManage(getActivity(), this)
                            .build();
                } catch (Exception e) {
                }
            }

            mGeoDataClient = Places.getGeoDataClient(context);
        } else {
            // Without usable Play services the user is pointed to the contact screen instead of
            // the location flow.
            Toast.makeText(getActivity(), "Check you play services", Toast.LENGTH_SHORT).show();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            ContactUsFragment contactUsFragment = new ContactUsFragment();

            contactUsFragment.show(fm, "contactUsFragment");
        }


        //set regulators
        ArrayList<String> regulators = new ArrayList<>();
        // The first entry is a placeholder; onClick blocks payment while it is still chosen for
        // refill orders.
        regulators.add("Select Regulator Size");
        regulators.add("20");
        regulators.add("21");

        paymentViewHolder.regulatorSizeSpinner.setAdapter(new SpinnerGeneralTextAdapter(getContext(), regulators));
        paymentViewHolder.regulatorSizeSpinner.setSelection(0);
        // Stores the chosen text itself, placeholder included, so onClick can tell whether a real
        // size was picked.
        paymentViewHolder.regulatorSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedRegulator = regulators.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Get all verified phone numbers
        Set<String> mySet = sharedpreferences.getStringSet("phoneNumbers", new HashSet<>());
        // Same rebuild as onResume and the broadcast receiver, but here the adapter is created for
        // the first time.
        ArrayList<String> local = new ArrayList<>();
        local.add("Select phone number");

        for (int i = 0; i < mySet.size(); i++) {
            local.add(mySet.toArray()[i].toString());
        }
        verifiedNumbers = local;

        spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, local);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentViewHolder.verifiedNumbersSpinner.setAdapter(spinnerAdapter);
        paymentViewHolder.verifiedNumbersSpinner.setSelection(0);
        paymentViewHolder.verifiedNumbersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the placeholder leaves selectedPhoneNumber as it was, so an earlier
                // real choice still counts when paying.
                if (position == 0) {
                } else {
                    selectedPhoneNumber = verifiedNumbers.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Observed with this fragment as the lifecycle owner; the stored key is kept but the
        // request in Pay authorizes with the saved token instead.
        gasViewModel.getAuthKey().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
                authKey = s;
            }
        });

        // Receives the place set by onActivityResult; a null value keeps the previous place but
        // still ends the loading state by restoring the location button.
        gasViewModel.getLocationDetails().observe(this, new Observer<PlaceApiHelper.PlaceDetails>() {
            @Override
            public void onChanged(PlaceApiHelper.PlaceDetails p) {
                if (p != null) {
                    placeDetails = p;
                    paymentViewHolder.destinationTv.setText(p.description);
                }

                paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);
                paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Fills the email field only when an email was saved before; otherwise the field is left as
     * the layout has it.
     */
    private void setUserDetails() {
        SharedPreferences userDetails = getActivity().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String email = userDetails.getString("email", null);
        if (email != null) {
            paymentViewHolder.customerEmailET.setText(email);
        }
    }

    /**
     * An empty field leaves the saved email untouched, so clearing the field does not erase it.
     */
    private void saveUserDetails() {
        SharedPreferences userDetails = getActivity().getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = userDetails.edit();
        String email = paymentViewHolder.customerEmailET.getText().toString();

        if (!TextUtils.isEmpty(email)) {
            ed.putString("email", email);
        }

        ed.apply();
    }

    /**
     * Returns true when the Google Maps package is installed, relying on getApplicationInfo
     * throwing NameNotFoundException when it is not.
     */
    public boolean isGoogleMapsInstalled() {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a resolvable problem shows Google's fix
     * dialog with request code 45, and any other problem closes this dialog.
     */
    private boolean checkPlayServices() {
        int googleAPI = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        if (googleAPI != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAPI)) {
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), googleAPI, 45).show();
            }
            else {
                dismiss();
            }
            return false;
        }
        return true;
    }

    /**
     * showButton and hideButton change visibility and clickability together, so a hidden button
     * cannot be tapped.
     */
    private void showButton() {
        paymentViewHolder.payBtn.setVisibility(View.VISIBLE);
        paymentViewHolder.payBtn.setClickable(true);
    }

    private void hideButton() {
        paymentViewHolder.payBtn.setVisibility(View.INVISIBLE);
        paymentViewHolder.payBtn.setClickable(false);
    }

    /**
     * Saves the typed email whenever the dialog closes, whether after payment or by the user.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        saveUserDetails();
    }

    /**
     * Dispatches on view id: pay, location, time, show-add-number and add-number each have their
     * own branch.
     */
    @Override
    public void onClick(View v) {

        // The checks run in order phone number, location, regulator size; the first missing one
        // shows a toast and stops without sending anything.
        if (v.getId() == R.id.pay_btn) {
            PaymentDetails paymentDetails = new PaymentDetails();

            paymentDetails.setSupplier("WESGAS");
            paymentDetails.setIsRedeem(false);
            // The fee is sent as a long while prices are kept as int.
            paymentDetails.setDeliveryFee((long) deliveryFee);
            paymentDetails.setIsCashOnDelivery(isCashOnDelivery);

            showButton();

            // Read from the "Session" preferences on each tap, so a new session saved elsewhere is
            // picked up.
            SharedPreferences session = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
            sessionId = session.getString("sessionId", null);

            String email = paymentViewHolder.customerEmailET.getText().toString().trim();
            String dropDate = paymentViewHolder.dayTv.getText().toString().trim();
            String dropTime = paymentViewHolder.timeTv.getText().toString().trim();
            String destination = paymentViewHolder.destinationTv.getText().toString();

            if (selectedPhoneNumber == null) {
                Toast.makeText(getContext(), "Select phone number", Toast.LENGTH_LONG).show();
                return;
            }

            if (placeDetails == null) {
                Toast.makeText(getContext(), "Failed to get location", Toast.LENGTH_SHORT).show();
                return;
            }

            // The first check covers a null size and the second the placeholder text still being
            // selected.
            if (isRegulatorSizeRequired && selectedRegulator == null) {
                Toast.makeText(getContext(), "Select Regulator Size", Toast.LENGTH_SHORT).show();
                return;
            } else if (isRegulatorSizeRequired && selectedRegulator.contains("Select Regulator Size")) {
                Toast.makeText(getContext(), "Select Regulator Size", Toast.LENGTH_SHORT).show();
                return;
            }
            showButton();

            try {
                // Drops the first character of the chosen number, so "+256700000000", the form the
                // add-number branch produces, is sent as "256700000000".
                paymentDetails.setCustomerPhone(selectedPhoneNumber.substring(1));
                paymentDetails.setOrders(selectedItems);
                paymentDetails.setCustomerName(sharedpreferences.getString("username", ""));
                paymentDetails.setCustomerEmail(email.trim());

                // Sends a regulator size only when a real size was picked, even for orders that do
                // not need one.
                if (selectedRegulator != null) {
                    if (!selectedRegulator.contains("Select Regulator Size")) {
                        paymentDetails.setRegulatorSize(selectedRegulator);
                    }
                }


                DeliveryLocation deliveryLocation = new DeliveryLocation();
                deliveryLocation.setLatitude(placeDetails.latLng.latitude);
                deliveryLocation.setLongitude(placeDetails.latLng.longitude);
                String location = placeDetails.description;
                // Any text typed in the destination field is appended to the place description
                // directly, with no separator.
                if (!TextUtils.isEmpty(paymentViewHolder.destinationEt.getText().toString())) {
                    location += paymentViewHolder.destinationEt.getText().toString();
                }
                deliveryLocation.setLocationName(location);
                paymentDetails.setDeliveryLocation(deliveryLocation);

                paymentDetails.setApp("WES-Android-App");

                // When either the day or time is missing the date goes out empty and the time as
                // "0:0".
                if (TextUtils.isEmpty(dropDate) || TextUtils.isEmpty(dropTime) ||
                        dropDate.equals("") || dropTime.equals("")) {
                    paymentDetails.setDeliveryDate("");
                    paymentDetails.setDeliveryTime("0:0");
                } else {

                    Date c = Calendar.getInstance().getTime();

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String formattedDate = df.format(c);

                    // Text containing "any" means no fixed time, sent as "0:0"; any other text,
                    // for example "2:05 PM", is sent as shown.
                    if (dropTime.toLowerCase().contains("any")) {
                        paymentDetails.setDeliveryTime("0:0");
                    } else {
                        paymentDetails.setDeliveryTime(dropTime);
                    }

                    // A day containing "any" becomes today's date in yyyy-MM-dd form, using the
                    // device locale.
                    if (dropDate.toLowerCase().contains("any")) {
                        paymentDetails.setDeliveryDate(formattedDate);
                    } else {
                        paymentDetails.setDeliveryDate(dropDate);
                    }
                }


                // Checked here and again inside Pay, so an offline tap shows a toast and no
                // dialogs.
                ConnectionStatus connectionStatus = new ConnectionStatus();
                if (connectionStatus.isOnline(getContext())) {
                    Pay(paymentDetails);
                } else {
                    Toast.makeText(getContext(), "You are offline", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Any exception while building the request hides the pay button, so the user
                // cannot retry from this dialog.
                e.printStackTrace();
                hideButton();
            }

        } else if (v.getId() == R.id.location_btn) {
            // The spinner replaces the button until the location flow restores it, either in
            // fixLocationSettings or in the location observer.
            paymentViewHolder.locationProgress.setVisibility(View.VISIBLE);
            paymentViewHolder.locationBtn.setVisibility(View.INVISIBLE);
            checkLocation();

        } else if (v.getId() == R.id.time_btn) {
            datePick();
        } else if (v.getId() == R.id.show_phone_number_input) {
            // Only reveals the input row; the number is handled when the add button is tapped.
            paymentViewHolder.linearLayoutAddNumber.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.add_number) {
            String phoneNumber = paymentViewHolder.numberET.getText().toString().trim();
            if (phoneNumber.isEmpty()) {
                Toast.makeText(getContext(), "Phone Number is empty", Toast.LENGTH_SHORT).show();
                return;
            }

            // Normalizes to the +256 form, for example "0700000000" becomes "+256700000000" and
            // "256700000000" becomes "+256700000000".
            if (phoneNumber.startsWith("0")) {
                phoneNumber = "+256" + phoneNumber.substring(1);
            } else if (phoneNumber.startsWith("256")) {
                phoneNumber = "+" + phoneNumber;
            } else if (phoneNumber.length() < 10) {
                Toast.makeText(getContext(), "Phone Number is invalid", Toast.LENGTH_SHORT).show();
                return;
            }
            paymentViewHolder.linearLayoutAddNumber.setVisibility(View.GONE);
            // Verification happens in VerifyPhoneNumber; once a number is added there, the
            // "PhoneNumberAdded" broadcast refreshes the spinner through onPhoneNumberAdded.
            Intent addPhoneNumberIntent = new Intent(getContext(), VerifyPhoneNumber.class);
            addPhoneNumberIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            addPhoneNumberIntent.putExtra("otp_reason", "user-add-number");
            addPhoneNumberIntent.putExtra("phone_number", phoneNumber);
            startActivity(addPhoneNumberIntent);
            getActivity().overridePendingTransition(R.anim.right, R.anim.right);
        }
    }

    /**
     * Rebuilds the verified-number list from preferences with the placeholder first, the same way
     * onResume does.
     */
    BroadcastReceiver onPhoneNumberAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Set<String> mySet = sharedpreferences.getStringSet("phoneNumbers", new HashSet<>());
            ArrayList<String> local = new ArrayList<>();
            local.add("Select phone number");

            for (int i = 0; i < mySet.size(); i++) {
                local.add(mySet.toArray()[i].toString());
            }

            verifiedNumbers = local;
            spinnerAdapter.clear();
            spinnerAdapter.addAll(local);
            spinnerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Handles the two location pickers; request 99 goes through the view model and request 1
     * updates the views directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // LocationPickActivity (request 99) returns the chosen place as JSON; the view model hands
        // it to the observer that shows it. Cancel carries no place and keeps the earlier one.
        if (requestCode == 99 && data != null && data.hasExtra("placeDetails")) {
            gasViewModel.setLocationDetails(new Gson().fromJson(data.getStringExtra("placeDetails"), PlaceApiHelper.PlaceDetails.class));
        }

        // Request code 1: on a chosen place it shows the coordinates and fills the free-text field
        // with the address.
        if (requestCode == PLACE_PICKER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // PlacePicker.getPlace reads the place out of the returned intent.
                Place place = PlacePicker.getPlace(context, data);
                address = place.getAddress().toString();
                latLng = place.getLatLng();

                //if location button hidden
                paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);

                // A place without coordinates shows the not-set text; with coordinates the
                // free-text field appears so the user can edit the address.
                if (latLng == null) {
                    Toast.makeText(context, "latitude not set", Toast.LENGTH_SHORT).show();
                    paymentViewHolder.destinationTv.setText(getString(R.string.location_not_set));
                } else {
                    //Show destination EditText for a custom address
                    paymentViewHolder.destinationEt.setVisibility(View.VISIBLE);

                    // Shows raw coordinates, for example "latitude:0.3\nLogitude:32.5", until the
                    // address field is edited.
                    paymentViewHolder.destinationTv.setText(
                            "latitude:" + latLng.latitude + "\nLogitude:" + latLng.longitude);

                    paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);

                    showButton();

                    if (!TextUtils.isEmpty(address)) {
                        paymentViewHolder.destinationEt.setText(address);
                    }
                }

            } else {
                //if location button hidden
                paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);
                // A cancelled or failed pick restores the location button but hides the pay
                // button.
                paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);

                hideButton();
            }
        }
    }

    //Order Payment
    private void Pay(final PaymentDetails paymentDetails) {

        // Builder with an Ok button; the dialogs shown below come from AlertsDialog instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("Ok", (dialogInterface, which) -> {
            dialogInterface.dismiss();
        });
        // Blocks the screen with a non-cancelable progress dialog until the request completes.
        final ProgressDialog pg = new ProgressDialog(getContext());
        pg.setMessage("Please wait");
        pg.setCancelable(false);
        pg.show();

        // The warning dialog tells the user the phone number the transaction runs on; every
        // completion path below dismisses it.
        AlertsDialog alertsDialog = new AlertsDialog((AppCompatActivity) getActivity());
        MaterialDialog dialog = alertsDialog.openDialog("Processing request please wait !!!",
                "The transaction will be Completed on this number \n"
                        + paymentDetails.getCustomerPhone()
                        + "\n" + "Please wait for the transaction!!!",
                "WARN");

        ConnectionStatus connectionStatus = new ConnectionStatus();
        // When offline, the progress and warning dialogs opened above are left showing and only a
        // toast appears.
        if (connectionStatus.isOnline(getActivity())) {
            Gson gson = new Gson();
            // Logs the full request body as JSON under the "pp" tag.
            Log.e("pp", gson.toJson(paymentDetails, new TypeToken<PaymentDetails>() {
            }.getType()));
            String url = "";
            try {
                // An unreadable configuration leaves the URL empty, so the request goes to the
                // bare "/api/v1/pay_gas" path.
                url = ConfigUtil.getProperty("ServerURL", getContext());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Ion ties the request to this fragment; the timeout is 4 × 60 × 1000 = 240000 ms,
            // four minutes, and the header carries a scheme prefix with the token saved under
            // "token".
            Ion.with(this)
                    .load(url + "/api/v1/pay_gas")
                    .setTimeout(4 * 60 * 1000)
                    .setHeader("Authorization", "Obmerex " + sharedpreferences.getString("token", ""))
                    .setJsonPojoBody(paymentDetails)
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            // The progress dialog closes first on every outcome.
                            pg.dismiss();
                            // A transport error shows an error dialog; if result is also null
                            // nothing else runs and this dialog stays open.
                            if (e != null) {
                                dialog.dismiss();
                                AlertsDialog alertsDialog = new AlertsDialog((AppCompatActivity) getActivity());
                                alertsDialog.openDialog("Transaction was not successful", "Check your connection", "ERROR");
                            }
                            // Expects JSON with a boolean "success" and a "results" object holding
                            // "message"; any missing key or malformed body drops to the catch
                            // block.
                            if (result != null) {

                                Log.e("###result", result);
                                try {

                                    JSONObject jsonObject = new JSONObject(result);
                                    boolean success = jsonObject.getBoolean("success");
                                    JSONObject resultsObject = jsonObject.getJSONObject("results");
                                    String message = resultsObject.getString("message");

                                    if (success) {
                                        // Only cart checkouts clear the cart, so paying for a
                                        // single item leaves other cart entries in place.
                                        if (isFromCart) {
                                            cart.edit().clear().apply();
                                        }
                                        dialog.dismiss();
                                        AlertsDialog alertsDialog = new AlertsDialog((AppCompatActivity) getActivity());
                                        alertsDialog.openDialog("Success", message, "SUCCESS");
                                        // Closes the payment dialog once the success message is on
                                        // screen.
                                        dismiss();
                                    } else {
                                        dialog.dismiss();
                                        AlertsDialog alertsDialog = new AlertsDialog((AppCompatActivity) getActivity());
                                        alertsDialog.openDialog("Error", message, "ERROR");
                                    }
                                } catch (Exception ex) {
                                    // Parsing failures are reported to the user as a network
                                    // problem.
                                    Toast.makeText(getActivity(), "Network problem", Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                    AlertsDialog alertsDialog = new AlertsDialog((AppCompatActivity) getActivity());
                                    alertsDialog.openDialog("Error", "Network problem", "ERROR");
                                } finally {
                                    // Every branch above has already dismissed the warning dialog,
                                    // so this also closes the payment dialog after a failed or
                                    // unparsable response.
                                    try {
                                        if (!dialog.isShowing()) {
                                            dismiss();
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                            }
                        }
                    });


        } else {
            Toast.makeText(getActivity(), "you are offline", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Built in onActivityCreated only when Play services are available; null otherwise.
     */
    private GoogleApiClient mGoogleApiClient;

    @Override
    public void onDestroy() {
        // Disconnects the Places client if one was built and removes the phone-number receiver
        // before the fragment is destroyed.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
        // Registered in onCreateDialog, which runs once per fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onPhoneNumberAdded);

        super.onDestroy();
    }

    /**
     * Required by OnConnectionFailedListener; a failed Places connection has no effect here.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Asks the settings client whether high-accuracy location is allowed and, when it is not,
     * starts the system dialog to switch it on.
     */
    public void fixLocationSettings() {
        // The expiration of 20 s and fastest interval of 1 s only describe the request being
        // checked; no updates are requested here.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000) // 10 seconds, in milliseconds
                .setExpirationDuration(20 * 1000)
                .setFastestInterval(1 * 1000);


        LocationSettingsRequest.Builder builder = new LocationSettingsRequest
                .Builder()
                .addLocationRequest(locationRequest);
        // Makes the system dialog show even if the user has declined before.
        builder.setAlwaysShow(true);


        SettingsClient settingsClient = LocationServices.getSettingsClient(context);
        Task<LocationSettingsResponse> task = settingsClient
                .checkLocationSettings(builder.build());

        // On success, a GPS or any location provider opens the picker; otherwise the button comes
        // back. Errors inside the listener are swallowed.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                try {
                    LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();

                    if (locationSettingsStates.isGpsPresent() || locationSettingsStates.isLocationPresent()) {
                        placePickInit();
                    } else {
                        paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);
                        paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);
                    }

                } catch (Exception e) {
                }
            }
        });

        // Runs on success and on failure, so the location button is always restored after the
        // check.
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                //restore the location button
                paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);
                paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);

                try {
                    // getResult throws ApiException when settings are not satisfied, which leads
                    // to the switch below.
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    LocationSettingsStates locationSettingsStates = response.getLocationSettingsStates();

                    if (locationSettingsStates.isLocationPresent() && locationSettingsStates.isNetworkLocationPresent()) {
                        locationSettingsStates.isGpsPresent();
                    }
                } catch (ApiException exception) {

                    // Only two status codes are handled; any other code leaves the button restored
                    // and does nothing further.
                    switch (exception.getStatusCode()) {

                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            //gps not on
                            try {
                                ResolvableApiException resolve = (ResolvableApiException) exception;
                                // The resolution is started on the activity with request code 2,
                                // so its result reaches the host activity, not this fragment's
                                // onActivityResult, which only handles 1 and 99.
                                resolve.startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                            }
                            break;

                        // The settings cannot be changed from the app, so only the button is
                        // restored and no dialog is shown.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            // No way to fix the settings so we wont show the dialog.
                            paymentViewHolder.locationBtn.setVisibility(View.VISIBLE);
                            paymentViewHolder.locationProgress.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        });

    }//End of fixLocationSettings Method

    //Location Methods Start
    private void checkLocation() {
        // Decides whether the picker can open straight away or the location settings must be
        // checked first.
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Grouped as (GPS enabled and a GPS device present) or network location enabled; either
        // one is enough to open the picker.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) && hasGPSDevice(activity) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            placePickInit();
        } else {
            fixLocationSettings();
            // On a device without GPS the settings check still runs, and the toast explains the
            // missing hardware.
            if (!hasGPSDevice(activity)) {
                Toast.makeText(context, "Gps not Supported", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Starts LocationPickActivity with request code 99, which onActivityResult handles.
     */
    private void placePickInit() {
        //Create the Intent and start it
        Intent intent = new Intent(getActivity(), LocationPickActivity.class);
        // The picker is started with request code 99; onActivityResult hands the chosen place to
        // the view model's location details.
        startActivityForResult(intent, 99);
    }

    /**
     * Returns false when there is no location service or provider list, and otherwise whether the
     * GPS provider is among all providers, enabled or not.
     */
    private boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (mgr == null)
            return false;

        final List<String> providers = mgr.getAllProviders();

        if (providers == null)
            return false;

        // Checks all providers, so a switched-off GPS still counts as present.
        return providers.contains(LocationManager.GPS_PROVIDER);
    }
    //Location Methods End

    private void datePick() {
        // Uses the platform fragment manager because the date picker is a framework
        // DialogFragment.
        android.app.FragmentManager fm = activity.getFragmentManager();
        Calendar now = Calendar.getInstance();

        // The picker opens at today's date; choosing a day writes it as yyyy-MM-dd and then opens
        // the time picker.
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog dpd = com.wdullaer.materialdatetimepicker.date.DatePickerDialog.newInstance(
                (view, year, monthOfYear, dayOfMonth) -> {
                    Calendar cal = Calendar.getInstance();
                    // Month values start at 0, as the picker passes them, so March 5 2024 gives
                    // "2024-03-05".
                    cal.set(year, monthOfYear, dayOfMonth);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                    String formattedDate = dateFormat.format(cal.getTime());
                    Toast.makeText(activity, formattedDate, Toast.LENGTH_SHORT).show();
                    paymentViewHolder.dayTv.setText(formattedDate);

                    // Chains straight into the time picker so the day and time are set in one
                    // pass.
                    timePick();

                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)
        );
        dpd.show(fm, "datepickerdialog");
    }

    /**
     * Opens a 12-hour time picker starting at the current time and writes the chosen time to
     * timeTv.
     */
    private void timePick() {
        android.app.FragmentManager fm = activity.getFragmentManager();
        Calendar now = Calendar.getInstance();
        // The last argument false selects 12-hour mode, matching the "h:mm a" format below.
        com.wdullaer.materialdatetimepicker.time.TimePickerDialog tpd = com.wdullaer.materialdatetimepicker.time.TimePickerDialog.newInstance(
                (view, hourOfDay, minute, second) -> {
                    Calendar dateSelected = Calendar.getInstance();
                    dateSelected.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    dateSelected.set(Calendar.MINUTE, minute);
                    dateSelected.set(Calendar.SECOND, second);

                    // A pick of 14:05 is shown as "2:05 PM"; onClick sends this text unchanged as
                    // the delivery time.
                    SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");

                    String formattedTime = timeFormat.format(dateSelected.getTime());
                    Toast.makeText(activity, formattedTime, Toast.LENGTH_SHORT).show();
                    paymentViewHolder.timeTv.setText(formattedTime);

                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND), false
        );
        tpd.show(fm, "timepickerdialog");
    }

    /**
     * Looks up every payments layout view once so the fragment can refer to them by field.
     */
    public static class PaymentViewHolder {
        public View rootView;
        public View regulatorSizeView;
        public EditText customerEmailET;
        public EditText numberET;
        public Button locationBtn;
        public ProgressBar locationProgress;
        public TextView destinationTv;
        public EditText destinationEt;
        public Button timeBtn;
        public TextView dayTv;
        public TextView timeTv;
        public AppCompatSpinner regulatorSizeSpinner;
        public TextView oldPayPriceTv;
        public LinearLayout oldPayPriceView;
        public TextView productPriceTv;
        public TextView totalPriceTv;
        public Button payBtn;
        public AppCompatSpinner verifiedNumbersSpinner;
        public ImageButton showAddNumberInputField;
        public ImageButton addNumber;
        public LinearLayout linearLayoutAddNumber;

        public PaymentViewHolder(View rootView) {
            this.rootView = rootView;
            regulatorSizeView = rootView.findViewById(R.id.regulatorSizeView);
            customerEmailET = rootView.findViewById(R.id.customer_email_et);
            numberET = rootView.findViewById(R.id.number_et);
            locationBtn = rootView.findViewById(R.id.location_btn);
            locationProgress = rootView.findViewById(R.id.location_progress);
            destinationTv = rootView.findViewById(R.id.destination_tv);
            destinationEt = rootView.findViewById(R.id.destination_et);
            timeBtn = rootView.findViewById(R.id.time_btn);
            dayTv = rootView.findViewById(R.id.day_tv);
            timeTv = rootView.findViewById(R.id.time_tv);
            regulatorSizeSpinner = rootView.findViewById(R.id.regulator_size_spinner);
            oldPayPriceTv = rootView.findViewById(R.id.old_pay_price_tv);
            oldPayPriceView = rootView.findViewById(R.id.old_pay_price_view);
            productPriceTv = rootView.findViewById(R.id.product_price_tv);
            totalPriceTv = rootView.findViewById(R.id.total_price_tv);
            payBtn = rootView.findViewById(R.id.pay_btn);

            verifiedNumbersSpinner = rootView.findViewById(R.id.select_phone_number);
            showAddNumberInputField = rootView.findViewById(R.id.show_phone_number_input);
            addNumber = rootView.findViewById(R.id.add_number);
            linearLayoutAddNumber = rootView.findViewById(R.id.linear_layout_add_number);
        }
    }
}
