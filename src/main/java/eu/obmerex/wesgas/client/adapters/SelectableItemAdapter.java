package eu.obmerex.wesgas.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import eu.obmerex.wesgas.client.R;
import eu.obmerex.wesgas.client.models.SelectableListItem;

import java.util.List;

/**
 * Spinner adapter for the options of a selectable item, showing each option's name in the
 * spinner_text row.
 */
public class SelectableItemAdapter extends ArrayAdapter<SelectableListItem> {

    public SelectableItemAdapter(Context context, List<SelectableListItem> options) {
        // R.id.tab is the TextView inside spinner_text; it shows each option's toString, which is
        // its name.
        super(context, R.layout.spinner_text, R.id.tab, options);
    }
}
