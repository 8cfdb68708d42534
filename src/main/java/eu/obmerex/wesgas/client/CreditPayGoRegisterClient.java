/*
 * Collects a new client's personal details in a form, checks them and, once device location is
 * usable, saves them to the default shared preferences and opens SelectLocationRegister. A tap on
 * the save button runs validateFields, which shows the progress dialog and fills userData.
 * checkLocation then either goes straight to goToMapActivity or calls fixLocationSettings, whose
 * settings check may open a system dialog that answers through onActivityResult and reruns the
 * check. The progress dialog stays up through this chain until an ending path dismisses it. The
 * birth date is kept in two forms: dd/MM/yyyy in the field for display and yyyy-MM-dd in
 * birth_date for storage.
 */
package eu.obmerex.wesgas.client;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class CreditPayGoRegisterClient extends AppCompatActivity {
    private TextInputLayout first_name;
    private TextInputLayout last_name;
    private DatePickerDialog datePickerDialog;
    private ProgressDialog progressDialog;
    private TextInputLayout phone_number;
    private TextInputLayout address;
    private TextInputLayout city;
    private TextInputLayout district;
    private TextInputLayout county;
    private TextInputLayout email;
    /**
     * A plain edit text rather than a layout, so its required-field error is set on the text field
     * itself.
     */
    private TextInputEditText date_of_birth;
    private RadioGroup gender;
    private Button set_location_and_save;
    /**
     * Request code passed to startResolutionForResult and matched in onActivityResult; any other
     * request code falls through that switch with no action.
     */
    private static final int LOCATION_SETTINGS_REQUEST = 2;
    /**
     * Starts as "Male" and only the male and female radio ids change it, so an untouched group
     * stores "Male".
     */
    private String gender_text = "Male";
    /**
     * Filled by a successful validateFields and read by goToMapActivity, which expects all ten
     * keys to be present; each new submission overwrites the same keys.
     */
    private Map<String, Object> userData = new HashMap<>();
    /**
     * Holds the picked date as yyyy-MM-dd; it stays empty until a date is chosen in the dialog,
     * and the text field only shows dd/MM/yyyy. Like the field's text, it is kept across
     * recreation.
     */
    private String birth_date = "";
    /**
     * Default app preferences, where goToMapActivity writes the form under the same keys used in
     * userData.
     */
    private SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_pay_go_register_client);
        // Without this, a recreated form could show a date in the field while birth_date is empty,
        // leaving getFormattedDate nothing to parse.
        if (savedInstanceState != null) {
            birth_date = savedInstanceState.getString("birth_date", "");
        }

        Toolbar toolbar = findViewById(R.id.register_client_app_bar);
        setSupportActionBar(toolbar);

        // The action bar exists here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setTitle(R.string.register_client);
        //set up Home as up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initiate fields
        first_name = findViewById(R.id.input_layout_first_name);
        last_name = findViewById(R.id.input_layout_last_name);
        phone_number = findViewById(R.id.input_layout_phone_number);
        address = findViewById(R.id.input_layout_address);
        email = findViewById(R.id.input_layout_email);
        city = findViewById(R.id.input_layout_city);
        district = findViewById(R.id.input_layout_district);
        county = findViewById(R.id.input_layout_county);
        date_of_birth = findViewById(R.id.birthday);
        gender = findViewById(R.id.gender_radio_group);

        set_location_and_save = findViewById(R.id.location);

        // The picker opens on today's date, and the max date set from the current time rules out
        // future birth dates.
        datePickerDialog = buildDatePickerDialog();
        datePickerDialog.setTitle("Select date");
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        // The field acts as a trigger: gaining focus opens the picker, and focus is dropped at
        // once so the next tap regains it and reopens the picker.
        date_of_birth.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if(hasFocus) {
                datePickerDialog.show();
            }
            date_of_birth.clearFocus();
        });

        // Location is checked only after the form passes, so userData is filled before any path
        // can reach goToMapActivity.
        set_location_and_save.setOnClickListener(v -> {
            boolean fieldsFilledCorrectly = validateFields();
            if(fieldsFilledCorrectly) {
                checkLocation();
            }
        });

        // Not cancelable, so the user cannot close it by hand; each ending path of the save chain
        // has to dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait");
        progressDialog.setCancelable(false);

        gender.setOnCheckedChangeListener((group, checkedId) -> {
            if(checkedId == R.id.male) {
                gender_text = "Male";
            } else if(checkedId == R.id.female) {
                gender_text = "Female";
            }
        });

        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Shows the progress dialog, then checks the fields in screen order and stops at the first
     * failure, which sets an error on that field alone and dismisses the dialog. On success the
     * dialog stays up for the location steps, and userData receives all ten values.
     */
    private boolean validateFields() {
        progressDialog.show();
        String first_name_text = first_name.getEditText().getText().toString();
        String last_name_text = last_name.getEditText().getText().toString();
        String phone_number_text = phone_number.getEditText().getText().toString();
        String address_text = address.getEditText().getText().toString();
        String email_text = email.getEditText().getText().toString();
        String city_text = city.getEditText().getText().toString();
        String district_text = district.getEditText().getText().toString();
        String county_text = county.getEditText().getText().toString();
        String date_of_birth_text = date_of_birth.getText().toString();

        if(first_name_text.isEmpty()) {
            first_name.setError("First name is required");
            progressDialog.dismiss();
            return false;
        } else if(last_name_text.isEmpty()) {
            last_name.setError("Last name is required");
            progressDialog.dismiss();
            return false;
        } else if(phone_number_text.isEmpty()) {
            phone_number.setError("Phone number is required");
            progressDialog.dismiss();
            return false;
        } else if(!phone_number_text.startsWith("+")) {
            phone_number.setError("Set the country code");
            progressDialog.dismiss();
            return false;
        } else if(!Pattern.compile("^(\\+\\d{1,3}( )?)?((\\(\\d{3}\\))|\\d{3})[- .]?\\d{3}[- .]?\\d{4}$").matcher(phone_number_text).matches()) {
            phone_number.setError("Phone number is not formatted well");
            progressDialog.dismiss();
            return false;
        } else if(address_text.isEmpty()) {
            address.setError("Address is required");
            progressDialog.dismiss();
            return false;
        } else if(email_text.isEmpty()) {
            email.setError("Email is required");
            progressDialog.dismiss();
            return false;
        } else if(city_text.isEmpty()) {
            city.setError("City is required");
            progressDialog.dismiss();
            return false;
        } else if(district_text.isEmpty()) {
            district.setError("District is required");
            progressDialog.dismiss();
            return false;
        } else if(county_text.isEmpty()) {
            county.setError("County is required");
            progressDialog.dismiss();
            return false;
        } else if(date_of_birth_text.isEmpty()) {
            date_of_birth.setError("Date of birth is required");
            progressDialog.dismiss();
            return false;
        }

        userData.put("first_name", first_name_text);
        userData.put("last_name", last_name_text);
        userData.put("phone_number", phone_number_text);
        userData.put("address", address_text);
        userData.put("email", email_text);
        userData.put("city", city_text);
        userData.put("district", district_text);
        userData.put("county", county_text);
        // Stored from birth_date in yyyy-MM-dd, not from the dd/MM/yyyy text in the field.
        userData.put("date_of_birth", getFormattedDate(birth_date));
        userData.put("gender", gender_text);

        return true;
    }

    /**
     * Builds the birth date picker starting at today's year, month and day; its callback writes
     * both date forms.
     */
    private DatePickerDialog buildDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        return new DatePickerDialog(this, (view, pickedYear, pickedMonth, pickedDay) -> {
            pickedMonth++; //because it counts from 0
            String days = String.valueOf(pickedDay);
            String months = String.valueOf(pickedMonth);
            // Pads day and month to two digits: picking 5 March 1990 gives pickedDay 5 and
            // pickedMonth 3 after the increment, so the field shows "05/03/1990" and birth_date
            // becomes "1990-03-05".
            if(pickedDay < 10) {
                days = "0" + days;
            }
            if(pickedMonth < 10) {
                months = "0" + months;
            }
            String formatted_date_text = days + '/' + months + '/' + pickedYear;
            date_of_birth.setText(formatted_date_text);
            birth_date = pickedYear + "-" + months + "-" + days;
            date_of_birth.clearFocus();
        }, year, month, dayOfMonth);
    }

    /**
     * Asks Play services whether the device settings meet a high-accuracy location request; the
     * request values only describe the need for this check, as no location updates are requested
     * here. Success can move on to the map, a resolvable failure opens the system settings dialog,
     * and other failures end the wait with a toast.
     */
    public void fixLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10000)
                .setExpirationDuration(20000)
                .setFastestInterval(1000);

        LocationSettingsRequest.Builder locationSettingsRequestBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        locationSettingsRequestBuilder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(locationSettingsRequestBuilder.build());
        // Registered with the activity, so this listener is removed when the activity stops; the
        // completion listener below is not tied to the activity, and both run on success.
        task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                try {
                    LocationSettingsStates locationSettingsStates = locationSettingsResponse.getLocationSettingsStates();
                    // Here either GPS or any location being present is enough to move on.
                    if (locationSettingsStates.isGpsPresent() || locationSettingsStates.isLocationPresent()) {
                        goToMapActivity();
                    }
                }catch (Exception e) {
                    progressDialog.dismiss();
                    Log.e("Exception", "LocationSettingsStates error: " + e.getMessage());
                    Toast.makeText(CreditPayGoRegisterClient.this, "An error occurred", Toast.LENGTH_SHORT).show();
                }
            }
        });

        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    // getResult rethrows a failed check as ApiException so that the catch below
                    // can branch on its status code.
                    LocationSettingsResponse locationSettingsResponse = task.getResult(ApiException.class);
                    // Stricter than the success listener: it reports an error unless location,
                    // network location and GPS are all present.
                    if(!locationSettingsResponse.getLocationSettingsStates().isLocationPresent() || !locationSettingsResponse.getLocationSettingsStates().isNetworkLocationPresent() || !locationSettingsResponse.getLocationSettingsStates().isGpsPresent()) {
                        progressDialog.dismiss();
                        Toast.makeText(CreditPayGoRegisterClient.this, "An error occurred, please check your location settings", Toast.LENGTH_SHORT).show();
                    }
                } catch (ApiException ex) {
                    switch (ex.getStatusCode()) {
                        // The user can fix the settings from a system dialog; the answer arrives
                        // in onActivityResult under LOCATION_SETTINGS_REQUEST, and the progress
                        // dialog stays up meanwhile.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ResolvableApiException resolvableApiException = (ResolvableApiException) ex;
                                resolvableApiException.startResolutionForResult(CreditPayGoRegisterClient.this, LOCATION_SETTINGS_REQUEST);
                            } catch (IntentSender.SendIntentException e) {
                                progressDialog.dismiss();
                                Toast.makeText(CreditPayGoRegisterClient.this, "An error occurred, Please try again later.", Toast.LENGTH_LONG).show();
                            }
                            break;
                        // Settings cannot be changed from here, so this case ends like any other
                        // failure.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        default:
                            progressDialog.dismiss();
                            Toast.makeText(CreditPayGoRegisterClient.this, "Failed to change location settings", Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads the providers directly and goes to the map if GPS is on and present, or if the network
     * provider is on, since && binds before ||. Otherwise it asks Play services to fix the
     * settings and warns when no GPS provider exists at all.
     */
    private void checkLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isGPSEnable && hasGPSDevice(this) || isNetworkEnable) {
            goToMapActivity();
        } else {
            fixLocationSettings();
            if (!hasGPSDevice(this)) {
                Toast.makeText(this, "GPS is not Supported", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Must run after a successful validateFields, since every value is read from userData. apply
     * updates the in-memory preferences at once and writes to disk later, so the next activity
     * already sees the values.
     */
    private void goToMapActivity() {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("first_name", userData.get("first_name").toString());
        editor.putString("last_name", userData.get("last_name").toString());
        editor.putString("phone_number", userData.get("phone_number").toString());
        editor.putString("address", userData.get("address").toString());
        editor.putString("email", userData.get("email").toString());
        editor.putString("city", userData.get("city").toString());
        editor.putString("district", userData.get("district").toString());
        editor.putString("county", userData.get("county").toString());
        editor.putString("date_of_birth", userData.get("date_of_birth").toString());
        editor.putString("gender", userData.get("gender").toString());
        editor.apply();
        startActivity(new Intent(this, SelectLocationRegister.class));
        progressDialog.dismiss();
    }

    /**
     * True only if the location manager lists a GPS provider, enabled or not; a null manager or a
     * null provider list counts as no GPS.
     */
    private boolean hasGPSDevice(Context context) {
        final LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr == null) {
            return false;
        }
        final List<String> providers = mgr.getAllProviders();
        if (providers == null) {
            return false;
        }
        return providers.contains(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the settings dialog was accepted, the check runs again and goes on to the map if
        // location is now available; declined, the wait ends and the form stays.
        switch (requestCode) {
            case LOCATION_SETTINGS_REQUEST:
                if (resultCode == RESULT_OK) {
                    fixLocationSettings();
                } else {
                    progressDialog.dismiss();
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the yyyy-MM-dd form under the same key that onCreate reads back.
        outState.putString("birth_date", birth_date);
    }

    /**
     * Parses a yyyy-MM-dd string and formats it again in the same pattern, so "1990-03-05" comes
     * back unchanged. It uses java.time from API 26 (O) and SimpleDateFormat with a fixed US
     * locale below that. The parameter shadows the field of the same name.
     */
    private String getFormattedDate(String birth_date) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            LocalDate parsedDate = LocalDate.parse(birth_date);
            return parsedDate.format(formatter);
        } else {
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date myDate = null;
            try {
                myDate = fromUser.parse(birth_date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            fromUser.applyPattern("yyyy-MM-dd");
            assert myDate != null;
            return fromUser.format(myDate);
        }
    }
}
