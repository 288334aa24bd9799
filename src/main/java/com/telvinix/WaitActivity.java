package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Plain waiting screen shown while the licence check runs. close() finishes the one shown, or the
 * one still starting when the answer comes first.
 */
public class WaitActivity extends Activity {
    private static WaitActivity sShown;
    private static boolean sClosed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        sShown = this;
        if (sClosed)
            finish();
    }

    @Override
    protected void onDestroy() {
        if (sShown == this)
            sShown = null;
        super.onDestroy();
    }

    public static void close() {
        sClosed = true;
        if (sShown != null)
            sShown.finish();
    }
}
