/*
 * Shows a dialog listing the networks for payments, built from a fixed list of two entries
 * rendered by SlimAdapter. onCreateDialog inflates the layout and binds the RecyclerView;
 * onActivityCreated later attaches the adapter and fills it, so the list is populated only after
 * the dialog exists. Tapping any row opens PaymentsFragment and dismisses this dialog, without
 * passing the chosen network on.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

@SuppressWarnings("HardCodedStringLiteral")
public class SelectNetworkFragment extends DialogFragment {
    private Dialog dialog;
    private View rootView;
    /**
     * Bound in initView from the inflated layout; it must be set before onActivityCreated attaches
     * the adapter.
     */
    protected RecyclerView networkList;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
// dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Layout inflate
        rootView = getActivity().getLayoutInflater().inflate(R.layout.select_network, null);
        initView(rootView);
// setting the view in dialog
        builder.setView(rootView);
// Creating dialog
        dialog = builder.create();
        dialog.setTitle("Select Network for payments");
        return dialog;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        networkList.setLayoutManager(new LinearLayoutManager(getContext()));
        SlimAdapter adapter = SlimAdapter.create().
                register(R.layout.network, new SlimInjector<NetList>() {
                    @Override
                    public void onInject(NetList data, IViewInjector injector) {
                        ImageView logo = injector.findViewById(R.id.imageview1);
                        TextView name = injector.findViewById(R.id.txt1);
                        View card = injector.findViewById(R.id.card);
                        name.setText(data.networkName);
                        // Resolves the logo by resource name in the app package, so imageName must
                        // equal a drawable's file name; getIdentifier returns 0 when no such
                        // drawable exists.
                        int resID = getContext().getResources().getIdentifier(data.imageName,  "drawable",  getContext().getPackageName());
                        Drawable drawable = ContextCompat.getDrawable(getContext(), resID);
                        logo.setImageDrawable(drawable);
                        card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                // Opens the payments dialog through the host activity's fragment
                                // manager before closing this one, so the new dialog outlives this
                                // fragment.
                                new PaymentsFragment().show(fm, "paymentsFragment");
                                dismiss();
                            }
                        });
                    }
                }).
                attachTo(networkList);
        ArrayList<NetList> dataList = new ArrayList<>();
        NetList airtel = new NetList();
        airtel.networkName = "Airtel";
        airtel.imageName = "airtel_logo_icon";
        NetList mtn = new NetList();
        mtn.networkName = "MTN";
        mtn.imageName = "mtn_logo_icon";
        dataList.add(airtel);
        dataList.add(mtn);
        // Rows appear in insertion order: Airtel, then MTN.
        adapter.updateData(dataList);
    }

    private void initView(View rootView) {
        networkList = rootView.findViewById(R.id.network_list);
    }

    /**
     * Row model holding the display name and the drawable name used to find its logo.
     */
    private class NetList {
        String networkName;
        String imageName;
    }

}
