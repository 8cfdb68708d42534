/*
 * Feeds a drop-down suggestion list with place predictions for typed text. Its Filter works on the
 * filter's worker thread, calls PlaceApiHelper.autoComplete only when the typed length is a
 * multiple of three, and blocks that thread on resultsLock until the asynchronous callback
 * delivers; other lengths republish the last list. publishResults then swaps predictedPlaces, the
 * single list that getCount, getItem and getView all read by position.
 */
package eu.obmerex.wesgas.client.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import eu.obmerex.wesgas.client.R;

import java.util.ArrayList;

public class PlacesAutoSuggestAdapter extends ArrayAdapter implements Filterable {

    /**
     * Replaced wholesale rather than changed in place, both by publishResults and directly by the
     * autocomplete callback.
     */
    public ArrayList<PlaceApiHelper.PredictedPlace> predictedPlaces = new ArrayList<>();
    Context context;
    int resource;
    PlaceApiHelper placeApi;
    private Object lock = new Object();
    private Object resultsLock = new Object();
    /**
     * Handshake flag between the API callback and the waiting filter thread; written and checked
     * under resultsLock.
     */
    private boolean placeResults = false;

    public PlacesAutoSuggestAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        placeApi = new PlaceApiHelper(context);
    }

    /**
     * predictedPlaces starts empty and is replaced by each published filter result.
     */
    @Override
    public int getCount() {
        return predictedPlaces.size();
    }

    @Override
    public String getItem(int i) {
        // Returns the description string rather than the PredictedPlace, so code needing the place
        // id must read predictedPlaces at the same position.
        return predictedPlaces.get(i).description;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                if (charSequence != null && charSequence.length() != 0) {
                    // E.g. "abc" (length 3) and "abcdef" (6) trigger a request, while "ab" or
                    // "abcd" reuse the previous predictions.
                    int remainder = charSequence.toString().length() % 3;

                    // Query the places API only on every third character
                    if (remainder == 0) {

                        // Cleared for each query, so the loop below waits for this query's answer.
                        placeResults = false;
                        // The callback also stores the list and notifies the adapter itself, so
                        // the list can change before publishResults runs for this query.
                        placeApi.autoComplete(charSequence.toString(), new PlaceApiHelper.AutoCompleteSuggestions() {
                            @Override
                            public void suggestionsResults(ArrayList<PlaceApiHelper.PredictedPlace> predictedPlaces) {
                                PlacesAutoSuggestAdapter.this.predictedPlaces = predictedPlaces;
                                PlacesAutoSuggestAdapter.this.notifyDataSetChanged();
                                // filterResults is filled from the callback thread while the
                                // filter thread waits, so it must be set before that thread
                                // is woken.
                                filterResults.values = predictedPlaces;
                                filterResults.count = predictedPlaces.size();
                                // The flag is set under the lock the loop checks it with, so the
                                // notification can't fall between its check and its wait.
                                synchronized (resultsLock) {
                                    placeResults = true;
                                    resultsLock.notifyAll();
                                }
                            }
                        });

                        // Blocks the filter worker thread until the callback fires; autoComplete
                        // calls back even for a failed request, with an empty list, which is what
                        // lets this loop end.
                        synchronized (resultsLock) {
                            while (!placeResults) {
                                try {
                                    // An interrupt is swallowed and the loop goes back to waiting
                                    // on the flag.
                                    resultsLock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    } else {
                        // Between queries the last fetched list is republished (empty before any
                        // fetch).
                        filterResults.values = predictedPlaces;
                        filterResults.count = predictedPlaces.size();
                    }

                } else {
                    // Empty or null input publishes an empty list, which clears the suggestions.
                    synchronized (lock) {
                        filterResults.values = new ArrayList<PlaceApiHelper.PredictedPlace>();
                        filterResults.count = 0;
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // A null values field is replaced by a new empty list, so the read methods never
                // see a null list.
                if (filterResults.values != null)
                    predictedPlaces = (ArrayList<PlaceApiHelper.PredictedPlace>) filterResults.values;
                else predictedPlaces = new ArrayList<PlaceApiHelper.PredictedPlace>();
                // Zero results invalidate the data set instead of reporting a change.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Reads by position from the current list, so position must be below getCount for the list
        // that was last published.
        PlaceApiHelper.PredictedPlace place = predictedPlaces.get(position);

        if (convertView == null) {
            // Inflates only when no recycled view is supplied, attaching to parent later (false)
            // so the adapter view can manage the row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_location, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.name)).setText(place.description);
        return convertView;
    }

}
