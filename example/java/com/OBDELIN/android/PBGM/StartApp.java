/*
 * Drives the app's start-up under Robolectric and saves a picture of every screen it reaches.
 * start resolves the launcher activity through the package manager and builds it. Robolectric only
 * records the activities that an activity starts, so each recorded intent is handed to the next
 * activity by hand, and the licence result is passed back the same way. Before each picture the
 * main looper is run, so that posted and delayed work has happened. save then draws the window's
 * decor view into a bitmap and writes it as a PNG.
 */
package com.OBDELIN.android.PBGM;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.OBDELIN.android.PBGM2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host as a user would: the launcher activity from the manifest, the
 * welcome splash, the licence screen (tick the box, tap Done) and the main screen with its four
 * tabs. Saves a PNG of each screen under target/screens and prints where they are.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Setting the package limits resolution to this app's own launcher entry. setClassName
        // below then makes the intent explicit, as a launcher's intent would be.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by the name the manifest declares, so the test follows whichever
        // activity is the launcher. setup takes it through create, start and resume, which gives
        // it a window to draw.
        Activity welcome = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        save(welcome, "1-welcome");
        // Five seconds of looper time let the splash's delayed work run, after which the welcome
        // screen has recorded the next activity it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        Intent next = shadowOf(welcome).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(PbgmActivity.class, next).setup().get();
        // During setup the main screen asks for the licence screen with a start for result, and
        // the intent it recorded is reused here to build that screen.
        Intent licenceIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity licence = Robolectric.buildActivity(LicenseActivity.class, licenceIntent).setup().get();
        save(licence, "2-licence");
        licence.findViewById(R.id.btnAccept).performClick();
        save(licence, "3-licence-accepted");
        licence.findViewById(R.id.btnDone).performClick();
        // The licence screen's result code is delivered to the main screen by hand, because
        // activities built separately do not pass results to each other; the idle that follows
        // lets the main screen finish starting.
        shadowOf(main).receiveResult(licenceIntent, shadowOf(licence).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        save(main, "4-main-measurement");
        // tabs and names are read in pairs by index, so both arrays must keep the same length and
        // order.
        int[] tabs = { R.id.history, R.id.settings, R.id.about };
        String[] names = { "5-main-history", "6-main-settings", "7-main-about" };
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // One second of looper time lets the tab switch settle before its picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            save(main, names[i]);
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        // Pending main-looper tasks run first so that layout is current; a decor view with zero
        // width or height would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode set on the class is what makes this drawing produce real
        // pixels.
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs creates it on the first save, and
        // a later run overwrites files of the same name.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
