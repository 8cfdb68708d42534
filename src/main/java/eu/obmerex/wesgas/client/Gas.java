package eu.obmerex.wesgas.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main screen after sign-in: hosts the navigation graph that starts at GasTabsFragment.
 */
public class Gas extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout hosts the navigation graph, so no fragment is added here.
        setContentView(R.layout.activity_gas);
    }
}
