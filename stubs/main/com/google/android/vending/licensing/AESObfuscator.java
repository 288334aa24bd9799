/*
 * STAND-IN for the Google Play licensing library, which no registry here serves: only the members
 * that ApkExpansionFiles calls. Nothing is stored, so nothing is obfuscated.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
