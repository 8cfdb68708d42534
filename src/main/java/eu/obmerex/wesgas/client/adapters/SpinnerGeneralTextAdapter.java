package eu.obmerex.wesgas.client.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import eu.obmerex.wesgas.client.R;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each text of a list in the spinner_text row.
 */
public class SpinnerGeneralTextAdapter extends BaseAdapter {
    private final ArrayList<String> texts;
    private final LayoutInflater layoutInflater;

    public SpinnerGeneralTextAdapter(Context context, ArrayList<String> texts) {
        this.texts = texts;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return texts.size();
    }

    @Override
    public String getItem(int position) {
        return texts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : layoutInflater.inflate(R.layout.spinner_text, parent, false);
        ((TextView) view.findViewById(R.id.tab)).setText(getItem(position));
        return view;
    }
}
