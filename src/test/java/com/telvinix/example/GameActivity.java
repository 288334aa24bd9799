/*
 * Activity standing in for a game: onCreate builds a vertical screen with a BarTop on top, parses
 * the static gameXml into a DOM, and passes its root element, the static section name and the
 * shared callback to ResourcesManager.init before checkResources. The static fields are read in
 * onCreate, so tests set them before the activity is built. A TelvinixException is kept in
 * initError for tests to inspect; any other failure, such as malformed XML, is rethrown unchecked.
 * Activity results and new intents go to ResourcesManager.
 */
package com.telvinix.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.telbevio.sdk.ui.BarTop;
import com.telvinix.TelvinixException;
import com.telvinix.resourcesmanager.ResourcesManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * The game's part: a BarTop on top, the resources node of its game.xml handed to the resources
 * manager, the downloader's result and new intents forwarded to it.
 */
public class GameActivity extends Activity {
    /** The game's game.xml; set before the game starts. */
    public static String gameXml;
    /**
     * Section of game.xml the manager reads; Host.newProcess resets it to "Phone".
     */
    public static String section = "Phone";
    /** The callbacks the resources manager called, in order. */
    public static final List<String> callbacks = new ArrayList<>();
    /**
     * Records each call by name, in the interface's spelling, so tests can compare the whole list.
     */
    public static final ResourcesManager.ResourceManagerCallback callback = new ResourcesManager.ResourceManagerCallback() {
        @Override
        public void downloadFailed() {
            callbacks.add("downloadFailed");
        }

        @Override
        public void downloadSucessfull() {
            callbacks.add("downloadSucessfull");
        }
    };

    public BarTop bar;
    public TelvinixException initError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        bar = new BarTop(this);
        screen.addView(bar);
        setContentView(screen);
        try {
            ResourcesManager.init(this, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(gameXml))).getDocumentElement(), section, callback);
            // Runs only after init succeeded; a second init in one process throws
            // TelvinixException and skips this call.
            ResourcesManager.checkResources();
        } catch (TelvinixException e) {
            initError = e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The downloader screen's result reaches the manager only through here; Host.finish
        // delivers it with receiveResult.
        ResourcesManager.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ResourcesManager.onNewIntent();
    }
}
