/*
 * Builds and immediately shows a MaterialDialog with an OK button, colouring only its title by the
 * type string. The dialog is returned so the caller can dismiss it.
 */
package eu.obmerex.wesgas.client.utils;

import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a message dialog whose title colour tells its kind: "WARN", "ERROR" or "SUCCESS".
 */
public class AlertsDialog {
    private final AppCompatActivity activity;

    public AlertsDialog(AppCompatActivity activity) {
        this.activity = activity;
    }

    public MaterialDialog openDialog(String title, String message, String type) {
        int color;
        // Matching is exact and case-sensitive: WARN, a typo or any other value gets the orange
        // colour. A null type throws.
        if (type.equals("ERROR")) {
            color = Color.rgb(198, 40, 40);
        } else if (type.equals("SUCCESS")) {
            color = Color.rgb(46, 125, 50);
        } else {
            color = Color.rgb(239, 108, 0);
        }
        return new MaterialDialog.Builder(activity)
                .title(title)
                .titleColor(color)
                .content(message)
                .positiveText("OK")
                .show();
    }
}
