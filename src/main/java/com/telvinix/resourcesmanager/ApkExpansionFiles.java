/*
 * Runs a Google Play license check to learn where the app's expansion files come from, then
 * answers questions about those files in the shared obb folder. start() stores the context and
 * begins an asynchronous check; its callback writes a shared static status (0 waiting, 1 allowed,
 * 2 not allowed, 3 error) that the URL, name, size and count getters read, so they return null or
 * 0 until the check allows. setCallback may run before or after the result arrives. The file
 * helpers read the version from names like main.<n>.<rest> to pick the newest file or remove older
 * ones.
 */
package com.telvinix.resourcesmanager;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.APKExpansionPolicy;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class ApkExpansionFiles {
    /**
     * These are the values held in sCheckSuccess; the rest of the class writes and tests them as
     * the literals 0 to 3, so the two must stay in step.
     */
    public static final int CHECK_ALLOW = 1;
    public static final int CHECK_ERROR = 3;
    public static final int CHECK_NOT_ALLOW = 2;
    public static final int CHECK_WAIT = 0;
    /**
     * Index values for the what argument of the URL, file name and file size getters.
     */
    public static final int MAIN_FILE_URL_INDEX = 0;
    public static final int PATCH_FILE_URL_INDEX = 1;
    // Placeholder: replace with the application's own 20-byte salt.
    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Listener told of the check result. While it is null, the result is only kept in
     * sCheckSuccess, and setCallback replays it later.
     */
    private static ApkExpansionFilesCallback sCallback = null;
    private static APKExpansionPolicy sAep;
    private static String sBase64PublicKey;
    private static int sCheckSuccess;
    private static LicenseChecker sChecker;
    private static Context sContext;
    private static String sDeviceId;
    private static AESObfuscator sObfuscator;

    public static void start(Context context, String public_key) {
        try {
            sContext = context;
            sCheckSuccess = 0;
            sDeviceId = Settings.Secure.getString(sContext.getContentResolver(), "android_id");
            sObfuscator = new AESObfuscator(SALT, sContext.getPackageName(), sDeviceId);
            sAep = new APKExpansionPolicy(sContext, sObfuscator);
            sAep.resetPolicy();
            sBase64PublicKey = public_key;
            sChecker = new LicenseChecker(sContext, sAep, sBase64PublicKey);
            // Each handler sets the status before it notifies the listener, so a listener that
            // calls checkSuccessed sees the final value.
            sChecker.checkAccess(new LicenseCheckerCallback() {

                @Override
                public void allow(int reason) {
                    ApkExpansionFiles.sCheckSuccess = 1;
                    if (ApkExpansionFiles.sCallback != null) {
                        ApkExpansionFiles.sCallback.onSuccess();
                    }
                    Utils.logWarn("Check allowed");
                }

                @Override
                public void dontAllow(int reason) {
                    ApkExpansionFiles.sCheckSuccess = 2;
                    if (ApkExpansionFiles.sCallback != null) {
                        ApkExpansionFiles.sCallback.onError(ApkExpansionFiles.sCheckSuccess);
                    }
                    Utils.logWarn("Check did not allow. reason=" + Integer.valueOf(reason).toString());
                }

                @Override
                public void applicationError(int errorCode) {
                    ApkExpansionFiles.sCheckSuccess = 3;
                    if (ApkExpansionFiles.sCallback != null) {
                        ApkExpansionFiles.sCallback.onError(ApkExpansionFiles.sCheckSuccess);
                    }
                    Utils.logWarn("Check error. errorCode=" + Integer.valueOf(errorCode).toString());
                }
            });
        } catch (Exception e) {
        }
    }

    public static String getExpansionURL(int what) {
        if (sCheckSuccess != 1) {
            return null;
        }
        return sAep.getExpansionURL(what);
    }

    public static String getExpansionFileName(int what) {
        if (sCheckSuccess != 1) {
            return null;
        }
        return sAep.getExpansionFileName(what);
    }

    public static long getExpansionFileSize(int what) {
        if (sCheckSuccess != 1) {
            return 0;
        }
        return sAep.getExpansionFileSize(what);
    }

    public static int getExpansionFileVersion(String filename) {
        // Keeps only the fourth group, the number after the type. For example "patch.12.pkg.obb"
        // gives "12", which parses to 12.
        String result = Pattern.compile("((main)|(patch))\\.([0-9]+)\\..*").matcher(filename).replaceAll("$4");
        if (result == null || result.length() == 0) {
            return 0;
        }
        return Integer.parseInt(result);
    }

    public static void deleteOldVersion(String filename) {
        try {
            // The type is the text before the first dot, for example "main" from "main.7.pkg.obb".
            // Files of that type with a lower version are deleted, and the given file survives
            // because its version is equal. A name with no dot makes substring throw, and that is
            // only logged.
            final String type = filename.substring(0, filename.indexOf("."));
            int previous_version = getExpansionFileVersion(filename);
            File directory = new File(getExpansionFilesDir());
            if (directory.exists()) {
                for (File f : directory.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith(type);
                    }
                })) {
                    int version = getExpansionFileVersion(f.getName());
                    if (version < previous_version) {
                        f.delete();
                    }
                }
            }
        } catch (Exception e) {
            Utils.logWarn("deleteOldversion error");
        }
    }

    public static void deleteResourcesOnFileSystem() {
        // getExternalFilesDir returns null when external storage is not available, so internal
        // storage is used instead. Everything there is deleted except names that start with
        // game.xml, version or .test.
        File external_dir = sContext.getExternalFilesDir(null);
        if (external_dir == null) {
            external_dir = sContext.getFilesDir();
        }
        for (File file : external_dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return !(filename.startsWith("game.xml") || filename.startsWith("version") || filename.startsWith(".test"));
            }
        })) {
            Utils.delete(file);
        }
    }

    // Returns the newest main or patch file; on equal versions the patch file wins.
    public static File getMajorExpansionFile() {
        // version starts at 0 and the test is >=, so even a version-0 file is picked. The patch
        // loop runs second, so with main.5 and patch.5 the patch wins, while with main.6 and
        // patch.5 the main file stays. The result is null when neither kind exists.
        int version = 0;
        File result = null;
        File directory = new File(getExpansionFilesDir());
        for (File file : directory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("main.");
            }
        })) {
            int file_version = getExpansionFileVersion(file.getName());
            if (file_version >= version) {
                version = file_version;
                result = file;
            }
        }
        for (File file : directory.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("patch.");
            }
        })) {
            int file_version = getExpansionFileVersion(file.getName());
            if (file_version >= version) {
                version = file_version;
                result = file;
            }
        }
        return result;
    }

    public static String getExpansionFilesDir() {
        return getExpansionFilesDir(sContext);
    }

    public static String getExpansionFilesDir(Context context) {
        // The path ends with a slash so that callers such as needDownload can add a file name
        // straight to it. The folder is created if it is missing, and the mkdirs result is not
        // checked.
        String ret = Environment.getExternalStorageDirectory().toString() + "/Android/obb/" + context.getPackageName() + "/";
        File f = new File(ret);
        if (!f.exists()) {
            f.mkdirs();
        }
        return ret;
    }

    public static boolean mainExpansionFileExists() {
        boolean result = false;
        // Only the name prefix is checked; version and size are not. The result is true as soon as
        // any entry matches.
        for (String f : new File(getExpansionFilesDir()).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("main.");
            }
        })) {
            result = true;
        }
        return result;
    }

    public static int getExpansionFilesCount() {
        if (sCheckSuccess != 1) {
            return 0;
        }
        return sAep.getExpansionURLCount();
    }

    /**
     * Answers true when the check has not allowed, because nothing can be verified then. When it
     * has allowed, the answer is true if any listed file is missing or its length differs from the
     * size the policy reports. With a count of 0 the answer is false.
     */
    public static boolean needDownload() {
        if (sCheckSuccess == 1) {
            int files_count = getExpansionFilesCount();
            for (int file = 0; file < files_count; file++) {
                File f = new File(String.valueOf(getExpansionFilesDir()) + getExpansionFileName(file));
                if (!f.exists() || f.length() != getExpansionFileSize(file)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public static int checkSuccessed() {
        return sCheckSuccess;
    }

    public static void setCallback(ApkExpansionFilesCallback callback) {
        // Replays a result that is already known: allowed calls onSuccess, and not allowed or
        // error call onError(-1), not the 2 or 3 the live callback passes. While still waiting,
        // nothing is called until the check finishes.
        switch (sCheckSuccess) {
            case 1:
                callback.onSuccess();
                break;
            case 2:
            case 3:
                callback.onError(-1);
                break;
        }
        sCallback = callback;
    }
}
