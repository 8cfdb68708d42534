package eu.obmerex.wesgas.client.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import eu.obmerex.wesgas.client.R;

import java.util.ArrayList;

/**
 * Spinner adapter that shows each text of a list in the spinner_text row.
 */
public class SpinnerGeneralTextAdapter extends ArrayAdapter<String> {

    public SpinnerGeneralTextAdapter(Context context, ArrayList<String> texts) {
        // Each string is set as is on the R.id.tab TextView of spinner_text.
        super(context, R.layout.spinner_text, R.id.tab, texts);
    }
}
