/*
 * Robolectric tests of BarTop switching between its signed-in and signed-out layouts, told apart
 * by whether a barPersonalImg view exists. Each test starts signed out, with a fresh activity
 * whose content is a FrameLayout the bars are added to, and an 8×8 bitmap to sign in with. Work
 * the bars post is run by idling the main looper before checking.
 */
package com.telbevio.sdk.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telbevio.sdk.AccountManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarTopTest {
    private Activity activity;
    private FrameLayout screen;
    private Bitmap image;

    @Before
    public void start() {
        AccountManager.getInstance().signOut();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new FrameLayout(activity);
        activity.setContentView(screen);
        image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    /**
     * Null when the shown layout has no barPersonalImg view, which is how these tests recognise
     * the unregister layout.
     */
    private ImageView personalImage(BarTop bar) {
        return bar.findViewById(activity.getResources().getIdentifier("barPersonalImg", "id", activity.getPackageName()));
    }

    private BarTop showBar() {
        BarTop bar = new BarTop(activity);
        screen.addView(bar);
        return bar;
    }

    @Test
    public void showsTheUnregisterLayoutSignedOutAndThePersonalImageSignedIn() {
        // Signed out when constructed, so this bar inflates the unregister layout.
        assertNull(personalImage(showBar()));

        AccountManager.getInstance().signIn(image);
        BarTop bar = showBar();
        // The personal image arrives through the main looper, so it must be idled before the
        // drawable is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(image, ((BitmapDrawable) personalImage(bar).getDrawable()).getBitmap());
    }

    @Test
    public void aUserFoundSignedOutGetsTheUnregisterLayoutUnlessTheBarLeftTheWindow() {
        AccountManager.getInstance().signIn(image);
        BarTop bar = showBar();
        BarTop leaving = showBar();
        // Both bars start signed in; after signing out, only the bar still attached should switch
        // to the unregister layout, while the detached one keeps the register layout because its
        // tracked request was cancelled when it left the window.
        AccountManager.getInstance().signOut();
        screen.removeView(leaving);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(personalImage(bar));
        assertNotNull("the account request of a detached bar is cancelled", personalImage(leaving));
    }
}
