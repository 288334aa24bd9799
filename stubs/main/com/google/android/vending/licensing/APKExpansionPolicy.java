/*
 * STAND-IN for the Google Play licensing library, which no registry here serves: only the members
 * that ApkExpansionFiles calls. The real policy keeps the expansion files that a licensed answer
 * names; the stand-in licence server never licenses, so there are none.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy {
    public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
    }

    public void resetPolicy() {
    }

    public int getExpansionURLCount() {
        return 0;
    }

    public String getExpansionURL(int index) {
        return null;
    }

    public String getExpansionFileName(int index) {
        return null;
    }

    public long getExpansionFileSize(int index) {
        return -1;
    }
}
