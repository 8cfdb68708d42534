/*
 * Collects a username, a password and an international phone number, then starts VerifyPhoneNumber
 * with them and the reason register-user as extras; this screen makes no network call.
 * validateFields fills the three text fields that the click handler reads, so the intent is built
 * only after it returns true. The login link switches to Login and finishes this screen.
 */
package eu.obmerex.wesgas.client;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public class Register extends AppCompatActivity {

    private EditText username, password;
    private TextView login_link;
    private String username_text, password_text, phone_number_text;
    private IntlPhoneInput phoneInputView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
        username = findViewById(R.id.register_username);
        password = findViewById(R.id.register_password);


        Button register_button = findViewById(R.id.register_button);
        phoneInputView = findViewById(R.id.phone_number);
        // An empty phone field starts with the country UG selected.
        phoneInputView.setEmptyDefault("UG");
        login_link = findViewById(R.id.login_link);

        register_button.setOnClickListener(view -> {
            if (validateFields()) {
                Intent otpActivity = new Intent(this, VerifyPhoneNumber.class);
                otpActivity.putExtra("otp_reason", "register-user");
                otpActivity.putExtra("username", username_text);
                otpActivity.putExtra("password", password_text);
                otpActivity.putExtra("phone_number", phone_number_text);
                startActivity(otpActivity);
            }
        });

        login_link.setOnClickListener(view -> {
            startActivity(new Intent(this, Login.class));
            overridePendingTransition(0, 0);
            Register.this.finish();
        });
    }

    /**
     * Checks the username, then the password, then the phone number, and stops at the first
     * failure. Only the phone failure shows a toast instead of a field error.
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

        try{
            // A null from getNumber fails the check below. If the call throws, the exception is
            // logged and phone_number_text keeps its earlier value, which is null on the first
            // try.
            phone_number_text = phoneInputView.getNumber();
        }catch (NullPointerException e){
            Log.e("Phone error", e.getMessage());
        }

        if (phone_number_text == null){
            Toast.makeText(this, "Phone number is invalid", Toast.LENGTH_LONG).show();
        }

        return phone_number_text != null;
    }
}
