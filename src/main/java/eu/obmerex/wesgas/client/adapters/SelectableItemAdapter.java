package eu.obmerex.wesgas.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.obmerex.wesgas.client.R;
import eu.obmerex.wesgas.client.models.SelectableListItem;

import java.util.List;

/**
 * Spinner adapter for the options of a selectable item, showing each option's name.
 */
public class SelectableItemAdapter extends BaseAdapter {
    private final List<SelectableListItem> options;
    private final LayoutInflater layoutInflater;

    public SelectableItemAdapter(Context context, List<SelectableListItem> options) {
        this.options = options;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public SelectableListItem getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.spinner_text, parent, false);
        ((TextView) view.findViewById(R.id.tab)).setText(getItem(position).getName());
        return view;
    }
}
