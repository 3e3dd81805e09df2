/*
 * Holder for the views of one ad row, filled by AdAdapter.createView from the row layout's ids and
 * attached as a tag only for banner rows.
 */
package com.eltatro.integralwall.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class AdViewHolder {
    public ImageView icon;
    public ImageView backgroundIcon;
    public ImageView hotIcon;
    public TextView point;
    public TextView pointMultiplier;
    public RelativeLayout pointLayout;
    public RelativeLayout pointRewardLayout;
    public TextView request;
    public TextView summary;
    public TextView title;
    
    AdViewHolder() {
        super();
    }
}
