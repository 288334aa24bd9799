/*
 * Robolectric tests of the downloader screen, driven through the example game. Each test starts
 * from fresh process state and a local file server holding a main pack with version 3 and 2 MiB of
 * data, starts the game with a game.xml from ResourcesManagerTest.gameXml, starts the downloader
 * screen from the intent the game asked for, and answers the dialogs it shows. The network is
 * steered through the shadow ConnectivityManager and a broadcast, storage through ShadowStatFs,
 * and the server through its gate latch and by moving the pack away. Most tests end by handing the
 * result back and checking the single callback the game got.
 */
package com.telvinix.resourcesmanager;

import static com.telvinix.resourcesmanager.ResourcesManagerTest.MAIN;
import static com.telvinix.resourcesmanager.ResourcesManagerTest.gameXml;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.telvinix.example.GameActivity;
import com.telvinix.example.Host;
import com.telvinix.stubs.FileServer;
import com.telvinix.stubs.GameEngine;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ResourceDownloaderActivityTest {
    private FileServer server;
    private File pack;
    private GameActivity game;
    private ResourceDownloaderActivity screen;

    @Before
    public void startServer() throws Exception {
        Host.newProcess();
        server = Host.startServer();
        pack = Host.pack(new File(server.root, "packs/main.zip"), "version.txt", 3, 2 * 1024 * 1024);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Connects the device's network of that type; the other, or with -1 both, disconnected. */
    private static void connect(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so that with -1 no network is active at all.
        shadowOf(manager).setActiveNetworkInfo(null);
        for (int each : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(each == type ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    each, 0, true, each == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            shadowOf(manager).setNetworkInfo(each, info);
            if (each == type)
                shadowOf(manager).setActiveNetworkInfo(info);
        }
        // Without this broadcast, receivers registered for connectivity changes would not see the
        // new state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void open(String attributes) throws Exception {
        game = Host.startGame(gameXml(attributes, MAIN));
        screen = Host.openDownloader(game);
    }

    /** The next dialog the screen shows. */
    private static AlertDialog dialog() throws Exception {
        Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reset so the next call waits for a new dialog instead of returning this one again.
        ShadowAlertDialog.reset();
        return dialog;
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idled so the work the button posts runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertEnds(String callback) throws Exception {
        Host.finish(game, screen);
        // Exactly one callback is expected, never both and never a repeat.
        assertEquals(asList(callback), GameActivity.callbacks);
    }

    @Test
    public void alwaysWithWifiAsksWithTheSizeThenDownloads() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        open("check_wifi=\"Always\"");
        AlertDialog prompt = dialog();

        assertEquals("The game needs to download 2 MB of resources.", message(prompt));
        assertEquals("Download", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEnds("downloadSucessfull");
        // The downloaded main pack must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(GameEngine.mainPath).toPath()));
    }

    @Test
    public void alwaysWithoutWifiOffersWifiSettingsOrMobileData() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE);
        // Sent before the screen registers its receiver, so registration delivers it; the prompt
        // must still be showing afterwards, because only a change of state may start the download.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        game = Host.startGame(gameXml("check_wifi=\"Always\"", MAIN));
        ActivityController<ResourceDownloaderActivity> controller = Robolectric.buildActivity(ResourceDownloaderActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        AlertDialog prompt = dialog();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the sticky broadcast must not start the download", prompt.isShowing());
        click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Pausing and resuming stands for coming back from the settings; still on mobile data, the
        // prompt shows again and its neutral button downloads anyway.
        controller.pause().resume();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertEnds("downloadSucessfull");
    }

    @Test
    public void only3GWithWifiDownloadsWithoutAsking() throws Exception {
        connect(ConnectivityManager.TYPE_WIFI);
        open("check_wifi=\"Only3G\"");

        assertEnds("downloadSucessfull");
        // Only3G on Wi-Fi downloads without showing any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exitOnThePromptEndsInDownloadFailed() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE);
        open("check_wifi=\"Only3G\"");
        // The negative button exits: the screen ends with RESULT_CANCELED and the game gets
        // downloadFailed.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);

        assertEnds("downloadFailed");
        assertEquals(ResourceDownloaderActivity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void sizeUnknownWithStopOnErrorAsksToRetry() throws Exception {
        // The pack is replaced by 500 zero bytes; with stop_on_error the screen is expected to
        // offer a retry at once.
        Files.write(pack.toPath(), new byte[500]);
        open("stop_on_error=\"true\"");
        AlertDialog retry = dialog();

        assertEquals("Can't reach the download server.", message(retry));
        click(retry, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // A real 4 KiB pack is in place before the retry, so the second attempt completes.
        Host.pack(pack, "version.txt", 3, 4096);
        click(retry, AlertDialog.BUTTON_POSITIVE);
        assertEnds("downloadSucessfull");
    }

    @Test
    public void sizeUnknownWithoutStopOnErrorPollsUntilTheServerHasThePack() throws Exception {
        File later = new File(server.root, "later.zip");
        Files.move(pack.toPath(), later.toPath());
        // The latch stays closed until countDown, holding back the server's answers behind that
        // gate.
        CountDownLatch gate = new CountDownLatch(1);
        server.gate = gate;
        open("");
        // Without stop_on_error no dialog may appear within 1.5 s while the pack is missing; the
        // screen keeps polling instead.
        Thread.sleep(1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Files.move(later.toPath(), pack.toPath());
        File tmp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "main.zip.tmp");
        Host.await(() -> tmp.length() > 0);

        // Lost again mid-download: the size is unknown once more, and polling starts again.
        Files.move(pack.toPath(), later.toPath());
        // Both networks disconnected while the download is held at the gate.
        connect(-1);
        shadowOf(Looper.getMainLooper()).idle();
        Files.move(later.toPath(), pack.toPath());
        gate.countDown();
        assertEnds("downloadSucessfull");
    }

    @Test
    public void sizeUnknownWithoutStopOnErrorAsksToRetryAfterTenSeconds() throws Exception {
        pack.delete();
        long start = System.currentTimeMillis();
        open("");
        AlertDialog retry = dialog();

        // The retry dialog is expected only after about ten seconds; 9000 ms leaves slack for
        // timing.
        assertTrue(System.currentTimeMillis() - start >= 9000);
        assertEquals("Can't reach the download server.", message(retry));
    }

    @Test
    public void notEnoughStorageShowsTheMemoryMessagesAndStopsTheDownload() throws Exception {
        // 256 blocks of 4096 bytes (1 GiB / 262144 in Host) give the device 1 MiB in all, too
        // little for the pack.
        ShadowStatFs.registerStats("/", 256, 256, 256);
        open("");
        AlertDialog error = dialog();

        assertEquals("Not enough storage: the resources need 3 MB.", message(error));
        error.cancel();
        assertEnds("downloadFailed");

        Host.newProcess();
        // Now the device is large but has little free, which must give the other storage message.
        ShadowStatFs.registerStats("/", 262144, 256, 256);
        open("");
        error = dialog();
        assertEquals("Not enough free storage: 2 MB free, 3 MB needed. Free 2 MB and try again.", message(error));
        error.cancel();
        Host.finish(game, screen);
        // Gives the cancelled background work time to stop before checking that no main.zip was
        // kept.
        Thread.sleep(300);
        assertFalse(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "main.zip").exists());
    }

    @Test
    public void aResumeWhileThePatchDownloadsKeepsTheFinishedMainPack() throws Exception {
        File patch = Host.pack(new File(server.root, "packs/patch.zip"), "version.patch.txt", 5, 2 * 1024 * 1024);
        // A 4 KiB main pack finishes quickly, so the pause and resume land while the 2 MiB patch
        // is still held at the gate.
        Host.pack(pack, "version.txt", 3, 4096);
        server.gate = new CountDownLatch(1);
        game = Host.startGame(gameXml("", MAIN + ResourcesManagerTest.PATCH));
        ActivityController<ResourceDownloaderActivity> controller = Robolectric.buildActivity(ResourceDownloaderActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        Host.await(() -> new File(dir, "patch.zip.tmp").length() > 0);
        controller.pause().resume();
        server.gate.countDown();

        assertEnds("downloadSucessfull");
        // The finished main pack must survive the resume intact rather than be downloaded again or
        // truncated.
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(dir, "main.zip").toPath()));
        assertArrayEquals(Files.readAllBytes(patch.toPath()), Files.readAllBytes(new File(GameEngine.patchPath).toPath()));
    }

    @Test
    public void backWithExitRequestAsksToQuit() throws Exception {
        pack.delete();
        open("stop_on_error=\"true\" exit_request=\"true\"");
        dialog();
        screen.onBackPressed();
        AlertDialog quit = dialog();

        assertEquals("Quit?", message(quit));
        click(quit, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEnds("downloadFailed");
    }

    @Test
    public void backWithoutExitRequestCancelsAtOnce() throws Exception {
        pack.delete();
        open("stop_on_error=\"true\"");
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertEnds("downloadFailed");
    }

    @Test
    public void aLostNetworkCancelsTheDownloadAndItsReturnResumesIt() throws Exception {
        connect(ConnectivityManager.TYPE_MOBILE);
        CountDownLatch gate = new CountDownLatch(1);
        server.gate = gate;
        game = Host.startGame(gameXml("stop_on_error=\"true\"", MAIN));
        ActivityController<ResourceDownloaderActivity> controller = Robolectric.buildActivity(ResourceDownloaderActivity.class,
                shadowOf(game).getNextStartedActivityForResult().intent).setup();
        screen = controller.get();
        File tmp = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "main.zip.tmp");
        Host.await(() -> tmp.length() > 0);
        // Pause and resume mid-download; the download must carry on and still end in a single
        // callback.
        controller.pause().resume();

        File away = new File(server.root, "away.zip");
        Files.move(pack.toPath(), away.toPath());
        connect(-1);
        // With the pack moved away and the network lost, the screen must offer a retry.
        AlertDialog retry = dialog();
        gate.countDown();
        // Taken after the gate opens: a cancelled FileDownload writes nothing read after cancel,
        // so this length is what stays on disk.
        long kept = tmp.length();
        Files.move(away.toPath(), pack.toPath());
        connect(ConnectivityManager.TYPE_MOBILE);

        assertEnds("downloadSucessfull");
        assertFalse(retry.isShowing());
        // Exactly one ranged request, starting at the kept length: the resumed download appends
        // instead of starting over, and the retry dialog closes by itself.
        assertEquals(asList("bytes=" + kept + "-"), server.ranges);
        assertArrayEquals(Files.readAllBytes(pack.toPath()), Files.readAllBytes(new File(GameEngine.mainPath).toPath()));
    }
}
