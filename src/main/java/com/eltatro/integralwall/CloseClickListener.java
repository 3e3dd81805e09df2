/*
 * Click listener that closes the given WebkitActivity by calling finish() whenever the view it is
 * attached to is clicked.
 */
package com.eltatro.integralwall;

import android.view.View;

final class CloseClickListener implements android.view.View.OnClickListener {
    
    CloseClickListener(WebkitActivity activity) {
        super();
        this.activity = activity;
    }
    
    public final void onClick(View view) {
        this.activity.finish();
    }
    
    private WebkitActivity activity;
}
