/*
 * Signs a user in by posting the username and password as JSON to the configured server's login
 * endpoint through Volley. validateFields copies the field texts into username_text and
 * password_text, which loginUser then sends, so it must run first. When the response has a true
 * success flag, the token, the username and a set of phone numbers go into the default
 * SharedPreferences and the Gas screen replaces this one; other outcomes end in a toast or a log
 * entry. The request carries TAG so onStop can cancel it.
 */
package eu.obmerex.wesgas.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import eu.obmerex.wesgas.client.utils.ConfigUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {

    private EditText username, password;
    private String username_text, password_text;

    private RequestQueue queue;
    private SharedPreferences sharedpreferences;
    private ProgressDialog progressDialog;
    private final String TAG = "user_login";

    private TextView register_link, forgot_password_link;
    /**
     * Holds the last created Login in a static field, so it can be reached without a reference to
     * the instance.
     */
    public static Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        Button loginButton = findViewById(R.id.login_button);
        register_link = findViewById(R.id.register_link);
        forgot_password_link = findViewById(R.id.forgot_password_text);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait");
        // The dialog cannot be dismissed by the user; the response path, the error path and onStop
        // dismiss it.
        progressDialog.setCancelable(false);

        queue = Volley.newRequestQueue(this);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        loginButton.setOnClickListener(view -> {
            if (validateFields()) {
               loginUser();
            }
        });

        // A long press chooses the server address the requests use.
        loginButton.setOnLongClickListener(view -> {
            new SelectUrlFragment().show(getSupportFragmentManager(), "selectUrlFragment");
            return true;
        });

        register_link.setOnClickListener(view -> {
            startActivity(new Intent(this, Register.class));
            overridePendingTransition(0, 0);
            Login.this.finish();
        });

        forgot_password_link.setOnClickListener(view -> {
            startActivity(new Intent(this, ForgotPassword.class));
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Checks the username before the password, so at most one field error shows per tap. Both
     * texts are stored even when a check fails.
     */
    private boolean validateFields() {
        username_text = username.getText().toString();
        password_text = password.getText().toString();

        if(username_text.isEmpty()) {
            username.setError("Username is required");
            return false;
        }

        if(password_text.isEmpty()) {
            password.setError("Password is required");
            return false;
        }

        return true;
    }

    private void loginUser() {
        progressDialog.setMessage("verifying user details");
        progressDialog.show();

        // If the property cannot be read, url stays empty and the request goes to the path alone.
        String url = "";
        try {
            url = ConfigUtil.getProperty("ServerURL", this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String registerUrl = url + "/api/v1/authenticate/login-user";

        Map<String, String> params = new HashMap<>();

        params.put("username", username_text);
        params.put("password", password_text);

        // Built from a string map, so both values are sent as JSON strings.
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, registerUrl, jsonObject,
                response -> {
                    try {
                        // A false success flag, or a missing key below, ends in the generic error
                        // toast.
                        if (response.getBoolean("success")) {

                            JSONObject data = response.getJSONObject("data");
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_LONG).show();

                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            JSONObject user_data = data.getJSONObject("user_data");
                            editor.putString("token", data.getString("token"));
                            editor.putString("username", user_data.getString("username"));


                            // Each entry of the phonNumbers array is an object whose phoneNumber
                            // string is collected. The HashSet drops duplicates: two entries with
                            // the same number store it once.
                            JSONArray phoneNumbersArray = data.getJSONArray("phonNumbers");
                            Set<String> phoneNumbers = new HashSet<>();
                            for (int i = 0; i < phoneNumbersArray.length(); i++) {
                                JSONObject phoneNumberData = phoneNumbersArray.getJSONObject(i);
                                phoneNumbers.add(phoneNumberData.getString("phoneNumber"));
                            }
                            editor.putStringSet("phoneNumbers", phoneNumbers);
                            // apply updates the in-memory preferences at once and writes to disk
                            // in the background.
                            editor.apply();

                            progressDialog.dismiss();

                            Intent intent = new Intent(Login.this, Gas.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // NEW_TASK together with CLEAR_TOP starts Gas and clears any
                            // activities above an existing Gas instance; finish then removes this
                            // screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right, R.anim.right);
                            finish();

                        } else {
                            Log.e("response", response.toString());
                            Toast.makeText(Login.this, "An error occurred", Toast.LENGTH_SHORT).show();
                        }

                        progressDialog.dismiss();

                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                        progressDialog.dismiss();
                        Toast.makeText(Login.this, "An error occurred", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    int statusCode;
                    try {
                        // With no network response, for example on a timeout or with no
                        // connection, networkResponse is null. The NullPointerException is caught
                        // and the log shows status 100.
                        statusCode = error.networkResponse.statusCode;
                    }catch (NullPointerException e){
                        e.printStackTrace();
                        statusCode = 100;
                    }

                    try {
                        // The server message is shown only when the body parses and has a boolean
                        // success and an object data, e.g. {"success":false,"message":"Wrong
                        // password","data":{}}. Otherwise the exception is printed and no message
                        // is shown.
                        JSONObject data = new JSONObject(new String(error.networkResponse.data));
                        boolean success = data.getBoolean("success");
                        JSONObject errorData = data.getJSONObject("data");

                        Toast.makeText(this, data.getString("message"), Toast.LENGTH_LONG).show();
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }

                    String responseData = "";

                    try {
                        // Below KitKat, or without a response, responseData stays empty.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            responseData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        }
                    }catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    Log.d(TAG, "Error: " + error + "\nStatus Code " + statusCode + "\nResponse Data " + responseData + "\nCause: " + error.getCause() + "\nmessage: " + error.getMessage());

                    if ((error instanceof TimeoutError)) {

                    } else if (error instanceof NoConnectionError) {

                    } else if (error instanceof AuthFailureError) {

                    } else if (error instanceof ServerError) {

                    } else if (error instanceof NetworkError) {

                    } else if (error instanceof ParseError) {

                    }

                    progressDialog.dismiss();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Sends only the JSON content-type header.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                return headers;
            }
        };

        // The tag lets onStop's cancelAll find this request.
        request.setTag(TAG);
        queue.add(request);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (queue != null) {
            // Cancelled requests deliver neither response nor error, so the dialog is closed here;
            // the user can sign in again on return.
            queue.cancelAll(TAG);
            progressDialog.dismiss();
        }
    }
}
