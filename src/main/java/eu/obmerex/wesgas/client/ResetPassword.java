/*
 * Lets a user set a new password, using the token passed in the launching intent, and then signs
 * them in. On creation it finishes the Login and ForgotPassword screens and wires the save button.
 * The button runs validateFields and then savePassword, which POSTs the new password as JSON with
 * the token in the Authorization header. On success it stores the username, token and phone
 * numbers in the default SharedPreferences and opens Gas. On failure it shows the server's message
 * when the body can be parsed. Requests carry TAG so that onStop can cancel them, and onDestroy
 * stops the queue.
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
import android.widget.EditText;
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

public class ResetPassword extends AppCompatActivity
{
    private EditText password;
    /**
     * Written by validateFields and read by savePassword, so validation must run before each save.
     */
    private String password_text;
    private RequestQueue queue;
    private ProgressDialog progressDialog;
    private SharedPreferences sharedpreferences;
    /**
     * Token from the intent's "token" extra, used both for the Authorization header and as the
     * "token" value saved after success.
     */
    private String authKey;
    /**
     * Serves both as the log tag and as the request tag that onStop cancels by.
     */
    private final String TAG = "reset_password";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Dereferences the static activity fields of Login and ForgotPassword, so both must
        // already be set when this screen is created.
        Login.activity.finish();
        ForgotPassword.activity.finish();
        password = findViewById(R.id.new_password);
        Button save_password = findViewById(R.id.save_new_password_button);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait");
        progressDialog.setCancelable(false);
        queue = Volley.newRequestQueue(this);
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Intent intent = getIntent();
        authKey = intent.getStringExtra("token");

        // A request is sent only when validateFields returns true, so an invalid entry never
        // reaches the server.
        save_password.setOnClickListener(v -> {
            if (validateFields()) {
                savePassword();
            }
        });
    }

    /**
     * The length check counts characters with no trimming. "abc12" (5) fails with a toast,
     * "abc123" (6) passes, and an empty field gets an inline error instead of a toast.
     */
    private boolean validateFields()
    {
        password_text = password.getText().toString();
        if(password_text.isEmpty()) {
            password.setError("Password is required");
            return false;
        }
        if (password_text.length() < 6) {
            Toast.makeText(this, "Password must have at least 6 characters", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void savePassword()
    {
        progressDialog.setMessage("Saving the new password");
        progressDialog.show();
        String serverURL  = "";
        try {
            serverURL  = ConfigUtil.getProperty("ServerURL", this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        final String url = serverURL  +"/api/v1/authenticate/user-reset-password";

        // The body holds only {"new_password": ...}; the user is identified by the token in the
        // header, not by the body.
        Map<String, String> params = new HashMap<>();
        params.put("new_password", password_text);
        JSONObject jsonObject = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                url, jsonObject,
                response -> {

                    try {
                        // A missing "success", "data", "user_data" or "phonNumbers" key throws
                        // JSONException, which the catch below turns into a generic error toast.
                        if(response.getBoolean("success")) {
                            JSONObject data =  response.getJSONObject("data");
                            String message = response.getString("message");

                            // The edits are written only by apply after every field has parsed. If
                            // parsing throws partway, apply is never reached, and none of the
                            // username, token or numbers are saved.
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            JSONObject user_data  = data.getJSONObject("user_data");
                            String username =  user_data.getString("username");
                            editor.putString("username", username);
                            Toast.makeText(this,  username + " your account has been restored successfully" ,Toast.LENGTH_LONG).show();
                            editor.putString("token", authKey);
                            JSONArray phonNumbers = data.getJSONArray("phonNumbers"); // an array of a user's registered phone numbers
                            // A set, so a number listed twice in the response is stored once.
                            Set<String> set= new HashSet<>();

                            for (int n = 0; n < phonNumbers.length(); n++) {
                                JSONObject phonNumber = phonNumbers.getJSONObject(n);
                                set.add(phonNumber.getString("phoneNumber"));
                            }
                            editor.putStringSet("phoneNumbers", set);

                            editor.apply();

                            progressDialog.dismiss();
                            Intent intent = new Intent(this, Gas.class);// redirect the user to the gas page
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            // CLEAR_TOP together with the finish below keeps this screen off the
                            // back stack once the user is in Gas.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.right, R.anim.right);
                            finish();

                        } else {
                            Log.e("response" , response.toString());
                            Toast.makeText(this,  "An error occurred" ,Toast.LENGTH_SHORT).show();

                        }
                        progressDialog.dismiss();
                    } catch (JSONException e) {
                        Log.e("JSONException" , e.getMessage());
                        progressDialog.dismiss();
                        Toast.makeText(this,  "An error occurred" ,Toast.LENGTH_SHORT).show();
                    }
                }, error -> {

                    // Stays 100 when the error has no network response, such as a lost connection:
                    // networkResponse is then null and the NullPointerException is caught.
                    int statusCode = 100;
                    try{
                        statusCode = error.networkResponse.statusCode;
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }

                    // The server's "message" is shown only when the body is JSON containing
                    // "success", "data" and "message"; otherwise no toast appears and only the log
                    // below records the error.
                    try {
                        String responseBody = new String(error.networkResponse.data);
                        JSONObject data = new JSONObject(responseBody);
                        boolean success = data.getBoolean("success");
                        JSONObject errorData =  data.getJSONObject("data");
                        String message = data.getString("message");
                        Toast.makeText(this,  message ,Toast.LENGTH_LONG).show();

                    } catch (JSONException | NullPointerException e) {
                        // no parsable response body
                        e.printStackTrace();
                    }

                    // The body is read again, decoded as UTF-8, only for the debug log; it stays
                    // empty when there is no response.
                    String responseData = "";
                    try{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            responseData =   new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    } catch (NullPointerException e){
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Error: " + error 
                            + "\nStatus Code " + statusCode
                            + "\nResponse Data " + responseData
                            + "\nCause: " + error.getCause()
                            + "\nmessage: " + error.getMessage());

                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {

                    } else if (error instanceof AuthFailureError) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof NetworkError) {
                    } else if (error instanceof ParseError) {
                    }

                    // Closes the dialog on every error path, since the response listener is not
                    // called for errors.
                    progressDialog.dismiss();
                }){

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                // Volley uses the map returned here as the complete header set for this request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The server expects the token under the "Obmerex" scheme, not "Bearer".
                headers.put("Authorization", "Obmerex " + authKey);
                return headers;
            }
        };

        // Adding request to request queue
        request.setTag(TAG);
        // The queue sends the request in the background and delivers either listener back on the
        // main thread.
        queue.add(request);
    }

    /**
     * The request tag is cancelled on stop, so a reply arriving after the user leaves does not
     * touch this activity; a cancelled request calls no listener, so the dialog is closed here.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (queue != null) {
            queue.cancelAll(TAG);
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops the queue's dispatcher threads, which belong to this screen alone.
        queue.stop();
    }
}
