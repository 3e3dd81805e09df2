/*
 * Handles the negative button by cancelling whichever dialog the helper's alertDialog field holds
 * at click time, as set by showDownloadDialog.
 */
package com.eltatro.integralwall.e;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener
{
    private DialogHelper dialogHelper;

    CancelListener(DialogHelper helper)
    {
        dialogHelper = helper;
    }

    public final void onClick(DialogInterface dialog,
            int which)
    {
        dialogHelper.alertDialog.cancel();
    }
}
