/*
 * Lets the user switch the server address at runtime by writing the static Constants.BASE_URL. The
 * address comes either from a spinner of three preset endpoints or from a typed custom value.
 * onCreateDialog inflates the layout and wires the two buttons, then onActivityCreated fills the
 * spinner and attaches its selection listener. Every change takes effect the moment it is made and
 * is shown in urlText; the use button only closes the dialog.
 */
package eu.obmerex.wesgas.client;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import eu.obmerex.wesgas.client.utils.Constants;

import java.util.ArrayList;

@SuppressWarnings("HardCodedStringLiteral")
public class SelectUrlFragment extends DialogFragment implements View.OnClickListener {
    private Dialog dialog;
    private View rootView;
    private SharedPreferences cart;
    private String sessionId;
    protected TextView urlText;
    protected AppCompatSpinner selectionSpinner;
    protected Button use;
    protected EditText customUrlText;
    protected Button customUrlButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
// dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
// Layout inflate
        rootView = getActivity().getLayoutInflater().inflate(R.layout.select_url, null);
// instanciation and action listener
        initView(rootView);
// setting the view in dialog
        builder.setView(rootView);
// Creating dialog
        dialog = builder.create();
        dialog.setTitle("SplashScreen url");
        return dialog;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reads the stored session id and opens the private wesgas preference file once the host
        // activity exists.
        sessionId = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getString("sessionId", null);
        cart = getActivity().getSharedPreferences("wesgas", Context.MODE_PRIVATE);
        final ArrayList<MyUrls> items = new ArrayList<>();
        MyUrls devUrl = new MyUrls("https://203.0.113.10:3100/process", "Development");
        MyUrls stagingUrl = new MyUrls("https://203.0.113.10:5100/process", "Stagging");
        MyUrls productionUrl = new MyUrls("https://203.0.113.20:5190/process", "Production");
        // The spinner order is development, production, staging, so position 1 is production and
        // position 2 is staging.
        items.add(devUrl);
        items.add(productionUrl);
        items.add(stagingUrl);
        SpinnerUrlAdapter adapter = new SpinnerUrlAdapter(getContext(), items);
        selectionSpinner.setAdapter(adapter);
        selectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its first item when it is laid out; that keeps the address in use.
            private boolean laidOut;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!laidOut) {
                    laidOut = true;
                    return;
                }
                // Changes the static address immediately, with no confirmation step. position
                // indexes items, so the spinner adapter must be built from this same list.
                Constants.BASE_URL = items.get(position).Url;
                // The label shows the purpose, a colon, and the address on the next line.
                urlText.setText(items.get(position).UsedFor + ": \n" + items.get(position).Url);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initView(View rootView) {
        urlText = rootView.findViewById(R.id.url_text);
        selectionSpinner = rootView.findViewById(R.id.selection_spinner);
        use = rootView.findViewById(R.id.use);
        use.setOnClickListener(this);
        customUrlText = rootView.findViewById(R.id.custom_url_text);
        customUrlButton = rootView.findViewById(R.id.custom_url_button);
        customUrlButton.setOnClickListener(this);
    }

    /**
     * One handler serves both buttons, told apart by view id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.use) {
            dismiss();
        } else if (v.getId() == R.id.custom_url_button) {
            // Trimmed before the check, so input of only spaces counts as empty and shows the
            // toast instead of replacing the address.
            String Url = customUrlText.getText().toString().trim();
            if (!TextUtils.isEmpty(Url)) {
                Constants.BASE_URL = Url;
                urlText.setText("My Url: \n" + Url);
            } else Toast.makeText(getContext(), "enter url", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pairs an address with the purpose label shown in the spinner.
     */
    private class MyUrls {
        String Url, UsedFor;

        public MyUrls(String url, String usedFor) {
            Url = url;
            UsedFor = usedFor;
        }
    }

    /**
     * Spinner adapter over the MyUrls list; each row shows only the purpose, not the address.
     */
    private class SpinnerUrlAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<MyUrls> objects = new ArrayList<>();
        private LayoutInflater layoutInflater;

        public SpinnerUrlAdapter(Context context, ArrayList<MyUrls> objects) {
            this.context = context;
            layoutInflater = LayoutInflater.from(context);
            this.objects = objects;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public MyUrls getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since the list has no other key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given. A new view is inflated only when none is
            // passed, and its ViewHolder is stored as the tag so later binds skip the view lookup.
            View vi = convertView;
            if (convertView == null) {
                vi = layoutInflater.inflate(R.layout.spinner_text, null);
                vi.setTag(new ViewHolder(vi));
            }
            MyUrls url = getItem(position);
            initializeViews(url, (ViewHolder) vi.getTag());
            return vi;
        }

        /**
         * Initializes views with all the data.
         */
        @SuppressWarnings("deprecation")
        private void initializeViews(MyUrls url, ViewHolder holder) {
            holder.tab.setText(url.UsedFor);

        }

        /**
         * Caches the row's TextView so reused views are rebound without another findViewById.
         */
        protected class ViewHolder {
            private TextView tab;

            public ViewHolder(View view) {
                this.tab = view.findViewById(R.id.tab);
            }
        }
    }
}
