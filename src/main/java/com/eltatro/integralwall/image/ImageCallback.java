/*
 * Receives a bitmap loaded in the background, together with the view it was requested for.
 */
package com.eltatro.integralwall.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImageCallback {
	void onImageLoaded(ImageView imageView, Bitmap bitmap);
}
