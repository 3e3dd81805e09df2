/*
 * Image callback that passes each loaded bitmap through Utils2.toRoundedCorners and sets the
 * result on its ImageView; the adapter argument is not kept.
 */
package com.eltatro.integralwall.adapter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.eltatro.integralwall.b.Utils2;
import com.eltatro.integralwall.image.ImageCallback;

final class BitmapLoadCallback implements ImageCallback {

    BitmapLoadCallback(AdAdapter adAdapter) {}

    public final void onImageLoaded(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(Utils2.toRoundedCorners(bitmap));
    }
}
