/*
 * STAND-IN for the Google Play licensing library, which no registry here serves: only the members
 * that ApkExpansionFiles calls.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
