/*
 * Shows the safety_tips layout inside an AlertDialog titled with LPG cylinder safety tips.
 * initView and onClick have empty bodies, so the dialog only displays the inflated layout.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SafetyTipsFragment extends DialogFragment implements View.OnClickListener {

    private Dialog dialog;

    protected EditText number, destinationTxt;


    protected Button pay;

    protected TextView paynowpricetxt;
    String networkType;
    String totalPrice;
    private String sessionId;
    private View rootView;
    boolean isFromCart;


    private SharedPreferences cart;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog becomes its container through setView.
        rootView = inflater.inflate(R.layout.safety_tips, null);
        initView(rootView);
        builder.setView(rootView);
        dialog = builder.create();
        dialog.setTitle("Safety Tips for Handling LPG Cylinders");
        return dialog;


         }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView(View view) {
    }

    @Override
    public void onClick(View v) {
    }


}
