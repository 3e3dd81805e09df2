/*
 * Passes the Bitmap carried in a Message's obj to an ImageCallback, together with a fixed
 * ImageView, on the Looper thread where the handler was built; the owner argument is not stored.
 */
package com.eltatro.integralwall.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

final class ImageHandler extends Handler {
	private final ImageCallback callback;
	private final ImageView imageView;

	ImageHandler(ImageLoader owner, ImageCallback callback,
			ImageView imageView) {
		this.callback = callback;
		this.imageView = imageView;
	}

	@Override
	public final void handleMessage(Message msg) {
		callback.onImageLoaded(imageView, (Bitmap) msg.obj);
	}
}
