/*
 * Shows a dialog whose content is the recomend_friend layout, inflated with no parent and set as
 * the AlertDialog's view. initView looks up the fields container in that view. onViewCreated
 * repeats the lookup on whatever view it receives.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class RecomendFriendFragment extends DialogFragment {

    String totalPrice;

    private LinearLayout fields;

    protected EditText fname;

    private View rootView;
    private Dialog dialog;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Uses getActivity(), so the fragment must be attached when the dialog is created.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.recomend_friend, null);

        initView(rootView);

        builder.setView(rootView);

        dialog = builder.create();
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fields = view.findViewById(R.id.fields);
    }

    private void initView(View rootView){
        fields = rootView.findViewById(R.id.fields);
    }
}
