package com.telvinix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telbevio.sdk.AccountManager;
import com.telvinix.resourcesmanager.R;
import com.telvinix.resourcesmanager.ResourceDownloaderActivity;
import com.telvinix.stubs.FileServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Android's part, done by Robolectric: a new process for each run, the game started, the
 * downloader screen it asks for started, and its result handed back.
 */
public final class Host {
    private static final Map<Field, Object> FRESH = new HashMap<>();

    private Host() {
    }

    /** Gives the resources manager the static state of a new process, and the device 1 GiB of storage. */
    public static void newProcess() throws Exception {
        for (String name : new String[] {"resourcesmanager.ResourcesManager", "resourcesmanager.ApkExpansionFiles",
                "resourcesmanager.ResourcesDownloader", "WaitActivity"})
            for (Field field : Class.forName("com.telvinix." + name).getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    if (FRESH.containsKey(field))
                        field.set(null, FRESH.get(field));
                    else
                        FRESH.put(field, field.get(null));
                }
        GameActivity.callbacks.clear();
        GameActivity.section = "Phone";
        AccountManager.getInstance().signOut();
        ShadowStatFs.registerStats("/", 262144, 262144, 262144);
    }

    /** Starts the file server on port 80 (testserver.example and localhost are 127.0.0.1 here). */
    public static FileServer startServer() throws Exception {
        return new FileServer(Files.createTempDirectory("server").toFile(), 80);
    }

    public static GameActivity startGame(String gameXml) {
        GameActivity.gameXml = gameXml;
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Starts the downloader screen once the game asks for it. */
    public static ResourceDownloaderActivity openDownloader(Activity game) throws Exception {
        final List<Intent> asked = new ArrayList<>();
        await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
            if (next != null)
                asked.add(next.intent);
            return !asked.isEmpty();
        });
        return Robolectric.buildActivity(ResourceDownloaderActivity.class, asked.get(0)).setup().get();
    }

    /** Runs the main looper's tasks one by one until the condition holds, for 20 s at most. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                return false;
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(5);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return true;
    }

    /** Waits for the screen to finish, hands its result to the game and returns the texts it showed. */
    public static List<String> finish(Activity game, ResourceDownloaderActivity screen) throws Exception {
        final List<String> shown = new ArrayList<>();
        final TextView text = screen.findViewById(R.id.textDownloadPercents);
        await(() -> {
            String now = text.getText().toString();
            if (!now.isEmpty() && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(now)))
                shown.add(now);
            return screen.isFinishing();
        });
        shadowOf(game).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Writes a pack: a zip holding the version file and size bytes of data. */
    public static File pack(File file, String versionFile, long version, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(versionFile));
            zip.write((version + "\n").getBytes());
            zip.putNextEntry(new ZipEntry("data.bin"));
            zip.write(data);
        }
        return file;
    }
}
