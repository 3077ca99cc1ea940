/*
 * Runs the app's start-up path under Robolectric: the splash activity hands over to the main
 * activity, which asks for the licence screen for a result, and that result decides whether the
 * main activity stays or finishes. Robolectric neither runs delayed messages nor passes results
 * between activities by itself. So each test advances the paused main looper's clock and hands the
 * licence result back with receiveResult. A last test inflates every layout resource once.
 */
package com.OBDELIN.android.PBGM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.OBDELIN.android.PBGM2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherGoesThroughTheLicenceToTheMainScreen() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Running the posted tasks lets the splash animation start before isRunning is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AnimationDrawable splash = (AnimationDrawable) ((ImageView) welcome.findViewById(R.id.welcome)).getDrawable();
        assertTrue(splash.isRunning());
        assertEquals(3, splash.getNumberOfFrames());
        // Moving the virtual clock on by 4.1 seconds runs every message posted with a shorter
        // delay, and the splash's hand-over to the main screen must be among them.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PbgmActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());

        ActivityController<PbgmActivity> main = Robolectric.buildActivity(PbgmActivity.class, next).setup();
        // With no licence accepted yet, setup of the main activity starts the licence screen for a
        // result; the intent is kept because receiveResult matches it back to its request code.
        Intent licence = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());

        ActivityController<LicenseActivity> lc = Robolectric.buildActivity(LicenseActivity.class, licence).setup();
        View done = lc.get().findViewById(R.id.btnDone);
        // Done stays disabled until Accept is clicked, so the only way to an OK result runs
        // through Accept.
        assertFalse(done.isEnabled());
        lc.get().findViewById(R.id.btnAccept).performClick();
        assertTrue(done.isEnabled());
        done.performClick();
        assertTrue(lc.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lc.get()).getResultCode());

        // Without this call the main activity's onActivityResult would never run.
        shadowOf(main.get()).receiveResult(licence, Activity.RESULT_OK, null);
        assertTrue(PbgmPrefs.isSwLicensed(main.get()));
        assertFalse(main.get().isFinishing());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.lv_playmodes).getVisibility());
    }

    @Test
    public void aSplashPausedAndResumedOpensTheMainScreenOnce() {
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        welcome.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(PbgmActivity.class.getName(), shadowOf(welcome.get()).getNextStartedActivity().getComponent().getClassName());
        // A second started intent would mean the pause and resume scheduled the hand-over twice;
        // null shows it ran once.
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
    }

    @Test
    public void leavingTheLicenceWithoutAcceptingFinishesTheApp() {
        ActivityController<PbgmActivity> main = Robolectric.buildActivity(PbgmActivity.class).setup();
        Intent licence = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        LicenseActivity screen = Robolectric.buildActivity(LicenseActivity.class, licence).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // Whatever result code Back left is passed on unchanged, as a real return would deliver
        // it.
        shadowOf(main.get()).receiveResult(licence, shadowOf(screen).getResultCode(), null);
        assertTrue(main.get().isFinishing());
        assertFalse(PbgmPrefs.isSwLicensed(main.get()));
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(RuntimeEnvironment.getApplication());
        // Every public field of R.layout holds a layout id, and the field name serves as the
        // failure message. A FrameLayout parent with attachToRoot false lets the root's layout
        // params resolve without adding the view, and a layout that cannot inflate throws.
        for (java.lang.reflect.Field layout : R.layout.class.getFields())
            assertTrue(layout.getName(), inflater.inflate(layout.getInt(null), new android.widget.FrameLayout(
                    RuntimeEnvironment.getApplication()), false) != null);
    }
}
