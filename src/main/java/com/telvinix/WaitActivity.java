package com.telvinix;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Plain waiting screen shown while the licence check runs; close() finishes the one shown.
 */
public class WaitActivity extends Activity {
    private static WaitActivity sShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        sShown = this;
    }

    @Override
    protected void onDestroy() {
        if (sShown == this)
            sShown = null;
        super.onDestroy();
    }

    public static void close() {
        if (sShown != null) {
            sShown.finish();
            sShown = null;
        }
    }
}
