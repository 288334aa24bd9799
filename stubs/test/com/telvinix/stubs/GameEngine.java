package com.telvinix.stubs;

import com.telvinix.resourcesmanager.ResourcesManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * STAND-IN for the game engine's native side of ResourcesManager.setResourcesPaths (a Robolectric
 * shadow of that one native method): it keeps the two paths it receives.
 */
@Implements(value = ResourcesManager.class, isInAndroidSdk = false)
public class GameEngine {
    public static String mainPath;
    public static String patchPath;

    @Implementation
    protected static void setResourcesPaths(String mainPath, String patchPath) {
        GameEngine.mainPath = mainPath;
        GameEngine.patchPath = patchPath;
    }

    @Resetter
    public static void reset() {
        mainPath = null;
        patchPath = null;
    }
}
