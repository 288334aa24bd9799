/*
 * Top bar variant of AbstractBar: supplies layout names by name for the signed-out and signed-in
 * states and, for a logged-in user, starts account and personal image loads for the bar.
 */
package com.telbevio.sdk.ui;

import android.content.Context;

import com.telbevio.sdk.ResourceHelper;
import com.telbevio.sdk.AccountManager;
import com.telbevio.sdk.BarLoginCallback;
import com.telbevio.sdk.PersonalImageLoadCallback;

public class BarTop extends AbstractBar {

	public BarTop(Context context) {
		super(context);
	}

	@Override
	protected final String getUnregisterLayoutName() {
		return "bar_top_unregister";
	}

	@Override
	protected final String getRegisterLayoutName() {
		return "bar_top_register";
	}

	@Override
	public final void bindPersonalImage() {
		// Only a signed-in user has account data and a personal image to show
		if (AccountManager.getInstance().isLoggedIn()) {
			// The id is resolved by name at runtime, so the current layout must hold a
			// barPersonalImg view castable to PendingImageView.
			PendingImageView personalImgView = (PendingImageView) findViewById(ResourceHelper.getResourceId(getContext(), "id", "barPersonalImg"));
			trackRequest(AccountManager.getInstance().loadAccount(new BarLoginCallback(this)));
			AccountManager.getInstance().loadPersonalImage(new PersonalImageLoadCallback(this, personalImgView));
		}
	}

}
