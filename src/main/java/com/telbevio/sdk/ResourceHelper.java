package com.telbevio.sdk;

import android.content.Context;

public final class ResourceHelper {
	private ResourceHelper() {
	}

	/**
	 * The id of the application's resource of that type ("id", "layout", ...) and name; 0 when none.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
