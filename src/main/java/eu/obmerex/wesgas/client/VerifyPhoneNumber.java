/*
 * Confirms a phone number by SMS code through Firebase phone authentication, then runs one of four
 * server calls chosen by the "otp_reason" intent extra once sign-in succeeds. onCreate picks the
 * number to verify, onStart asks Firebase to send a code, and mCallbacks stores the verification
 * ID that the verify button later combines with the typed code. signInWithPhoneAuthCredential
 * handles both the typed code and automatic verification, and its switch hands off to
 * registerUser, forgotPassword, addPhoneNumber or saveUserCreditPayGoDetails. The Volley calls
 * share one queue and the request tag TAG, so onStop and onDestroy can cancel them, while
 * registerUser goes through Ion instead. A single ProgressDialog is shared by every stage and is
 * shown or dismissed as control passes between them.
 */
package eu.obmerex.wesgas.client;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import eu.obmerex.wesgas.client.utils.ConfigUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with an "otp_reason" extra of register-user, reset-password, user-add-number or
 * credit-pay-go. Register-user also reads "username" and "password" extras, and every reason
 * except credit-pay-go reads "phone_number" from the intent.
 */
public class VerifyPhoneNumber extends AppCompatActivity {

    private FirebaseAuth mAuth;

    /**
     * Used both as the log tag and as the Volley request tag that onStop and onDestroy pass to
     * cancelAll, so every Volley request here is cancelled through it.
     */
    private final String TAG = "verify_phone";
    private TextInputLayout otpCode;
    /**
     * Stays empty until onCodeSent stores the ID Firebase returns. onStart uses that emptiness to
     * decide whether to request a new SMS, and createPhoneAuthCredential cannot build a credential
     * while it is still empty.
     */
    private String mVerificationId = "";
    private Button verifyButton;
    private ProgressDialog progressDialog;
    private String phoneNumber;
    /**
     * Code read from the input when the verify button was last pressed; createPhoneAuthCredential
     * pairs it with mVerificationId.
     */
    private String code = "";
    private RequestQueue queue;
    private TextView enterCodeText;
    private SharedPreferences sharedpreferences;
    /**
     * Read once in onCreate. registerUser saves a new token to preferences but does not update
     * this field.
     */
    private String authKey;
    private PhoneAuthProvider.ForceResendingToken mResendToken;
    /**
     * Selects the follow-up server call after a successful sign-in, through the switch in
     * signInWithPhoneAuthCredential.
     */
    private String otpReason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_phone_number);

        Toolbar myToolbar = findViewById(R.id.verify_number_app_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setTitle(R.string.verify_phone_number);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created once and reused by every stage with a new message. It is not cancelable, so the
        // back key does not close it while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("verifying the code");
        progressDialog.setCancelable(false);

        otpCode = findViewById(R.id.input_layout_verify_phone);
        verifyButton = findViewById(R.id.verify_phone_button);
        enterCodeText = findViewById(R.id.enter_code_text);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // phone number supplied by activity creating this activity
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Intent intent = getIntent();

        // Dereferenced on the next line, so this activity must be started with this extra.
        otpReason = intent.getStringExtra("otp_reason");
        //Credit Pay Go
        if(otpReason.equals("credit-pay-go")) {
            // For credit-pay-go the number comes from the "phone_number" preference instead of the
            // intent. An empty default is passed on to Firebase unchanged.
            phoneNumber = sharedpreferences.getString("phone_number", "");
        } else {
            phoneNumber = intent.getStringExtra("phone_number");
        }

        // Appends the number to the prompt text already in the layout rather than replacing it.
        enterCodeText.append(" " + phoneNumber);

        // One queue per activity instance. Requests added later carry TAG so they can be cancelled
        // together.
        queue = Volley.newRequestQueue(this); //get the volley instance

        // get user token, for use in the http requests
        authKey = sharedpreferences.getString("token", "");

        // The empty check runs first, so getCredential never sees an empty code. A null credential
        // then only means mVerificationId was rejected, for example when onCodeSent has not run
        // yet.
        verifyButton.setOnClickListener(v -> {
            code = otpCode.getEditText().getText().toString();
            if(code.isEmpty()) {
                Toast.makeText(VerifyPhoneNumber.this, "Please enter the verification code", Toast.LENGTH_LONG).show();
            } else {
                progressDialog.setMessage("Verifying the code");
                // Dismissed either below when the credential is null, or by the sign-in completion
                // listener and the request it starts.
                progressDialog.show();

                PhoneAuthCredential credential = createPhoneAuthCredential();
                if(credential != null) {
                    signInWithPhoneAuthCredential(credential);
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(VerifyPhoneNumber.this, "Failed to process verification due to invalid verification Id", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // A code is asked for only until one has been sent, so a return to the foreground keeps
        // the SMS already sent and its mVerificationId.
        if (!mVerificationId.isEmpty()) {
            return;
        }
        // The dialog stays up until onCodeSent or onVerificationFailed dismisses it, or until
        // sign-in and its follow-up request finish.
        progressDialog.setMessage("Verifying phone number");
        progressDialog.show();

        // The timeout sets how long, 60 seconds here, Firebase waits to retrieve the SMS
        // automatically before onCodeAutoRetrievalTimeOut fires.
        PhoneAuthOptions phoneOptions = PhoneAuthOptions.newBuilder(mAuth)
                .setPhoneNumber(phoneNumber)       // Phone number to verify
                .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                .setActivity(this)                 // Activity (for callback binding)
                .setCallbacks(mCallbacks)          // OnVerificationStateChangedCallbacks
                .build();
        PhoneAuthProvider.verifyPhoneNumber(phoneOptions);
    }

    /**
     * A field initializer, so the object exists before onStart passes it to Firebase. Its methods
     * share mVerificationId and progressDialog with the rest of the activity.
     */
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // This callback will be invoked in two situations:
                    // 1 - Instant verification. In some cases the phone number can be instantly
                    //     verified without needing to send or enter a verification code.
                    // 2 - Auto-retrieval. On some devices Google Play services can automatically
                    //     detect the incoming verification SMS and perform verfication without
                    //     user action.
                    Log.d(TAG, "onVerificationCompleted:" + credential);
                    // Update the UI and attempt sign in with the phone credential
                    otpCode.getEditText().setText(credential.getSmsCode());
                    // Nothing here shows the dialog; the completion listener shows it again before
                    // each server call. If verification completes without onCodeSent,
                    // mVerificationId stays empty and the next onStart requests a new SMS.
                    signInWithPhoneAuthCredential(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // This callback is invoked in an invalid request for verification is made,
                    // for instance if the the phone number format is not valid.
                    Log.w(TAG, "onVerificationFailed", e);
                    // Closes the dialog opened in onStart. The user stays on this screen, and no
                    // new verification is requested until onStart runs with mVerificationId still
                    // empty.
                    progressDialog.dismiss();
                    if (e instanceof FirebaseAuthInvalidCredentialsException) {
                        // Invalid request
                        Toast.makeText(VerifyPhoneNumber.this, "Phone number verification has failed. Invalid request", Toast.LENGTH_LONG).show();
                    } else if (e instanceof FirebaseTooManyRequestsException) {
                        // The SMS quota for the project has been exceeded
                        Toast.makeText(VerifyPhoneNumber.this, "The SMS has been exceeded", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(VerifyPhoneNumber.this, "Phone number verification has failed", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onCodeSent(@NonNull String verificationId,
                                       @NonNull PhoneAuthProvider.ForceResendingToken token) {
                    // The SMS verification code has been sent to the provided phone number, we
                    // now need to ask the user to enter the code and then construct a credential
                    // by combining the code with a verification ID.
                    Log.d(TAG, "onCodeSent:" + verificationId);
                    // Dismissed so the user can type the code. The verify button depends on
                    // mVerificationId being set just below.
                    progressDialog.dismiss();
                    // Save verification ID and resending token so we can use them later
                    mVerificationId = verificationId;
                    mResendToken = token;
                }

                // Keeps the default behaviour. The end of the 60-second retrieval window changes
                // nothing here, and a typed code is still accepted through the button.
                @Override
                public void onCodeAutoRetrievalTimeOut(@NonNull String s) {
                    super.onCodeAutoRetrievalTimeOut(s);
                }
            };

    /**
     * Builds the credential from the stored verification ID and the typed code. getCredential
     * rejects an empty ID with IllegalArgumentException, which becomes a null return that the
     * button handler reports as an invalid verification ID.
     */
    public PhoneAuthCredential createPhoneAuthCredential() {
        try {
            return PhoneAuthProvider.getCredential(mVerificationId, code);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Shared by the typed-code path and automatic verification. The listener is registered with
     * this activity, so the Tasks API drops it once the activity stops, and a sign-in that
     * finishes in the background reaches none of these branches.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            Toast toast = Toast.makeText(VerifyPhoneNumber.this, "Phone number was verified successfully", Toast.LENGTH_LONG);
                            toast.show();

                            // Each case resets the dialog message and shows it again, because
                            // onCodeSent may have dismissed it before automatic retrieval got
                            // here. An otpReason that matches no case does nothing more after the
                            // toast.
                            switch (otpReason) {
                                case "register-user":
                                    progressDialog.setMessage("Saving user details");
                                    if(!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    registerUser();
                                    break;
                                case "reset-password":
                                    progressDialog.setMessage("Checking user details");
                                    if(!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    forgotPassword();
                                    break;
                                case "user-add-number":
                                    progressDialog.setMessage("Saving phone number");
                                    if(!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    addPhoneNumber();
                                    break;
                                case "credit-pay-go":
                                    progressDialog.setMessage("Finalizing registration");
                                    if(!progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                    saveUserCreditPayGoDetails();
                                    break;
                            }

                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // Only a rejected code is told apart; every other failure shares one
                            // generic message.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                Toast.makeText(VerifyPhoneNumber.this, "The verification code entered was invalid", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(VerifyPhoneNumber.this, "Phone number verification has failed", Toast.LENGTH_LONG).show();
                            }
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Posts the customer profile saved in preferences during credit-pay-go sign-up, plus the
     * stored location, to the credit pay-go endpoint, and opens Contracts when it succeeds.
     */
    private void saveUserCreditPayGoDetails() {
        String serverURL = "";
        // Shadows the phoneNumber field. This value is the number on the signed-in Firebase user,
        // while customerId below uses the field read from preferences.
        String phoneNumber = mAuth.getCurrentUser().getPhoneNumber();

        // Coordinates are stored as strings. A missing key gives 0.0, and a stored value that is
        // not a number makes parseDouble throw NumberFormatException before any request is built.
        double latitude = Double.parseDouble(sharedpreferences.getString("location_latitude", "0"));
        double longitude = Double.parseDouble(sharedpreferences.getString("location_longitude", "0"));

        try {
            // On IOException serverURL stays empty and the request goes to the bare path below.
            serverURL = ConfigUtil.getProperty("ServerURL", VerifyPhoneNumber.this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String url = serverURL + "/api/v1/credit_pay_go/save_customer_details";

        Map<String, Object> params = new HashMap<>();

        // substring(1) drops the first character, so a stored +10000000000 is sent as 10000000000.
        // The value needs at least one character, or substring throws.
        params.put("customerId", this.phoneNumber.substring(1));
        params.put("fname", sharedpreferences.getString("first_name", ""));
        params.put("lname", sharedpreferences.getString("last_name", ""));
        params.put("gender", sharedpreferences.getString("gender", ""));
        params.put("phoneNumber", phoneNumber.substring(1));
        params.put("email", sharedpreferences.getString("email", ""));
        params.put("address", sharedpreferences.getString("address", ""));
        params.put("birthday", sharedpreferences.getString("date_of_birth", ""));
        params.put("city", sharedpreferences.getString("city", ""));
        params.put("county", sharedpreferences.getString("county", ""));
        params.put("district", sharedpreferences.getString("district", ""));
        // Fixed country value. The other address fields come from preferences and default to empty
        // strings.
        params.put("country", "Uganda");
        params.put("latitude", latitude);
        params.put("longitude", longitude);

        // Map keys become JSON member names unchanged; the two doubles become JSON numbers and the
        // rest become strings.
        JSONObject parameters = new JSONObject(params); //Convert the Map to JsonObject

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // success is read first, so a body without it goes to the catch and
                            // shows the generic error.
                            boolean success = response.getBoolean("success");
                            progressDialog.dismiss();

                            if(success){
                                // On success the message to show is nested under results, unlike
                                // the other endpoints here, which put message at the top level.
                                JSONObject resultsObject = response.getJSONObject("results");

                                String message = resultsObject.getString("message");

                                Toast.makeText(VerifyPhoneNumber.this, message,
                                        Toast.LENGTH_LONG).show();

                                // Opens Contracts without finishing this activity, so this screen
                                // stays on the back stack beneath it.
                                Intent intent = new Intent(VerifyPhoneNumber.this,
                                        Contracts.class);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            } else {
                                Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                        Toast.LENGTH_SHORT).show();
                            }


                        } catch (JSONException e) {
                            Log.e("JSONException", e.getMessage());
                            progressDialog.dismiss();
                            Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                    Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 100 is only the value logged when no response arrived. networkResponse
                        // is null for failures such as timeouts or a lost connection, and the
                        // catch absorbs that case.
                        int statusCode = 100;
                        try {
                            statusCode = error.networkResponse.statusCode;
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The error body is expected as {success, results:{message}}. If any
                            // part is missing, or no response arrived, no toast appears and only
                            // the stack trace is printed.
                            JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));
                            boolean success = errorObject.getBoolean("success");
                            JSONObject resultsObject = errorObject.getJSONObject("results");
                            String message = resultsObject.getString("message");
                            Toast.makeText(VerifyPhoneNumber.this,
                                    "Failed to complete registration. " + message,
                                    Toast.LENGTH_LONG).show();
                        } catch (JSONException | NullPointerException e) {
                            e.printStackTrace();
                        }

                        String data = "";
                        try {
                            // The SDK check guards the StandardCharsets overload; below KitKat,
                            // data stays empty in the log.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                            }
                        } catch(NullPointerException e) {
                            e.printStackTrace();
                        }
                        Log.d(TAG, "Error: " + error + "\nStatus Code " + statusCode +
                                "\nResponse Data " + data +
                                "\nCause: " + error.getCause() +
                                "\nmessage: " + error.getMessage());

                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        } else if (error instanceof AuthFailureError) {
                        } else if (error instanceof ServerError) {
                        } else if (error instanceof NetworkError) {
                        } else if (error instanceof ParseError) {
                        }
                        // Closed last, after logging, whatever type the error has.
                        progressDialog.dismiss();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                // The Authorization value is built from authKey as it was read in onCreate.
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The server expects the "Obmerex" scheme followed by the token saved under
                // "token". An empty token still sends the header.
                headers.put("Authorization", "Obmerex " + authKey);

                return headers;
            }
        };

        // The tag lets onStop and onDestroy cancel this request if the screen goes away first.
        request.setTag(TAG);
        queue.add(request);
    }

    /**
     * Registers the verified number with the signed-in account and copies the server's list of
     * numbers into preferences.
     */
    private void addPhoneNumber() {
        String serverURL = "";
        try {
            serverURL = ConfigUtil.getProperty("ServerURL", VerifyPhoneNumber.this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String url = serverURL + "/api/v1/authenticate/user-add-number";

        Map<String, Object> params = new HashMap<>();
        // Sends the number as shown on screen, first character included, unlike the credit-pay-go
        // call.
        params.put("phoneNumber", phoneNumber);

        JSONObject parameters = new JSONObject(params); //Convert the Map to JsonObject

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, parameters,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        if(success){
                            JSONObject data = response.getJSONObject("data");
                            String message = response.getString("message");

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            // Each element of phonNumbers is an object whose phoneNumber string is
                            // collected; the HashSet merges duplicates.
                            JSONArray phoneNumbersArray = data.getJSONArray("phonNumbers");
                            HashSet<String> phoneNumberSet = new HashSet<String>();

                            for(int i=0; i < phoneNumbersArray.length(); i++) {
                                JSONObject phoneNumberData = phoneNumbersArray.getJSONObject(i);
                                phoneNumberSet.add(phoneNumberData.getString("phoneNumber"));
                            }
                            // Replaces the whole stored set with the server's list rather than
                            // adding one number, so numbers missing from the response are dropped
                            // locally.
                            editor.putStringSet("phoneNumbers", phoneNumberSet);
                            editor.apply();

                            // notify listeners that the saved phone numbers changed
                            Intent mIntent = new Intent("PhoneNumberAdded");
                            // Sent after apply, which updates the in-memory preferences at once,
                            // so receivers that read phoneNumbers see the new set even before the
                            // disk write finishes.
                            LocalBroadcastManager.getInstance(VerifyPhoneNumber.this).sendBroadcast(mIntent);

                            progressDialog.dismiss();
                            // Returns to the calling screen. No result is set, so callers learn of
                            // the change only through the broadcast and preferences.
                            finish();

                        } else {
                            progressDialog.dismiss();
                            Log.e("response", response.toString());
                            Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                        progressDialog.dismiss();
                        Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                Toast.LENGTH_SHORT).show();
                    }

                },  error -> {
            // Handled like the credit-pay-go error path, except the body is read as {success,
            // data, message} with message at the top level. A body without data gives no toast.
            int statusCode = 100;
            try {
                statusCode = error.networkResponse.statusCode;
            } catch(NullPointerException e) {
                e.printStackTrace();
            }

            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));
                boolean success = errorObject.getBoolean("success");
                JSONObject errorData = errorObject.getJSONObject("data");
                String message = errorObject.getString("message");
                Toast.makeText(VerifyPhoneNumber.this, message, Toast.LENGTH_LONG).show();
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            String data = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Error: " + error + "\nStatus Code " + statusCode +
                    "\nResponse Data " + data +
                    "\nCause: " + error.getCause() +
                    "\nmessage: " + error.getMessage());

            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            } else if (error instanceof AuthFailureError) {
            } else if (error instanceof ServerError) {
            } else if (error instanceof NetworkError) {
            } else if (error instanceof ParseError) {
            }
            progressDialog.dismiss();
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("Authorization", "Obmerex " + authKey);

                return headers;
            }
        };

        request.setTag(TAG);
        queue.add(request);
    }

    /**
     * Asks the server for a password-reset token for this number, passing the Firebase uid of the
     * user just signed in, then opens ResetPassword with that token.
     */
    private void forgotPassword() {
        String serverURL = "";
        try {
            serverURL = ConfigUtil.getProperty("ServerURL", VerifyPhoneNumber.this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String url = serverURL + "/api/v1/authenticate/user-forgot-password/v2";

        Map<String, Object> params = new HashMap<>();
        params.put("phoneNumber", phoneNumber);
        // getCurrentUser is expected to be non-null because this runs only from the sign-in
        // success branch.
        params.put("uid", mAuth.getCurrentUser().getUid());

        JSONObject parameters = new JSONObject(params); //Convert the Map to JsonObject

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, parameters,
                response -> {
                    try {
                        boolean success = response.getBoolean("success");
                        if(success){
                            JSONObject data = response.getJSONObject("data");
                            String message = response.getString("message");

                            progressDialog.dismiss();

                            Intent intent = new Intent(VerifyPhoneNumber.this,
                                    ResetPassword.class);

                            // ResetPassword receives only the token extra; the number and uid are
                            // not passed on.
                            intent.putExtra("token", data.getString("token"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // CLEAR_TOP closes the activities above an existing ResetPassword
                            // instance, and finish then removes this screen as well.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right, R.anim.right);
                            finish();

                        } else {
                            progressDialog.dismiss();
                            Log.e("response", response.toString());
                            Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                        progressDialog.dismiss();
                        Toast.makeText(VerifyPhoneNumber.this, "An error occurred",
                                Toast.LENGTH_SHORT).show();
                    }

                },  error -> {
            int statusCode = 100;
            try {
                statusCode = error.networkResponse.statusCode;
            } catch(NullPointerException e) {
                e.printStackTrace();
            }

            try {
                JSONObject errorObject = new JSONObject(new String(error.networkResponse.data));
                boolean success = errorObject.getBoolean("success");
                JSONObject errorData = errorObject.getJSONObject("data");
                String message = errorObject.getString("message");
                Toast.makeText(VerifyPhoneNumber.this, message, Toast.LENGTH_LONG).show();
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }

            String data = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    data = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                }
            } catch(NullPointerException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "Error: " + error + "\nStatus Code " + statusCode +
                    "\nResponse Data " + data +
                    "\nCause: " + error.getCause() +
                    "\nmessage: " + error.getMessage());

            if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            } else if (error instanceof AuthFailureError) {
            } else if (error instanceof ServerError) {
            } else if (error instanceof NetworkError) {
            } else if (error instanceof ParseError) {
            }
            progressDialog.dismiss();
        }) {
            // Unlike the other two Volley calls, this one sends no Authorization header; the body
            // carries only phoneNumber and uid.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json; charset=utf-8");

                return headers;
            }
        };

        request.setTag(TAG);
        queue.add(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(queue != null) {
            // Responses still in flight when the screen stops are dropped. Leaving mid-request
            // means its success steps, such as saving preferences and navigating, never run, so
            // the dialog is closed and the user can verify again on return.
            queue.cancelAll(TAG);
            progressDialog.dismiss();
        }
    }

    /**
     * Cancels by the same tag. The Ion call in registerUser is not in this queue, so neither this
     * method nor onStop stops it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.cancelAll(TAG);
        }
    }

    /**
     * Creates the account through Ion rather than Volley by posting username, password and the
     * verified number, then saves the returned token and numbers and opens Gas.
     */
    private void registerUser() {
        String serverURL = "";
        try {
            serverURL = ConfigUtil.getProperty("ServerURL", VerifyPhoneNumber.this);
        } catch (IOException e) {
            Log.e("get config", e.getMessage());
            e.printStackTrace();
        }
        String url = serverURL + "/api/v1/authenticate/create-user";

        // Username and password come from the extras of the screen that started this one.
        Intent parentIntent = getIntent();
        User user = new User();
        user.setUsername(parentIntent.getStringExtra("username"));
        user.setPassword(parentIntent.getStringExtra("password"));
        user.setPhoneNumber(phoneNumber);

        // setTimeout takes milliseconds, so 240000 waits four minutes. setJsonPojoBody serialises
        // User with Gson, whose default naming uses the field names username, password and
        // phoneNumber as the JSON keys.
        Ion.with(this)
                .load(url)
                .setTimeout(240000)
                .setJsonPojoBody(user)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Runs once per request with either an exception or a result, and the
                        // dialog is closed before either is inspected.
                        progressDialog.dismiss();
                        if (e != null) {
                            progressDialog.dismiss();
                            Toast.makeText(VerifyPhoneNumber.this, "Registration failed, check your network", Toast.LENGTH_LONG).show();
                        }
                        if (result != null) {
                            Log.e("Register response", result);
                            try {
                                JSONObject responseBody = new JSONObject(result);
                                boolean success = responseBody.getBoolean("success");
                                // data and message are read before success is checked, so a
                                // failure body must also contain them. Otherwise the catch shows
                                // the generic message instead of the server's own.
                                JSONObject data = responseBody.getJSONObject("data");
                                String message = responseBody.getString("message");
                                if (success) {
                                    Toast.makeText(VerifyPhoneNumber.this, message, Toast.LENGTH_LONG).show();

                                    SharedPreferences.Editor editor = sharedpreferences.edit();
                                    JSONObject userData = data.getJSONObject("user_data");
                                    // Overwrites the saved token with the new account's token;
                                    // authKey in this activity keeps the old value.
                                    editor.putString("token", data.getString("token"));
                                    editor.putString("username", userData.getString("username"));
                                    JSONArray phoneNumbersArray = data.getJSONArray("phonNumbers");
                                    HashSet<String> phoneNumberSet = new HashSet<String>();
                                    for(int i=0; i < phoneNumbersArray.length(); i++) {
                                        JSONObject phoneNumberData = phoneNumbersArray.getJSONObject(i);
                                        phoneNumberSet.add(phoneNumberData.getString("phoneNumber"));
                                    }
                                    // As in addPhoneNumber, this set replaces any stored list of
                                    // numbers.
                                    editor.putStringSet("phoneNumbers", phoneNumberSet);
                                    editor.apply();

                                    progressDialog.dismiss();
                                    Intent mainActivityIntent = new Intent(VerifyPhoneNumber.this, Gas.class);
                                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    // CLEAR_TOP closes the activities above an existing Gas
                                    // instance, and finish removes this screen as well.
                                    mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mainActivityIntent);
                                    overridePendingTransition(R.anim.right, R.anim.right);
                                    finish();
                                } else {
                                    progressDialog.dismiss();
                                    Toast.makeText(VerifyPhoneNumber.this, message, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception exc) {
                                exc.printStackTrace();
                                progressDialog.dismiss();
                                Toast.makeText(VerifyPhoneNumber.this, "An Error occurred, please try again.", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Log.e("result", "result is null");
                            progressDialog.dismiss();

                            Toast.makeText(VerifyPhoneNumber.this, "Registration Failed, check your internet connection.", Toast.LENGTH_LONG).show();

                        }
                    }
                });
    }

    /**
     * Request body for registerUser. Gson reads the fields directly, so their names, not the
     * accessors, decide the JSON keys.
     */
    private class User {
        String username;
        String password;
        String phoneNumber;

        public User() {

        }

        public User(String username, String password, String phoneNumber) {
            this.username = username;
            this.password = password;
            this.phoneNumber = phoneNumber;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
