/*
 * Shows a progress dialog and a download confirmation dialog for one Activity, with texts from
 * string resources looked up by name. The progress dialog is created on the first showProgress
 * call and reused afterwards, while showDownloadDialog builds a new dialog each time and stores it
 * for CancelListener. Neither dialog is shown while the Activity is finishing.
 */
package com.eltatro.integralwall.e;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.eltatro.integralwall.param.MResource;

public final class DialogHelper
{
    /**
     * Must be an Activity: the isFinishing checks cast it and throw ClassCastException otherwise.
     */
    private Context context;
    AlertDialog alertDialog;

    public DialogHelper(Context context)
    {
        this.context = context;
    }

    private ProgressDialog progressDialog;

    public final void showProgress(Context context)
    {
        // Only a missing string resource is caught here; any other exception reaches the caller.
        try
        {
            // Built once; later calls show this same dialog even when given another context.
            if (progressDialog == null && context != null)
            {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(context.getResources().getString(
                        MResource.getIdByName(this.context, "string",
                                "ows_dialog_title")));
                progressDialog.setMessage(context.getResources().getString(
                        MResource.getIdByName(this.context, "string",
                                "ows_dialog_msg")));
            }
            if (!((Activity) context).isFinishing())
                progressDialog.show();
        }
        catch (Resources.NotFoundException e)
        {
            e.printStackTrace();
        }

    }

    public final void dismissProgress()
    {
        // Dismisses only a dialog that is showing, and not while the Activity finishes.
        if (progressDialog != null && progressDialog.isShowing()
                && !((Activity) this.context).isFinishing())
            progressDialog.dismiss();
    }

    public final void showDownloadDialog(DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getResources().getString(
                MResource.getIdByName(this.context, "string", "ows_dialog_title")));
        builder.setMessage(this.context.getResources().getString(
                MResource.getIdByName(this.context, "string",
                        "ows_dialog_download")));
        builder.setPositiveButton(
                this.context.getResources().getString(
                        MResource.getIdByName(this.context, "string",
                                "ows_dialog_downloading")), listener);
        builder.setNegativeButton(
                this.context.getResources().getString(
                        MResource.getIdByName(this.context, "string",
                                "ows_dialog_cancel")), new CancelListener(
                        this));
        // Stored before showing so that CancelListener can cancel it; the field is set even when
        // the Activity is finishing and the dialog is not shown.
        alertDialog = builder.create();
        if (!((Activity) this.context).isFinishing())
            alertDialog.show();
    }
}
