/*
 * STAND-IN for the Google Play licensing library, which no registry here serves: only the members
 * that ApkExpansionFiles calls. Its licence server always refuses: the answer comes later, on
 * another thread, never inside checkAccess.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with every refusal. */
    public static final int NOT_LICENSED = 0;

    public LicenseChecker(Context context, APKExpansionPolicy policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(NOT_LICENSED);
            }
        }).start();
    }
}
