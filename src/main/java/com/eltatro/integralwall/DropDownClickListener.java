/*
 * Click listener that opens the autocomplete drop-down of the activity's searchInput, but only
 * when the field already holds text; any exception is printed and swallowed.
 */
package com.eltatro.integralwall;

import android.view.View;

final class DropDownClickListener implements android.view.View.OnClickListener {
    
    DropDownClickListener(OWSWallDisplayActivity activity) {
        super();
        this.activity = activity;
    }
    
    public final void onClick(View view) {
        try {
            android.text.Editable edit = this.activity.searchInput.getText();
            // An empty search field leaves the drop-down closed.
            if(edit.toString().equals("")) {
                return;
            }
            this.activity.searchInput.showDropDown();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    private OWSWallDisplayActivity activity;
}
