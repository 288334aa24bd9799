/*
 * Decides whether the game's resource archives (a main zip and an optional patch zip) on the
 * device match the version numbers stored in the app's assets, and fetches them when they don't.
 * One of the init methods must run first: it fills the shared static state, which covers the mode
 * (plain download links, APK expansion files, or a game pack bundled in the APK), the directories
 * and the flags. Then checkResources, onNewIntent or the expansion-file callbacks run
 * checkResourcesCorrect. That method either finishes through resourcesDownloaded or launches the
 * downloader activity, whose result has to be passed back through handleActivityResult. On success
 * the archive paths go to native code and downloadSucessfull is called; failures end in
 * downloadFailed.
 */
package com.telvinix.resourcesmanager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.telvinix.TelvinixException;
import com.telvinix.WaitActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class ResourcesManager {
    /**
     * True when no direct download link is set and no game pack is in the APK; the archives then
     * come through the expansion-file helper instead of plain URLs.
     */
    private static boolean sExpansionFiles = false;
    private static boolean sGamePackInAssets = false;
    private static boolean sPatchExists = false;
    private static boolean sStopOnError = false;
    private static boolean sExitRequest = false;
    private static AskDownload sCheckWiFi = AskDownload.Never;
    /**
     * Set once a .testdownload marker is found in the files directory; from then on file names and
     * URLs follow the test-server scheme for the rest of the process.
     */
    private static boolean sTestDownload;
    private static boolean sIsInited = false;
    /**
     * While true, every version check is skipped and resources count as ready. It is set by the
     * force-start marker, by a bundled game pack, or by the empty-test-download branch of
     * checkResourcesCorrect.
     */
    private static boolean sDownloadIsNotNeeded = false;
    /**
     * Recomputed on each checkResourcesCorrect pass; these two flags decide which entries
     * getFilesList returns and which version files are recorded with the .old suffix.
     */
    private static boolean sDownloadMain;
    private static boolean sDownloadPatch;
    private static String sDownloadLink;
    private static String sDownloadPatchLink;
    /**
     * Directory the downloader writes into: the expansion directory in expansion mode, otherwise
     * the same as sFilesDir.
     */
    private static String sDownloadFilesDir;
    private static String sFilesDir;
    private static Activity sActivity;
    static ResourceManagerCallback sCallback;
    private static String sPublicKey;
    private static ArrayList<String> filesToDownload = new ArrayList<>();

    /**
     * Passed to the downloader activity unchanged; the XML init reads it from the check_wifi
     * attribute by exact constant name.
     */
    public enum AskDownload {
        Never,
        Only3G,
        Always
    }

    /**
     * Marks results of the downloader activity; handleActivityResult ignores every other request
     * code.
     */
    private static final int REQUEST_CODE = 8268;
    private static final String FIRST_START_FILE = ".firststart";
    private static final String TEST_DOWNLOAD_FILE = ".testdownload";
    /**
     * Asset files holding the expected version numbers. The same names are looked up inside the
     * archives and stored in the files directory with a .old suffix.
     */
    private static final String VERSION_FILE = "version.txt";
    private static final String VERSION_PATCH_FILE = "version.patch.txt";
    private static final String TEST_DOWNLOAD_URL = "http://testserver.example/jenkins-win/app_data/";
    private static final String FORCE_START = ".loadmain";
    private static final String GAME_PACK = "game.pack";

    private static final String STOP_ON_ERROR = "stop_on_error";
    private static final String EXIT_REQUEST = "exit_request";
    private static final String CHECK_WIFI = "check_wifi";
    private static final String PUBLIC_KEY = "public_key";
    private static final String DEFAULT = "default";

    private static final int PUBLIC_KEY_LENGTH = 392;

    /**
     * Receives the outcome; downloadStarted has an empty default, while the other two must be
     * implemented and are invoked from this class.
     */
    public abstract static class ResourceManagerCallback {

        public void downloadStarted (final Activity downloaderActivity) {}

        public abstract void downloadFailed();

        public abstract void downloadSucessfull();
    }

    private ResourcesManager() {
    }

    @Deprecated
    public static void init (String downloadLink, String filesDir, String versionFileName, boolean stopOnError, boolean checkWiFi, String publicKey, Activity activity, ResourceManagerCallback callback) {
        // A true checkWiFi maps to Only3G and false maps to Never; exitRequest is always false on
        // this path.
        ResourcesManager.init(downloadLink, filesDir, versionFileName, stopOnError, (checkWiFi ? AskDownload.Only3G : AskDownload.Never), false, publicKey, activity, callback);
    }
    @Deprecated
    public static void init (String downloadLink, String filesDir, String versionFileName, boolean stopOnError, AskDownload checkWiFi, String publicKey, Activity activity, ResourceManagerCallback callback) {
        ResourcesManager.init(downloadLink, filesDir, versionFileName, stopOnError, checkWiFi, false, publicKey, activity, callback);
    }

    @Deprecated
    public static void init(String downloadLink, String filesDir, String versionFileName, boolean stopOnError, AskDownload checkWiFi, boolean exitRequest,
                            String publicKey, Activity activity, ResourceManagerCallback callback) {
        sDownloadLink = downloadLink;
        sFilesDir = filesDir;
        sStopOnError = stopOnError;
        sExitRequest = exitRequest;
        sCheckWiFi = checkWiFi;
        sPublicKey = publicKey;
        sActivity = activity;
        sCallback = callback;

        // Needs sActivity to be set already, because it opens the APK at the activity's package
        // resource path.
        sGamePackInAssets = isGamePackInAssets();
        sExpansionFiles = (sDownloadLink == null || sDownloadLink.length() <= 0) && !sGamePackInAssets;
        // sDownloadPatchLink is only assigned by the patch overload below, so the other deprecated
        // calls see whatever was stored last, null at first.
        sPatchExists = sDownloadPatchLink != null && sDownloadPatchLink.length() > 0;
        sDownloadFilesDir = sExpansionFiles ? ApkExpansionFiles.getExpansionFilesDir(sActivity) : sFilesDir;
        // The marker or game.pack in assets skips every download and version check.
        sDownloadIsNotNeeded = (new File(sFilesDir, FORCE_START)).exists() || sGamePackInAssets;

        if (sExpansionFiles) {
            if (!sDownloadIsNotNeeded) {
                // Registered only when a download is needed. Success and error both re-run the
                // check on the UI thread, so a helper error still ends in a version check that
                // either fails or starts the downloader.
                ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {
                    @Override
                    public void onSuccess() {
                        sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ResourcesManager.checkResourcesCorrect();
                            }
                        });
                    }

                    @Override
                    public void onError(int status) {
                        sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ResourcesManager.checkResourcesCorrect();
                            }
                        });
                    }
                });
            }
            ApkExpansionFiles.start(sActivity.getApplicationContext(), sPublicKey);
        }
        // Set before WaitActivity starts so that the path getters used during the check return
        // real paths rather than the empty not-initialized value.
        sIsInited = true;
        if (sExpansionFiles && !sDownloadIsNotNeeded) {
            // Wait screen shown while the expansion helper works; checkResourcesCorrect closes it.
            Intent intent = new Intent(sActivity, WaitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sActivity.startActivity(intent);
        }
    }

    @Deprecated
    public static void init (String downloadLink, String downloadPatchLink, String filesDir, String versionFileName, boolean stopOnError, boolean checkWiFi, String publicKey, Activity activity, ResourceManagerCallback callback) {
        // Stored first because the delegated overload has no parameter for it, and it reads the
        // field when computing sPatchExists.
        sDownloadPatchLink = downloadPatchLink;
        ResourcesManager.init(downloadLink, filesDir, versionFileName, stopOnError, checkWiFi, publicKey, activity, callback);
    }

    /**
     * Throws if any init has already completed, since sIsInited is set at the end of each init;
     * the deprecated overloads do not check the flag themselves.
     */
    public static void init(Activity activity, Node node, String sectionName,  ResourceManagerCallback callback) throws TelvinixException{
        if (sIsInited)
            throw new TelvinixException();

        sActivity = activity;
        sCallback = callback;
        sPublicKey = com.telvinix.Utils.getStringResource(sActivity, PUBLIC_KEY);
        // Prefers the external app directory and falls back to internal storage when external
        // storage is unavailable, in which case getExternalFilesDir returns null.
        File directory = sActivity.getExternalFilesDir(null);
        if(directory == null)
            directory = sActivity.getFilesDir();
        sFilesDir = directory.getPath();


        NamedNodeMap map = node.getAttributes();

        Node flag = map.getNamedItem(STOP_ON_ERROR);
        if(flag != null)
            sStopOnError = Boolean.parseBoolean(flag.getNodeValue());

        flag = map.getNamedItem(EXIT_REQUEST);
        if(flag != null)
            sExitRequest = Boolean.parseBoolean(flag.getNodeValue());

        flag = map.getNamedItem(CHECK_WIFI);
        if(flag != null) {
            // Reset to Never before parsing, so an unknown or null value leaves Never rather than
            // an earlier static value.
            sCheckWiFi = AskDownload.Never;
            String value = flag.getNodeValue();
            try {
                sCheckWiFi = AskDownload.valueOf(value);
            } catch (IllegalArgumentException e) {
            } catch (NullPointerException e) {
            }
        }


        // Section used when sectionName has no matching child node; the default attribute can
        // override it.
        String str_default_section = "Phone";
        flag = map.getNamedItem(DEFAULT);
        if(flag != null)
            str_default_section = flag.getNodeValue();

        // Links start empty. With no section name or no child nodes they stay empty, and the init
        // below falls into expansion mode unless a game pack is bundled.
        sDownloadLink = "";
        sDownloadPatchLink = "";
        if(sectionName != null && sectionName.length() > 0)
            if (node.getChildNodes().getLength() > 0 ) {
                // Tries the requested section first, then the default one; a missing section or
                // missing main child throws, while patch is optional and an absent link attribute
                // keeps "".
                Node section = getChildNodeByName(node, sectionName);
                if(section == null) {
                    section = getChildNodeByName(node, str_default_section);
                    if(section == null)
                        throw new TelvinixException();
                }
                Node main = getChildNodeByName(section, "main");
                Node patch = getChildNodeByName(section, "patch");
                if(main == null)
                    throw new TelvinixException();

                flag = main.getAttributes().getNamedItem("link");
                if(flag != null)
                    sDownloadLink = flag.getNodeValue();
                if(patch != null) {
                    flag = patch.getAttributes().getNamedItem("link");
                    if(flag != null)
                        sDownloadPatchLink = flag.getNodeValue();
                }
            }

        // Same derivation as in the deprecated init, now based on the links read from the XML.
        sGamePackInAssets = isGamePackInAssets();
        sExpansionFiles = (sDownloadLink == null || sDownloadLink.length() <= 0) && !sGamePackInAssets;
        sPatchExists = sDownloadPatchLink != null && sDownloadPatchLink.length() > 0;
        sDownloadFilesDir = sExpansionFiles ? ApkExpansionFiles.getExpansionFilesDir(sActivity) : sFilesDir;
        // The force-start marker is looked for in the storage directory chosen above.
        sDownloadIsNotNeeded = (new File(sFilesDir, FORCE_START)).exists() || sGamePackInAssets;

        if (sExpansionFiles) {
            if (!sDownloadIsNotNeeded) {
                ApkExpansionFiles.setCallback(new ApkExpansionFilesCallback() {
                    @Override
                    public void onSuccess() {
                        sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ResourcesManager.checkResourcesCorrect();
                            }
                        });
                    }

                    @Override
                    public void onError(int status) {
                        sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ResourcesManager.checkResourcesCorrect();
                            }
                        });
                    }
                });
            }
            ApkExpansionFiles.start(sActivity.getApplicationContext(), sPublicKey);
        }
        sIsInited = true;
        if (sExpansionFiles && !sDownloadIsNotNeeded) {
            Intent intent = new Intent(sActivity, WaitActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sActivity.startActivity(intent);
        }
    }

    /**
     * In expansion mode with a download needed this does nothing, because the helper's callback
     * runs the check once it reports.
     */
    public static void checkResources() {
        if (!sExpansionFiles || sDownloadIsNotNeeded)
            checkResourcesCorrect();
    }

    public static void onNewIntent() {
        checkResourcesCorrect();
    }

    static void checkResourcesCorrect() {
        // Closes the wait screen that init opened in this mode.
        if (sExpansionFiles && !sDownloadIsNotNeeded)
            WaitActivity.close();

        if(sDownloadIsNotNeeded){
            ResourcesManager.resourcesDownloaded();
            return;
        }

        // The flag is only ever set here, never cleared, so the marker's effect lasts for the
        // process.
        File f = new File(sFilesDir, TEST_DOWNLOAD_FILE);
        if(f.exists())
            sTestDownload = true;

        // getting correct version files
        long main_version = Utils.getAssetsFileValue(VERSION_FILE, sActivity);

        // -1 means the asset is missing or empty; without a main version nothing can be compared,
        // so the run fails at once.
        if (main_version == -1) {
            Utils.logError( "File " + VERSION_FILE + " is empty or does not exists in assets" );
            sCallback.downloadFailed();
            return;
        }

        long patch_version = -1;
        // A NullPointerException keeps patch_version at -1, which counts as an error only when a
        // patch link is configured.
        try {
            patch_version = Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity);
        } catch(NullPointerException e) {}
        if (patch_version == -1 && sPatchExists) {
            Utils.logError( "File " + VERSION_PATCH_FILE + " is empty or does not exists in assets but " +
                            "game.xml contains record about patch file");
            sCallback.downloadFailed();
            return;
        }

        // A .old file records the version of an earlier unfinished download. If it differs from
        // the current asset version, the partial .tmp files belong to another version and are
        // deleted along with every .old file. For example, .old says 41 and assets say 42, so
        // everything is cleared.
        if((new File(sFilesDir, VERSION_FILE+".old")).exists())
            if (!Utils.checkFileValue(new File(sFilesDir, VERSION_FILE+".old"), main_version))
                deleteTmpResources();
        // A patch version mismatch clears leftovers only when the main archive file already
        // exists.
        if((new File(sFilesDir, VERSION_PATCH_FILE+".old")).exists())
            if (!Utils.checkFileValue(new File(sFilesDir, VERSION_PATCH_FILE+".old"), patch_version)) {
                if((new File(getMainFilePath()).exists())) {
                    deleteTmpResources();
                }
            }

        boolean mainFileCorrect = false;

        // The main archive counts as correct only when it exists and the version.txt inside it
        // equals the asset number.
        if ((new File(getMainFilePath())).exists() && Utils.getZipFileValue(getMainFilePath(), VERSION_FILE) == main_version)
                mainFileCorrect = true;

        sDownloadMain = !mainFileCorrect;

        boolean patchFileCorrect = checkPatchCorrect(patch_version);

        sDownloadPatch = !patchFileCorrect;

        // found patch and main files exists and correspond with version, set paths and go to main
        if (mainFileCorrect && patchFileCorrect) {
            // In expansion mode the helper is given the current file names and prunes older
            // versions.
            if (sExpansionFiles) {
                ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getMainFilePath()));
                ApkExpansionFiles.deleteOldVersion(Utils.extractFileNameFromLink(getPatchFilePath()));
            }
            resourcesDownloaded();
        } else
            if (sExpansionFiles && sTestDownload && getSize() == 0) {
                // Nothing to fetch from the test server: go on with what is there, unchecked, as
                // the version check would fail and run this check again without end.
                sDownloadIsNotNeeded = true;
                resourcesDownloaded();
            } else {

                if(sDownloadMain) {
                    try {
                        // Copies the asset version file and renames it to .old only when no .old
                        // exists, so the version of the first interrupted download stays recorded
                        // until cleared.
                        Utils.unpackAssetsFile(VERSION_FILE, sActivity, new File(sFilesDir));
                        File ver = new File(sFilesDir, VERSION_FILE);
                        File ver_old = new File(sFilesDir, VERSION_FILE+".old");
                        if(!ver_old.exists())
                            ver.renameTo(ver_old);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(sDownloadPatch) {
                    try {
                        Utils.unpackAssetsFile(VERSION_PATCH_FILE, sActivity, new File(sFilesDir));
                        File ver = new File(sFilesDir, VERSION_PATCH_FILE);
                        File ver_old = new File(sFilesDir, VERSION_PATCH_FILE+".old");
                        if(!ver_old.exists())
                            ver.renameTo(ver_old);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Hands off to the downloader activity; its result must come back through
                // handleActivityResult with REQUEST_CODE.
                ResourceDownloaderActivity.downloadResources(sActivity,  sDownloadFilesDir, sFilesDir, sCheckWiFi,
                        sStopOnError, REQUEST_CODE, sExitRequest);
            }
    }

    /**
     * && binds tighter than ||. The patch counts as correct when its file exists with the matching
     * embedded version, or when there is no patch at all: in expansion mode that means the patch
     * path is empty, otherwise that no patch link is configured.
     */
    private static boolean checkPatchCorrect (long patch_version) {
        return (new File(getPatchFilePath())).exists() &&
                Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE) == patch_version ||
                (sExpansionFiles ? getPatchFilePath().equals("") : !sPatchExists);
    }

    /**
     * The list alternates URL and local name, so a step of 2 visits only URLs. Any size under 1024
     * bytes returns -1. Bytes already in .tmp files are subtracted, so a 300 MB main archive with
     * 120 MB downloaded gives 180 MB. An empty list with no .tmp files gives 0.
     */
    public static double getSize() {
        ArrayList<String> filesList = getFilesList();

        double size_total = 0;
        for (int i = 0; i < filesList.size(); i+=2) {
            double file_size = FileDownload.getFileSize(filesList.get(i));

            if (file_size < 1024) {
                return -1;
            }
            size_total += file_size;
        }

        size_total -= new File(getMainFilePath() + ".tmp").length();
        size_total -= new File(getPatchFilePath() + ".tmp").length();

        return size_total;
    }

    public static boolean isExpansionFiles () {
        return sExpansionFiles;
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE){
            // Only the downloader screen's own result codes count; any other code is ignored and
            // triggers no callback.
            if (resultCode == ResourceDownloaderActivity.RESULT_OK)
                ResourcesManager.resourcesDownloaded();
            else
                if (resultCode == ResourceDownloaderActivity.RESULT_CANCELED)
                    sCallback.downloadFailed();
        }
    }

    /**
     * If the archives fail verification, the whole check runs again and may restart the
     * downloader. Otherwise temporary files are removed before the paths go to native code and the
     * callback fires.
     */
    private static void resourcesDownloaded () {
        if( !checkDownloadedResources() ) {
            checkResourcesCorrect();
            return;
        }
        ResourcesManager.deleteTmpResources();
        setResourcesPaths(getMainFilePath(), getPatchFilePath());
        sCallback.downloadSucessfull();
    }

    /**
     * Compares the asset and embedded versions of the main archive. The patch is compared only
     * when a patch path exists and its file is present.
     */
    private static boolean checkDownloadedResources () {
        if( sDownloadIsNotNeeded )
            return true;

        if( Utils.getAssetsFileValue(VERSION_FILE, sActivity) != Utils.getZipFileValue(ResourcesManager.getMainFilePath(), VERSION_FILE) )
            return false;

        String patch_path = getPatchFilePath();
        if (patch_path != null && patch_path.length() > 0)
            if ( (new File(getPatchFilePath())).exists() && Utils.getAssetsFileValue(VERSION_PATCH_FILE, sActivity) != Utils.getZipFileValue(getPatchFilePath(), VERSION_PATCH_FILE))
                return false;
        return true;
    }

    /**
     * Removes every .tmp and .old file from the files directory, dropping partial downloads
     * together with their recorded versions.
     */
    public static void deleteTmpResources () {
        File d = new File(sFilesDir);
        for (File f : d.listFiles(new FilenameFilter() {
            public boolean accept(File d, String name) {
                return name.endsWith(".tmp") || name.endsWith(".old");
            }
        })) {
            Utils.delete(f);
        }
    }

    public static void deleteExistingResources () {

        // In expansion mode each known expansion file name is passed to the helper's pruning
        // before the helper clears its files.
        if(sExpansionFiles){
            for(int i = 0; i < ApkExpansionFiles.getExpansionFilesCount(); ++i ){
                String filename =ApkExpansionFiles.getExpansionFileName(i);
                ApkExpansionFiles.deleteOldVersion(filename);
            }
            ApkExpansionFiles.deleteResourcesOnFileSystem();
        }else {

            File d = new File(sFilesDir);
            // When a patch exists and the main archive is not being downloaded, names starting
            // with main. are kept too, so a valid main survives while the patch is fetched again.
            // Otherwise only game.xml*, version*, .test* and *.tmp survive.
            if(sPatchExists && !sDownloadMain) {
                for (File f : d.listFiles(new FilenameFilter() {
                    public boolean accept(File d, String name) {
                        return !(name.startsWith("game.xml") || name.startsWith("version")|| name.startsWith(".test") || name.startsWith("main.")|| name.endsWith(".tmp"));
                    }
                })) {
                    Utils.delete(f);
                }
            }else {
                for (File f : d.listFiles(new FilenameFilter() {
                    public boolean accept(File d, String name) {
                        return !(name.startsWith("game.xml") || name.startsWith(".test")|| name.startsWith("version")|| name.endsWith(".tmp"));
                    }
                })) {
                    Utils.delete(f);
                }
            }
        }
    }

    /**
     * Returns a flat list of URL and local-name pairs, each name with a .tmp suffix. In expansion
     * mode the main entry needs at least one expansion file and the patch entry needs exactly two.
     */
    public static ArrayList<String> getFilesList() {
        ArrayList<String> list;
        if (sTestDownload) {
            list = getTestFileList();
        } else {
            list = new ArrayList<>();
            if (sExpansionFiles) {
                if(sDownloadMain && ApkExpansionFiles.getExpansionFilesCount() != 0){
                    list.add(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.MAIN_FILE_URL_INDEX));
                    list.add(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX) + ".tmp");
                }
                if(sDownloadPatch && ApkExpansionFiles.getExpansionFilesCount() == 2) {
                    list.add(ApkExpansionFiles.getExpansionURL(ApkExpansionFiles.PATCH_FILE_URL_INDEX));
                    list.add(ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX) + ".tmp");
                }
            } else {
                if(sDownloadMain){
                    list.add(sDownloadLink);
                    list.add(Utils.extractFileNameFromLink(sDownloadLink)  + ".tmp");
                }
                if(sDownloadPatch){
                    list.add(sDownloadPatchLink);
                    list.add(Utils.extractFileNameFromLink(sDownloadPatchLink) + ".tmp");
                }
            }
        }
       return list;
    }

    /**
     * Files missing from the test server are logged and left out, so the list can be empty;
     * getSize then returns 0 and the check takes its empty-test-download branch.
     */
    public static ArrayList<String> getTestFileList() {
        ArrayList<String> list = new ArrayList<>();
        String filePath;
        String url;

        if(sDownloadMain){
            filePath = getMainFileName();
            url = TEST_DOWNLOAD_URL + filePath;
            if(existsFileOnServer(url)) {
                list.add(url);
                list.add(filePath + ".tmp");
            } else
                Log.e("TelvinixResourcesManager", "Main file is not found on test server");
        }

        if(sDownloadPatch){
            filePath = getPatchFileName();
            url = TEST_DOWNLOAD_URL + filePath;
            if(existsFileOnServer(url)) {
                list.add(url);
                list.add(filePath + ".tmp");
            } else
                Log.e("TelvinixResourcesManager", "Patch file is not found on test server");
        }

        return list;
    }

    /**
     * Sends a HEAD request on a worker thread, since Android forbids network access on the main
     * thread, but the caller still blocks in join. setFollowRedirects is static and affects later
     * connections in the process. A redirect, any exception or an interrupt before completion
     * gives false.
     */
    public static boolean existsFileOnServer(final String URLName) {
        final AtomicBoolean result = new AtomicBoolean(false);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection.setFollowRedirects(false);
                    HttpURLConnection con =  (HttpURLConnection) new URL(URLName).openConnection();
                    con.setRequestMethod("HEAD");
                    result.set((con.getResponseCode() == HttpURLConnection.HTTP_OK));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result.get();
    }


    public static String getMainFilePath() {
        String path;

        // Before init every getter logs and returns "", which callers treat as no file.
        if(!sIsInited){
            Utils.logError("You should init ResourceManager...");
            path = "";
        } else {
            // A bundled game pack gives no main path; in link mode the path is the files directory
            // plus the name taken from the link.
            path = sExpansionFiles ? getMainExpansionFilePath()
                    : (sGamePackInAssets ? "" : getResourceFilePath(sDownloadLink));
        }
        return  path;
    }

    public static String getPatchFilePath() {
        String path;

        if(!sIsInited){
            Utils.logError("You should init ResourceManager...");
            path = "";
        } else {
            // With no patch configured the path is "", which checkPatchCorrect and
            // checkDownloadedResources read as no patch.
            path = sExpansionFiles ? getPatchExpansionFilePath()
                    : (sPatchExists ? getResourceFilePath(sDownloadPatchLink) : "");
        }
        return  path;
    }

    public static String getMainFileName() {
        String path;
        if(!sIsInited){
            Utils.logError("You should init ResourceManager...");
            path = "";
        } else {
            path = sExpansionFiles ? getMainExpansionFileName()
                    : (sGamePackInAssets ? "" : Utils.extractFileNameFromLink(sDownloadLink));
        }
        return path;
    }

    /**
     * In test mode the name is built as main.<versionCode>.<package>.zip, with an empty version if
     * the package lookup fails. Otherwise the helper's name is used, falling back to a directory
     * scan where the last matching main.*.obb or main.*.zip in listing order wins.
     */
    private static String getMainExpansionFileName() {
        String path = ApkExpansionFiles.getExpansionFilesDir();
        String fileName;

        if (sTestDownload) {
            String version = "";
            try {
                version = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            fileName = "main." + version + "." + sActivity.getPackageName() + ".zip";
        } else {
            fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.MAIN_FILE_URL_INDEX);
            if (fileName == null) {
                File dir = new File(path);
                for (String str : dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("main.") && (filename.endsWith(".obb") || filename.endsWith(".zip"));
                    }
                }))
                    fileName = str;
            }
            if (fileName == null)
                fileName = "";
        }

        return fileName;
    }

    /**
     * The file name is appended straight to the directory string with no separator added; an empty
     * name gives an empty path.
     */
    private static String getMainExpansionFilePath() {
        String path = ApkExpansionFiles.getExpansionFilesDir();
        String fileName = getMainFileName();

        if(fileName == null || fileName.length() == 0)
            path = "";
        else
            path += fileName;

        return path;
    }

    public static String getPatchFileName() {
        String path;
        if(!sIsInited){
            Utils.logError("You should init ResourceManager...");
            path = "";
        } else {
            // In link mode with a bundled game pack the name is empty; otherwise it comes from the
            // patch link.
            path = sExpansionFiles ? getPatchExpansionFileName()
                    : (sGamePackInAssets ? "" : Utils.extractFileNameFromLink(sDownloadPatchLink));
        }
        return path;
    }

    /**
     * Same scheme as the main name, with the patch. prefix.
     */
    private static String getPatchExpansionFileName() {
        String path = ApkExpansionFiles.getExpansionFilesDir();
        String fileName;

        if (sTestDownload) {
            String version = "";
            try {
                version = String.valueOf(sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            fileName = "patch." + version + "." + sActivity.getPackageName() + ".zip";
        } else {
            fileName = ApkExpansionFiles.getExpansionFileName(ApkExpansionFiles.PATCH_FILE_URL_INDEX);
            if (fileName == null) {
                File dir = new File(path);
                for (String str : dir.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        return filename.startsWith("patch.") && (filename.endsWith(".obb") || filename.endsWith(".zip"));
                    }
                }))
                    fileName = str;
            }
            if (fileName == null)
                fileName = "";
        }

        return fileName;
    }

    private static String getPatchExpansionFilePath() {
        String path = ApkExpansionFiles.getExpansionFilesDir();
        String fileName = getPatchFileName();

        if(fileName == null || fileName.length() == 0)
            path = "";
        else
            path += fileName;

        return path;
    }

    /**
     * Joins sFilesDir and the file name extracted from the link with a "/" separator.
     */
    private static String getResourceFilePath(String link) {
        return sFilesDir + "/" + Utils.extractFileNameFromLink(link);
    }

    /**
     * Opens the APK as a zip and looks for the assets/game.pack entry; an unreadable APK counts as
     * no game pack.
     */
    private static boolean isGamePackInAssets() {
        boolean res = false;

        try {
            ZipFile apkFile = new ZipFile(sActivity.getPackageResourcePath());
            ZipEntry ze = apkFile.getEntry("assets/" + GAME_PACK);
            apkFile.close();
            if (ze != null) {
                res = true;
            }
        } catch (IOException e) {
            res = false;
        }

        return res;
    }

    /**
     * Hands the final archive paths to native code; reached only after verification passes or when
     * checks are skipped.
     */
    private static native void setResourcesPaths(String mainPath, String patchPath);

    /**
     * Searches only the direct children and returns the first whose node name matches exactly, or
     * null.
     */
    private static Node getChildNodeByName(Node parent, String name) {
        NodeList children = parent.getChildNodes();
        Node node;
        for (int i = 0; i < children.getLength(); i++) {
            node = children.item(i);
            if (node.getNodeName().equals(name))
                return node;
        }
        return null;
    }
}
