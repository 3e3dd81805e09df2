/*
 * List adapter that turns a list of AdItem objects into ad rows, or shows one centred text row
 * when there is nothing to list. notifyDataSetChanged decides the mode. A pending showPlaceholder
 * call, or a list of at most one item, selects the placeholder; a longer list selects real rows.
 * getView then either builds the placeholder TextView or calls createView. createView inflates a
 * layout, fills the title, summary, request, point and multiplier texts, and loads the icon
 * through ImageLoader. Changes from setItems or showPlaceholder only take effect after
 * notifyDataSetChanged is called.
 */
package com.eltatro.integralwall.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.d.AdItem;
import com.eltatro.integralwall.image.ImageLoader;
import com.eltatro.integralwall.param.DeviceParams;
import com.eltatro.integralwall.param.MResource;

import java.util.ArrayList;
import java.util.List;

public final class AdAdapter extends BaseAdapter {
    private List items;
    private Context context;
    private ImageLoader imageLoader;
    /**
     * When true, getCount reports a single row and getView draws the placeholder text;
     * notifyDataSetChanged recomputes it.
     */
    private boolean placeholderShown = true;
    /**
     * Set by showPlaceholder and consumed by the next notifyDataSetChanged, which then replaces
     * the list with one empty AdItem.
     */
    private boolean placeholderPending;
    /**
     * Text of the placeholder row; it is overwritten with the ows_tv_no_info string whenever the
     * list has one item or fewer.
     */
    private String placeholderText;
    
    public AdAdapter(Context context, List items) {
        super();
        this.context = context;
        this.items = items;
        // A null list becomes one empty AdItem, so notifyDataSetChanged below selects the
        // placeholder with the no-info text.
        if (this.items == null) {
            this.items = new ArrayList();
            this.items.add(new AdItem());
        }
        this.imageLoader = new ImageLoader(this.context.getCacheDir());
        this.notifyDataSetChanged();
    }
    
    /**
     * Neither the placeholder flag nor the view is refreshed here; notifyDataSetChanged must
     * follow, and it treats a null list as the placeholder case.
     */
    public final void setItems(List items) {
        this.items = items;
    }
    
    public final int getCount() {
        return this.placeholderShown ? 1 : this.items.size();
    }
    
    public final Object getItem(int index) {
        return this.items.get(index);
    }
    
    public final long getItemId(int position) {
        return position;
    }
    
    /**
     * A new view is built on every call; convertView is not reused.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (this.placeholderShown) {
            view = new TextView(this.context);
            ((TextView) view).setTextSize(20.0F);
            ((TextView) view).setText(this.placeholderText);
            ((TextView) view).setGravity(Gravity.CENTER);
            // The placeholder fills the whole list area, so its text sits centred in it.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        } else {
            view = this.createView(position);
        }
        return view;        
    }
    
    public final void notifyDataSetChanged() {
        boolean placeholderRequested = false;
        if (this.placeholderPending) {
            this.items = new ArrayList();
            this.items.add(new AdItem());
            placeholderRequested = true;
            this.placeholderPending = false;
        }
        
        if (placeholderRequested) {
            this.placeholderShown = true;
        } else if ((this.items != null) && (this.items.size() > 1)) {
            this.placeholderShown = false;
        } else {
            this.placeholderShown = true;
            this.placeholderText = this.context.getResources().getString(MResource.getIdByName(this.context, "string", "ows_tv_no_info"));
        }
        
        super.notifyDataSetChanged();
    }
    
    /**
     * Only records the request; the list is replaced and the given text shown on the next
     * notifyDataSetChanged.
     */
    public final void showPlaceholder(boolean enable, String placeholderText) {
        this.placeholderPending = true;
        this.placeholderText = placeholderText;
    }
    
    /**
     * Fills a freshly inflated row for the item at position. A NumberFormatException or missing
     * resource is printed, and the row is returned as far as it was filled. The result is null
     * only when the first inflate fails.
     */
    private View createView(int position) {
        AdViewHolder adViewHolder;
        AdItem item;
        View row = null;
        try {
            item = (AdItem) this.items.get(position);
            adViewHolder = new AdViewHolder();
            row = View.inflate(this.context, 
                    MResource.getIdByName(this.context, "layout", "ows_lv_ad_item"), 
                            null);
            adViewHolder.icon = (ImageView) row.findViewById(MResource.getIdByName(this.context, "id", "iv_icon"));
            adViewHolder.title = (TextView) row.findViewById(MResource.getIdByName(this.context, "id", "tv_title"));
            adViewHolder.summary = (TextView) row.findViewById(MResource.getIdByName(this.context, "id", "tv_summary"));
            adViewHolder.request = (TextView) row.findViewById(MResource.getIdByName(this.context, "id", "tv_request"));
            adViewHolder.pointLayout = (RelativeLayout) row.findViewById(MResource.getIdByName(this.context, "id", "rl_point"));
            adViewHolder.pointRewardLayout = (RelativeLayout) row.findViewById(MResource.getIdByName(this.context, "id", "rl_point_reward"));
            adViewHolder.point = (TextView) row.findViewById(MResource.getIdByName(this.context, "id", "tv_point"));
            adViewHolder.pointMultiplier = (TextView) row.findViewById(MResource.getIdByName(this.context, "id", "tv_point_bl"));
            adViewHolder.hotIcon = (ImageView) row.findViewById(MResource.getIdByName(this.context, "id", "iv_hot"));
            adViewHolder.backgroundIcon = (ImageView) row.findViewById(MResource.getIdByName(this.context, "id", "iv_bg"));
            // An item without a multiplier gets the banner layout instead; none of its fields are
            // filled, and the holder of the first layout is set as its tag.
            if (TextUtils.isEmpty(item.getMultiplier())) {
                row = View.inflate(this.context, 
                        MResource.getIdByName(this.context, "layout", "ows_lv_ad_item_banner"), 
                                null);
                row.setTag(adViewHolder);
            } else {
                // A bitmap returned right away is rounded and shown here; the BitmapLoadCallback
                // rounds and sets any bitmap it is later passed.
                Bitmap bitmap = this.imageLoader.loadImage(adViewHolder.icon, item.getIconUrl(), new BitmapLoadCallback(this));
                if (bitmap != null) {
                    adViewHolder.icon.setImageBitmap(Utils2.toRoundedCorners(bitmap));
                }
                
                adViewHolder.title.setText(item.getTitle());
                adViewHolder.summary.setText(item.getSummary());
                adViewHolder.request.setText(item.getRequest());
                String multiplierString = item.getMultiplier();
                String pointString = item.getPoint();
                float multiplier = 0.0F;
                if (!TextUtils.isEmpty(pointString)) {
                    // Points longer than four digits are split. For example "123456" gives "12",
                    // then the ows_point_five string, then formatPointUnit(3456), which yields "3"
                    // plus the ows_point_four string.
                    if (pointString.length() > 4) {
                            String substring = pointString.substring(pointString.length() - 4);
                            pointString = pointString.substring(0, pointString.length() - 4);
                            int point = Integer.parseInt(substring);
                            StringBuilder sb = new StringBuilder(String.valueOf(pointString));
                            sb.append(this.context.getResources().getString(MResource.getIdByName(this.context, "string", "ows_point_five"))).append(this.formatPointUnit(point));
                            pointString = sb.toString();
                    }
                } else {
                    pointString = "";
                }

                // A non-numeric multiplier throws NumberFormatException here, leaving the row with
                // its titles set but no point text or background.
                multiplier = Float.parseFloat(multiplierString);
                // A zero or negative multiplier gets the blue background and a hidden hot icon,
                // and the multiplier label shows only the point description.
                if (multiplier <= 0.0F) 
                {
                    adViewHolder.hotIcon.setVisibility(View.INVISIBLE);
                    adViewHolder.backgroundIcon.setImageResource(MResource.getIdByName(this.context, "drawable", "ows_bg_blue"));
                    adViewHolder.point.setText(pointString);
                    adViewHolder.pointMultiplier.setText(item.getPointDescription());
                } else {
                    // Fractional multipliers keep their decimals and whole ones print as integers:
                    // 1.5 gives "x1.5" and 2.0 gives "x2", each followed by the ows_times string
                    // in the label.
                    double rounded = Math.ceil(multiplier);
                    if (rounded > multiplier) {
                        adViewHolder.point.setText(new StringBuilder(String.valueOf(pointString)).append("x").append(multiplier).toString());
                        StringBuilder sb2 = new StringBuilder(String.valueOf(multiplier));
                        adViewHolder.pointMultiplier.setText(sb2.append(this.context.getResources().getString(MResource.getIdByName(this.context, "string", "ows_times"))).append(item.getPointDescription()).toString());
                    } else {
                        int integerRate = (int) multiplier;
                        adViewHolder.point.setText(new StringBuilder(String.valueOf(pointString)).append("x").append(integerRate).toString());
                        StringBuilder sb2 = new StringBuilder(String.valueOf(integerRate));
                        adViewHolder.pointMultiplier.setText(sb2.append(this.context.getResources().getString(MResource.getIdByName(this.context, "string", "ows_times"))).append(item.getPointDescription()).toString());
                    }
                    adViewHolder.backgroundIcon.setImageResource(MResource.getIdByName(this.context, "drawable", "ows_bg_red"));
                }
                
                // When listType is "2", the point block is swapped for the reward block and the
                // hot icon and request text are hidden.
                if (DeviceParams.listType.equals("2")) {
                    adViewHolder.pointLayout.setVisibility(View.GONE);
                    adViewHolder.pointRewardLayout.setVisibility(View.VISIBLE);
                    adViewHolder.hotIcon.setVisibility(View.INVISIBLE);
                    adViewHolder.request.setVisibility(View.GONE);
                } else {
                    adViewHolder.pointLayout.setVisibility(View.VISIBLE);
                    adViewHolder.pointRewardLayout.setVisibility(View.GONE);
                }
            } 
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return row;

    }    
    
    // Rounds the value up to the next multiple of 500 and keeps only its leading digit
    private String formatPointUnit(int point) {
        // Example: 3456 stops at 3500, whose first digit 3 is returned with the ows_point_four
        // string; 200 stops at 500, only three digits, so the result is empty.
        int bound = 500;
        while (point >= bound) {
            bound += 500;
        }
        String str = String.valueOf(bound);
        if (str.length() >= 4) {
            StringBuilder sb = new StringBuilder(String.valueOf(str.charAt(0)));
            return sb.append(this.context.getResources().getString(MResource.getIdByName(this.context, "string", "ows_point_four"))).toString();
        }
        return "";
    }
}
