/*
 * Robolectric tests that drive ResourcesManager end to end through the example GameActivity, a
 * local FileServer and the GameEngine shadow, which records the two paths handed to the native
 * setResourcesPaths. Each test gets a fresh Host process and server from startServer. It builds
 * zip packs with Host.pack, either in the server's packs folder to be downloaded or in the app's
 * external files folder as already present. It then starts the game with a resources XML, and
 * where a download is expected it opens and finishes the downloader screen. Assertions then check
 * GameActivity.callbacks, the recorded paths, the stored bytes and the Range headers the server
 * saw.
 */
package com.telvinix.resourcesmanager;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.telvinix.WaitActivity;
import com.telvinix.example.GameActivity;
import com.telvinix.example.Host;
import com.telvinix.stubs.FileServer;
import com.telvinix.stubs.GameEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ResourcesManagerTest {
    /**
     * Section entries for gameXml; a link path such as /packs/main.zip is served by FileServer
     * from root/packs/main.zip.
     */
    static final String MAIN = "<main link=\"http://localhost/packs/main.zip\"/>";
    static final String PATCH = "<patch link=\"http://localhost/packs/patch.zip\"/>";

    private FileServer server;
    private File packs;
    private File filesDir;

    /**
     * Runs before every test, so each test starts from a new Host process and an empty server;
     * packs receives served packs and filesDir is where the assertions expect downloaded packs to
     * land.
     */
    @Before
    public void startServer() throws Exception {
        Host.newProcess();
        server = Host.startServer();
        packs = new File(server.root, "packs");
        filesDir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * For example gameXml("", MAIN) gives "<resources ><Phone><main
     * link=.../></Phone></resources>"; attributes is inserted as is, such as stop_on_error="true".
     */
    static String gameXml(String attributes, String section) {
        return "<resources " + attributes + "><Phone>" + section + "</Phone></resources>";
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsTheMainPackFromTheGameXmlLink() throws Exception {
        // 1536 * 1024 = 1572864 bytes, which is 1.5 × 1048576 and matches the "1.5/1.5 MB"
        // expected in the last progress text.
        File pack = Host.pack(new File(packs, "main.zip"), "version.txt", 3, 1536 * 1024);
        GameActivity game = Host.startGame(gameXml("", MAIN));
        List<String> shown = Host.finish(game, Host.openDownloader(game));

        assertEquals("Downloading: 1.5/1.5 MB", shown.get(shown.size() - 1));
        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertEquals(new File(filesDir, "main.zip").getPath(), GameEngine.mainPath);
        // Without a patch element the engine receives an empty string, not null.
        assertEquals("", GameEngine.patchPath);
        assertArrayEquals(bytes(pack), bytes(new File(GameEngine.mainPath)));
        // A finished download must leave none of the .tmp or .old files that the resume tests
        // plant by hand.
        assertEquals(0, filesDir.list((dir, name) -> name.endsWith(".tmp") || name.endsWith(".old")).length);
    }

    @Test
    public void downloadsMainAndPatch() throws Exception {
        File main = Host.pack(new File(packs, "main.zip"), "version.txt", 3, 4096);
        File patch = Host.pack(new File(packs, "patch.zip"), "version.patch.txt", 5, 4096);
        GameActivity game = Host.startGame(gameXml("", MAIN + PATCH));
        Host.finish(game, Host.openDownloader(game));

        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertArrayEquals(bytes(main), bytes(new File(GameEngine.mainPath)));
        assertArrayEquals(bytes(patch), bytes(new File(GameEngine.patchPath)));
    }

    /** A game whose APK ships assets/game.pack. */
    public static class GameWithPackInApk extends GameActivity {
        /**
         * Static because Robolectric creates the activity itself; the test must set it before
         * buildActivity.
         */
        static String apk;

        @Override
        public String getPackageResourcePath() {
            return apk;
        }
    }

    /** A game whose APK has no version.txt in its assets. */
    public static class GameWithoutVersionFile extends GameActivity {
        @Override
        public AssetManager getAssets() {
            // System assets do not hold the game's version.txt.
            return Resources.getSystem().getAssets();
        }
    }

    /**
     * No activity started for result means the downloader screen never opened.
     */
    private void assertSuccessWithoutDownload(Activity game) {
        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void needsNoDownloadWithTheLoadMainMarkerAGamePackInTheApkOrCurrentPacks() throws Exception {
        // Three separate cases, split by Host.newProcess: the .loadmain marker, a game.pack inside
        // the APK, and packs already stored in filesDir.
        File marker = new File(filesDir, ".loadmain");
        marker.createNewFile();
        assertSuccessWithoutDownload(Host.startGame(gameXml("", MAIN)));
        marker.delete();

        Host.newProcess();
        GameWithPackInApk.apk = File.createTempFile("game", ".apk").getPath();
        // A single empty assets/game.pack entry is enough; success then comes without any main
        // path being set.
        try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(GameWithPackInApk.apk))) {
            apk.putNextEntry(new ZipEntry("assets/game.pack"));
        }
        GameActivity.gameXml = gameXml("", MAIN);
        assertSuccessWithoutDownload(Robolectric.buildActivity(GameWithPackInApk.class).setup().get());
        assertEquals("", GameEngine.mainPath);

        Host.newProcess();
        // Nothing is served from packs in this case, so success can only come from these stored
        // packs.
        Host.pack(new File(filesDir, "main.zip"), "version.txt", 3, 2048);
        Host.pack(new File(filesDir, "patch.zip"), "version.patch.txt", 5, 2048);
        assertSuccessWithoutDownload(Host.startGame(gameXml("", MAIN + PATCH)));
        assertEquals(new File(filesDir, "patch.zip").getPath(), GameEngine.patchPath);
    }

    @Test
    public void fetchesAStalePackAgain() throws Exception {
        File pack = Host.pack(new File(packs, "main.zip"), "version.txt", 3, 4096);
        // The stored pack carries version 2 while the served one carries 3, so the download must
        // replace it.
        Host.pack(new File(filesDir, "main.zip"), "version.txt", 2, 4096);
        GameActivity game = Host.startGame(gameXml("", MAIN));
        Host.finish(game, Host.openDownloader(game));

        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertArrayEquals(bytes(pack), bytes(new File(filesDir, "main.zip")));
    }

    @Test
    public void failsWithoutVersionFileInAssets() throws Exception {
        GameActivity.gameXml = gameXml("", MAIN);
        GameActivity game = Robolectric.buildActivity(GameWithoutVersionFile.class).setup().get();

        assertEquals(asList("downloadFailed"), GameActivity.callbacks);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void deprecatedInitWithPatchLinkDownloadsBoth() throws Exception {
        Host.pack(new File(packs, "main.zip"), "version.txt", 3, 4096);
        Host.pack(new File(packs, "patch.zip"), "version.patch.txt", 5, 4096);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ResourcesManager.init("http://localhost/packs/main.zip", "http://localhost/packs/patch.zip", filesDir.getPath(),
                "version.txt", true, false, null, game, GameActivity.callback);
        ResourcesManager.checkResources();
        ResourceDownloaderActivity screen = Host.openDownloader(game);
        Host.finish(game, screen);
        // With a plain Activity the test passes the downloader's result code to ResourcesManager
        // itself.
        ResourcesManager.handleActivityResult(8268, shadowOf(screen).getResultCode(), null);

        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertTrue(new File(GameEngine.mainPath).exists());
        assertEquals(new File(filesDir, "patch.zip").getPath(), GameEngine.patchPath);
        assertTrue(new File(GameEngine.patchPath).exists());
    }

    @Test
    public void initRejectsASecondInitAnUnknownSectionWithoutDefaultAndASectionWithoutMain() throws Exception {
        // The first init in a process succeeds and the second fails. A fresh process then fails
        // for a file with only a Tablet section and no default, and again for a Phone section with
        // a patch but no main.
        assertNull(Host.startGame(gameXml("", MAIN)).initError);
        assertNotNull(Host.startGame(gameXml("", MAIN)).initError);

        Host.newProcess();
        assertNotNull(Host.startGame("<resources><Tablet>" + MAIN + "</Tablet></resources>").initError);

        Host.newProcess();
        assertNotNull(Host.startGame(gameXml("", PATCH)).initError);
    }

    @Test
    public void anUnknownSectionFallsBackToTheDefaultSection() throws Exception {
        // "Watch" matches no section, so default="Tablet" applies and the main path takes its file
        // name from the tablet link.
        GameActivity.section = "Watch";
        Host.startGame("<resources default=\"Tablet\">" + "<Phone>" + MAIN + "</Phone>"
                + "<Tablet><main link=\"http://localhost/packs/tablet.zip\"/></Tablet></resources>");

        assertEquals(new File(filesDir, "tablet.zip").getPath(), ResourcesManager.getMainFilePath());
    }

    @Test
    public void resumesAPartialDownloadWithRange() throws Exception {
        byte[] pack = bytes(Host.pack(new File(packs, "main.zip"), "version.txt", 3, 8192));
        // A 3000-byte partial file plus a version.txt.old that names the served version 3 lets the
        // download resume. The size left is pack.length - 3000, and the server sees exactly one
        // Range header, "bytes=3000-".
        Files.write(new File(filesDir, "main.zip.tmp").toPath(), Arrays.copyOf(pack, 3000));
        Files.write(new File(filesDir, "version.txt.old").toPath(), "3\n".getBytes());
        GameActivity game = Host.startGame(gameXml("", MAIN));

        assertEquals(pack.length - 3000, ResourcesManager.getSize(), 0);
        Host.finish(game, Host.openDownloader(game));
        assertEquals(asList("bytes=3000-"), server.ranges);
        assertArrayEquals(pack, bytes(new File(GameEngine.mainPath)));
    }

    @Test
    public void aPartialDownloadOfAnotherVersionStartsOver() throws Exception {
        byte[] pack = bytes(Host.pack(new File(packs, "main.zip"), "version.txt", 3, 8192));
        Files.write(new File(filesDir, "main.zip.tmp").toPath(), new byte[3000]);
        // Here the .old version is 2 against the served 3, so the partial file is dropped and no
        // Range header is sent.
        Files.write(new File(filesDir, "version.txt.old").toPath(), "2\n".getBytes());
        GameActivity game = Host.startGame(gameXml("", MAIN));
        Host.finish(game, Host.openDownloader(game));

        assertEquals(asList(), server.ranges);
        assertArrayEquals(pack, bytes(new File(GameEngine.mainPath)));
    }

    @Test
    public void usesExpansionPacksFoundInTheObbFolderWhileTheLicenceIsRefused() throws Exception {
        // The pack is named main.<version>.<package name>.obb. The test expects version 3 to be
        // used and version 2 deleted, while the stub licence check refuses on another thread,
        // hence the await.
        String obb = ApkExpansionFiles.getExpansionFilesDir(RuntimeEnvironment.getApplication());
        String name = RuntimeEnvironment.getApplication().getPackageName() + ".obb";
        File main = Host.pack(new File(obb, "main.3." + name), "version.txt", 3, 2048);
        File older = Host.pack(new File(obb, "main.2." + name), "version.txt", 2, 2048);
        GameActivity game = Host.startGame("<resources><Phone><main/></Phone></resources>");
        // The WaitActivity is built from the intent the game started, so its flow runs under the
        // test.
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();

        assertTrue(Host.await(() -> !GameActivity.callbacks.isEmpty()));
        assertTrue(wait.isFinishing());
        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertEquals(main.getPath(), GameEngine.mainPath);
        assertFalse(older.exists());
    }

    @Test
    public void withoutExpansionPacksTheRefusedLicenceEndsInDownloadFailed() throws Exception {
        // With stop_on_error set and no expansion packs, the refusal shows an alert. Cancelling it
        // and finishing the screen must end in downloadFailed.
        GameActivity game = Host.startGame("<resources stop_on_error=\"true\"><Phone><main/></Phone></resources>");
        ResourceDownloaderActivity screen = Host.openDownloader(game);
        assertTrue(Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));

        assertEquals("Can't check license", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Host.finish(game, screen);
        assertEquals(asList("downloadFailed"), GameActivity.callbacks);
    }

    @Test
    public void testDownloadModeFetchesFromTheTestServerAndLeavesOutWhatItLacks() throws Exception {
        // The .testdownload marker makes the packs come from the test server's
        // jenkins-win/app_data path. Only main.zip exists there, so the patch is left out and the
        // game still succeeds.
        File pack = Host.pack(new File(server.root, "jenkins-win/app_data/main.zip"), "version.txt", 3, 4096);
        new File(filesDir, ".testdownload").createNewFile();
        GameActivity game = Host.startGame(gameXml("", MAIN + PATCH));
        Host.finish(game, Host.openDownloader(game));

        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
        assertArrayEquals(bytes(pack), bytes(new File(GameEngine.mainPath)));
        // The test file list holds the test-server URL followed by the temporary file it was
        // written to.
        assertEquals(asList("http://testserver.example/jenkins-win/app_data/main.zip", "main.zip.tmp"),
                ResourcesManager.getTestFileList());

        // Expansion packs the test server lacks: the game goes on without them.
        Host.newProcess();
        // A main entry without a link and no expansion packs on the test server; the game still
        // reports success.
        game = Host.startGame("<resources><Phone><main/></Phone></resources>");
        Robolectric.buildActivity(WaitActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        assertTrue(Host.await(() -> !GameActivity.callbacks.isEmpty()));
        assertEquals(asList("downloadSucessfull"), GameActivity.callbacks);
    }
}
