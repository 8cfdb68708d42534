/*
 * Bottom sheet that fills three text views with the title, summary and description of one advert
 * from the activity-scoped GasViewModel. It reads the LiveData values once, when the view is
 * created, so later changes to the adverts or the position do not update an open sheet.
 */
package eu.obmerex.wesgas.client;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import eu.obmerex.wesgas.client.models2.Advert;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.util.ArrayList;

/**
 * Bottom sheet showing the advert the banner shows at the moment it is opened.
 */
public class AdvertBottomSheetFragment extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advert_bottom_sheet, container, false);
        // Scoped to the activity, so this is the same GasViewModel instance the activity's other
        // fragments use.
        GasViewModel gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);
        ArrayList<Advert> adverts = gasViewModel.getAdverts().getValue();
        Integer position = gasViewModel.getCurrentAdvertPositionLiveData().getValue();
        if (adverts != null && !adverts.isEmpty()) {
            // A null or too-large position falls back to the first advert, e.g. three adverts with
            // position 5 show adverts.get(0). A null or empty list leaves the layout's own texts
            // in place.
            Advert advert = adverts.get(position == null || position >= adverts.size() ? 0 : position);
            ((TextView) view.findViewById(R.id.advert_title)).setText(advert.getTitle());
            ((TextView) view.findViewById(R.id.advert_summary)).setText(advert.getSummary());
            ((TextView) view.findViewById(R.id.advert_description)).setText(advert.getDescription());
        }
        return view;
    }
}
