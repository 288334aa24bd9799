package com.telbevio.sdk;

import android.graphics.Bitmap;

import com.telbevio.sdk.ui.AbstractBar;
import com.telbevio.sdk.ui.PendingImageView;

/**
 * Puts the user's personal image, once loaded, into the bar's image view.
 */
public class PersonalImageLoadCallback implements AccountManager.ImageCallback {
	private final PendingImageView mImageView;

	public PersonalImageLoadCallback(AbstractBar bar, PendingImageView imageView) {
		mImageView = imageView;
	}

	@Override
	public void onImageLoaded(Bitmap image) {
		mImageView.setImageBitmap(image);
	}
}
