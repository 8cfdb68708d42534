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
                        ImageView imageview1= injector.findViewById(R.id.imageview1);
                        TextView txt= injector.findViewById(R.id.txt1);
                        View removeButton = injector.findViewById(R.id.card);
                        txt.setText(data.networkName);
                        int resID = getContext().getResources().getIdentifier(data.imageName,  "drawable",  getContext().getPackageName());
                        Drawable drawable = ContextCompat.getDrawable(getContext(), resID);
                        imageview1.setImageDrawable(drawable);
                        removeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                new PaymentsFragment().show(fm, "paymentsFragment");
                                dismiss();
                            }
                        });
                    }
                }).
                attachTo(networkList);
        ArrayList<NetList> dataList = new ArrayList<>();
        NetList myNetwork = new NetList();
        myNetwork.networkName = "Airtel";
        myNetwork.imageName = "airtel_logo_icon";
        NetList myNetwor = new NetList();
        myNetwor.networkName = "MTN";
        myNetwor.imageName = "mtn_logo_icon";
        dataList.add(myNetwork);
        dataList.add(myNetwor);
        adapter.updateData(dataList);
    }

    private void initView(View rootView) {
        networkList = rootView.findViewById(R.id.network_list);
    }

    private class NetList {
        String networkName;
        String imageName;
    }

}
