/*
 * Holds the labels the caller adds and shows them unchanged whenever the search box filters. Its
 * filter keeps no results of its own; it only reports how many labels there are and refreshes the
 * list.
 */
package com.telrazo.timemachine.zone;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * Adapter of the map search box's suggestion labels. The labels come from the geocoder and need
 * not start with the typed text, so the filter lets every label through.
 */
public class LocationSuggestionAdapter extends ArrayAdapter<String> {
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Runs on the filter's worker thread. The count is what reaches the view, so with zero
            // labels there is nothing to show.
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // values stays null, so the adapter's own list is shown as it is.
            notifyDataSetChanged();
        }
    };

    /**
     * @param context the context the dropdown is shown in
     * @param layout the row layout, whose root is a TextView
     */
    public LocationSuggestionAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
