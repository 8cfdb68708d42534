package eu.obmerex.wesgas.client.utils;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Shows a plain message dialog as soon as it is created.
 */
public class MyDialogs {

    public MyDialogs(AppCompatActivity activity, String title, String message) {
        // The dialog is shown from the constructor; the instance itself holds nothing.
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText("OK")
                .show();
    }
}
