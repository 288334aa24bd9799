package com.telbevio.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view, placed in a layout, whose image comes later from a load.
 */
public class PendingImageView extends ImageView {
	public PendingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
