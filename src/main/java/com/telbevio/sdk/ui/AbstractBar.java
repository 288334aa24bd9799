package com.telbevio.sdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.telbevio.sdk.AccountManager;
import com.telbevio.sdk.ResourceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * A bar that shows its register layout to a signed-in user and its unregister layout otherwise,
 * both found by name. Requests it tracks are cancelled when it leaves the window.
 */
public abstract class AbstractBar extends FrameLayout {
	private final List<Future<?>> mRequests = new ArrayList<Future<?>>();

	public AbstractBar(Context context) {
		super(context);
		showLayout();
	}

	protected abstract String getUnregisterLayoutName();

	protected abstract String getRegisterLayoutName();

	public abstract void bindPersonalImage();

	/**
	 * Inflates the layout for the current sign-in state, then binds the personal image.
	 */
	public void showLayout() {
		removeAllViews();
		String name = AccountManager.getInstance().isLoggedIn() ? getRegisterLayoutName() : getUnregisterLayoutName();
		LayoutInflater.from(getContext()).inflate(ResourceHelper.getResourceId(getContext(), "layout", name), this, true);
		bindPersonalImage();
	}

	protected void trackRequest(Future<?> request) {
		mRequests.add(request);
	}

	@Override
	protected void onDetachedFromWindow() {
		for (Future<?> request : mRequests)
			request.cancel(true);
		mRequests.clear();
		super.onDetachedFromWindow();
	}
}
