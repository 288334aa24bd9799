package com.telbevio.sdk;

import com.telbevio.sdk.ui.AbstractBar;

/**
 * Hands the account answer back to the bar: a user found signed out gets the unregister layout.
 */
public class BarLoginCallback implements AccountManager.AccountCallback {
	private final AbstractBar mBar;

	public BarLoginCallback(AbstractBar bar) {
		mBar = bar;
	}

	@Override
	public void onAccountLoaded(boolean loggedIn) {
		if (!loggedIn)
			mBar.showLayout();
	}
}
