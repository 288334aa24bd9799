package com.telvinix;

import android.app.Activity;

public final class Utils {
    private Utils() {
    }

    /**
     * The game's string resource of that name, or null when the game has none.
     */
    public static String getStringResource(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        return id == 0 ? null : activity.getString(id);
    }
}
