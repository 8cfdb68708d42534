/*
 * Asks the user to choose between paying now and paying on delivery. It records the choice in the
 * activity-scoped GasViewModel, opens the matching next dialog and then dismisses itself. Choosing
 * pay now leads to SelectNetworkFragment, and choosing pay on delivery leads to PaymentsFragment.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

public class SelectDeliveryOptionFragment extends DialogFragment implements View.OnClickListener {

    private AlertDialog dialog;

    private GasViewModel gasViewModel;
    private View rootView;
    protected CardView viewPayNow, viewPayOnDelivery;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.fragment_select_delivery_option, null);
        initView(rootView);
        builder.setView(rootView);
        dialog = builder.create();
        // The title is a separate inflated view, so its look comes from the dialog_title layout
        // rather than the default title style.
        TextView textView = (TextView) inflater.inflate(R.layout.dialog_title, null);
        textView.setText("Payment Options");
        dialog.setCustomTitle(textView);
        return dialog;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity rather than this fragment, so the dialogs opened next read the
        // same cash-on-delivery flag after this one is dismissed.
        gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);

    }

    @Override
    public void onClick(View v) {
        // The view model flag is set before the next dialog opens, so that dialog already sees the
        // choice when it starts.
        if(v.getId() == R.id.view_pay_now){
            gasViewModel.setIsCashOnDelivery(false);
            // Uses the activity's fragment manager, so the new dialog is not a child of this
            // fragment and remains after the dismiss below.
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            SelectNetworkFragment selectNetworkFragment = new SelectNetworkFragment();
            selectNetworkFragment.show(fragmentManager, "selectNetworkFragment");
            dismiss();
        } else if(v.getId() == R.id.view_pay_on_delivery){
            gasViewModel.setIsCashOnDelivery(true);
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            PaymentsFragment paymentsFragment = new PaymentsFragment();
            paymentsFragment.show(fragmentManager, "paymentsFragment");
            dismiss();
        }
    }

    /**
     * Both cards send their clicks to this fragment's onClick, which tells them apart by view id.
     */
    private void initView(View view) {
       viewPayNow = view.findViewById(R.id.view_pay_now);
       viewPayNow.setOnClickListener(this);
       viewPayOnDelivery = view.findViewById(R.id.view_pay_on_delivery);
       viewPayOnDelivery.setOnClickListener(this);
    }
}
