/*
 * One end-to-end run whose results are printed rather than asserted: fresh process state, a file
 * server holding a main pack (version 3, 3 MiB of data) and a patch pack (version 5, 1 MiB), then
 * a game whose Phone section links both. It prints the bar's layout, each text the downloader
 * screen showed, the paths the engine got and the callbacks, then signs in and checks a new bar
 * shows the personal image. The server is stopped in finally even when a step throws.
 */
package com.telvinix.example;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.telbevio.sdk.AccountManager;
import com.telbevio.sdk.ui.BarTop;
import com.telvinix.stubs.FileServer;
import com.telvinix.stubs.GameEngine;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: a game whose game.xml links a main and a patch pack on the file server, run with
 * Robolectric as host. Start it with: mvn -q test -Dtest=ExampleRun
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Host.newProcess();
        FileServer server = Host.startServer();
        Host.pack(new File(server.root, "packs/main.zip"), "version.txt", 3, 3 * 1024 * 1024);
        Host.pack(new File(server.root, "packs/patch.zip"), "version.patch.txt", 5, 1024 * 1024);
        try {
            GameActivity game = Host.startGame("<resources stop_on_error=\"true\" check_wifi=\"Never\"><Phone>"
                    + "<main link=\"http://localhost/packs/main.zip\"/>"
                    + "<patch link=\"http://localhost/packs/patch.zip\"/></Phone></resources>");
            System.out.println("Bar, signed out: " + barLayout(game.bar));
            // openDownloader waits until the game asks for the downloader screen; finish then
            // waits for that screen to end, hands its result back to the same game and returns the
            // texts it showed.
            for (String text : Host.finish(game, Host.openDownloader(game)))
                System.out.println("Downloader screen: " + text);
            System.out.println("Engine received: main=" + GameEngine.mainPath + " patch=" + GameEngine.patchPath);
            System.out.println("Callback: " + GameActivity.callbacks);

            Bitmap image = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.YELLOW);
            AccountManager.getInstance().signIn(image);
            BarTop bar = new BarTop(game);
            ImageView personal = bar.findViewById(barPersonalImg(game));
            // Runs main looper tasks until the loaded image is set, for 20 s at most.
            Host.await(() -> personal.getDrawable() != null);
            System.out.println("Bar, signed in: " + barLayout(bar) + ", barPersonalImg shows the personal image: "
                    + (((BitmapDrawable) personal.getDrawable()).getBitmap() == image));
        } finally {
            server.stop();
        }
    }

    private static int barPersonalImg(GameActivity game) {
        return game.getResources().getIdentifier("barPersonalImg", "id", game.getPackageName());
    }

    private static String barLayout(BarTop bar) {
        // The name is inferred from barPersonalImg, present only in the register layout; the cast
        // holds because every bar here is built with the game activity.
        return bar.findViewById(barPersonalImg((GameActivity) bar.getContext())) == null ? "bar_top_unregister" : "bar_top_register";
    }
}
