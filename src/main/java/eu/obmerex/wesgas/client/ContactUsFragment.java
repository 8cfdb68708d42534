/*
 * Dialog fragment showing a fixed title and message from string resources, with an OK button that
 * only dismisses it. Built in onCreateDialog so the fragment can recreate it.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog with the ways to reach the company.
 */
public class ContactUsFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.contact_us)
                .setMessage(R.string.contact_us_text)
                .setPositiveButton("OK", null)
                .create();
    }
}
