/*
 * Touch listener, set on each suggestion row, that hides the soft keyboard from the window of the
 * currently focused view, then returns false so the touch still reaches the row's normal handling.
 */
package com.eltatro.integralwall.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class HideKeyboardTouchListener implements View.OnTouchListener {

    HideKeyboardTouchListener(SuggestionAdapter adapter) {
        this.adapter = adapter;
    }

    public final boolean onTouch(View view, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager)this.adapter.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The cast requires the adapter's context to be an Activity that has a focused view.
        imm.hideSoftInputFromWindow(((Activity)this.adapter.context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }
    
    private SuggestionAdapter adapter;
}
