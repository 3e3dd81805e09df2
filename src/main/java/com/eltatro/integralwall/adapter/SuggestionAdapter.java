/*
 * List adapter for the search drop-down, where each row shows one entry of keywords in a TextView
 * kept as the row's tag. keywords is public and can be replaced from other classes. getFilter
 * returns one shared KeywordFilter, which republishes the list unchanged. Each bound row also gets
 * a touch listener that hides the keyboard.
 */
package com.eltatro.integralwall.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.eltatro.integralwall.param.MResource;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public final class SuggestionAdapter extends BaseAdapter implements Filterable {
    /**
     * Package-visible so HideKeyboardTouchListener can reach it; that listener casts it to an
     * Activity.
     */
    Context context;
    public List keywords;
    private KeywordFilter filter;
    
    public SuggestionAdapter(Context context) {
        super();
        this.context = context;
        this.keywords = new ArrayList();
    }
    
    public final int getCount() {
        if (this.keywords == null) {
            return 0;
        }
        return this.keywords.size();
    }
    
    public final Object getItem(int position) {
        if (this.keywords == null) {
           return null; 
        }
        return this.keywords.get(position);
    }
    
    public final long getItemId(int position) {
        return position;
    }
    
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (convertView == null) {
            try {
                view = View.inflate(this.context, MResource.getIdByName(this.context, "layout", "ows_search_item_bg"), null);
                // Storing the text view as the tag lets a recycled row skip the id lookup.
                view.setTag(view.findViewById(MResource.getIdByName(this.context,"id","tv_search_keywork")));
            } catch (Exception e) {
                e.printStackTrace();
                // Here convertView is null, so a failed inflate returns null.
                return convertView;
            }
        } else {
            view = convertView;
        }
        
        try {
            // A new listener replaces the previous one each time the row is bound.
            view.setOnTouchListener(new HideKeyboardTouchListener(this));
            // The first row gets the top background and every other row gets the middle one.
            if (position == 0) {
                view.setBackgroundResource(MResource.getIdByName(this.context,"drawable","ows_search_item_bg_top"));
            } else {
                view.setBackgroundResource(MResource.getIdByName(this.context,"drawable","ows_search_item_bg_middle"));
            }
            ((TextView) view.getTag()).setText((CharSequence)this.keywords.get(position));
            
        } catch (Exception e) {
            e.printStackTrace();
            return view;
        }
        
        return view;
    }    
    
    /**
     * Created lazily once and then reused for every later call.
     */
    public final Filter getFilter() {
        if (this.filter == null) {
            this.filter = new KeywordFilter(this);
        }
        
        return this.filter;
    }
}
