/*
 * Finds the launcher activity through the package manager's launch intent and builds that class by
 * name, so it starts whatever the manifest marks as launcher. Seven seconds of main-looper time
 * let AdNetwork's 1000 ms answers and Home's follow-ups run before the views are read. NATIVE
 * graphics mode makes draw render real pixels into the bitmap.
 */
package com.zalvofen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, with Robolectric as its host: `mvn -q test -Dtest=Launch`. It starts the launcher
 * activity as a launcher does, lets the loading pass, prints which of Home's views show and saves
 * a picture of the screen to target/home.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(7));
        System.out.println("Started " + activity.getLocalClassName());
        for (String name : new String[] {"loading", "buttons", "button_camera", "button_gallery",
                "button_more_apps", "nativeProgress", "native_view", "adsdkContent", "privacyPolicyTextView"}) {
            // Each name must exist as an id in the shown layout; otherwise findViewById returns
            // null and the next line throws.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", context.getPackageName()));
            // isShown is true only when this view and every ancestor are visible.
            System.out.println(name + (view.isShown() ? ": shows" : ": hidden")
                    + (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? "an ad shows" : "none"));
        View screen = activity.getWindow().getDecorView();
        // The size comes from the layout pass in setup; a zero width or height would make
        // createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, so target must already exist
        // there, as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/home.png");
    }
}
