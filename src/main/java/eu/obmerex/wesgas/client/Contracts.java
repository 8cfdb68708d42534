/*
 * Activity that fills the contract_customer string template with the first name, last name and
 * phone number read from the default shared preferences. Each missing key becomes an empty string,
 * so the line still renders before the form has saved anything.
 */
package eu.obmerex.wesgas.client;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown after a credit pay-go registration: the customer the form stored in the default
 * preferences.
 */
public class Contracts extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contracts);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TextView customer = findViewById(R.id.contract_customer);
        customer.setText(getString(R.string.contract_customer,
                preferences.getString("first_name", ""),
                preferences.getString("last_name", ""),
                preferences.getString("phone_number", "")));
    }
}
