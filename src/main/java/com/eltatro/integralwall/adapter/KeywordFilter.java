/*
 * Filter that ignores the typed text and returns the adapter's whole keywords list, creating an
 * empty list when it is null. publishResults then refreshes the drop-down when there are keywords,
 * and invalidates it when there are none.
 */
package com.eltatro.integralwall.adapter;

import android.widget.Filter;

import java.util.ArrayList;

final class KeywordFilter extends Filter {
    KeywordFilter(SuggestionAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    protected final FilterResults performFiltering(CharSequence chars) {
        FilterResults results = new FilterResults();
        if (this.adapter.keywords == null) {
            this.adapter.keywords = new ArrayList();
        }
        results.values = this.adapter.keywords;
        results.count = this.adapter.keywords.size();
        return results; 
    }
    
    protected final void publishResults(CharSequence chars, FilterResults filterResults) {
        if (filterResults.count > 0) {
            this.adapter.notifyDataSetChanged();
        } else {
            this.adapter.notifyDataSetInvalidated();
        }
    }
    
    private SuggestionAdapter adapter;
}
