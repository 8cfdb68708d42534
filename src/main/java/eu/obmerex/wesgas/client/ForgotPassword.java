/*
 * Starts a password reset: the user enters a phone number in an IntlPhoneInput that defaults to
 * "UG", and on submit a number that passes validateFields is sent to VerifyPhoneNumber with
 * otp_reason "reset-password".
 */
package eu.obmerex.wesgas.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.rimoto.intlphoneinput.IntlPhoneInput;

public class ForgotPassword extends AppCompatActivity {
    private IntlPhoneInput phoneInputView;
    private String phone_number_text;
    /**
     * Public and static, and set on each onCreate, so it holds the most recently created instance.
     */
    public static Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        activity = this;

        Button submit_reset_phone_number_button = findViewById(R.id.submit_reset_phone_number_button);
        phoneInputView = findViewById(R.id.reset_phone_number);
        phoneInputView.setEmptyDefault("UG");

        // The intent carries the number exactly as validateFields left it in phone_number_text, so
        // the check must run first on every tap.
        submit_reset_phone_number_button.setOnClickListener(v -> {
            boolean isAllFieldsFilledCorrectly = validateFields();
            if(isAllFieldsFilledCorrectly) {
                Intent intent = new Intent(ForgotPassword.this, VerifyPhoneNumber.class);
                intent.putExtra("otp_reason", "reset-password");
                intent.putExtra("phone_number", phone_number_text);
                startActivity(intent);
            }
        });
    }

    /**
     * Valid means IntlPhoneInput returned a number; a null result shows a toast. A
     * NullPointerException from getNumber is logged and counts as no number.
     */
    private boolean validateFields() {
        try {
            phone_number_text = phoneInputView.getNumber();
        } catch (NullPointerException nullPointerException) {
            Log.e("Phone error", nullPointerException.getMessage());
            phone_number_text = null;
        }
        if(phone_number_text == null) {
            Toast.makeText(this, "Phone number is invalid", Toast.LENGTH_LONG).show();
        }
        return phone_number_text != null;
    }
}
