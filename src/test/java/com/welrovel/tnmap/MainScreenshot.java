/*
 * Starts the server, opens MainActivity with location granted and runs one search. It then draws
 * the window into an 800x600 PNG under target. Nothing is asserted. Instead of polling for
 * conditions, it gives the lookup sync and the search fixed waits of 100 rounds of 20 ms, about 2
 * s each.
 */
package com.welrovel.tnmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.welrovel.helper.CSHelperLibInitProvider;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import server.TNMapServer;

/**
 * The start command's host part (README): the server stand-in on loopback, MainActivity in
 * Robolectric, a search, and a screenshot of the main screen in target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-land")
public class MainScreenshot {
    @Test
    public void run() throws Exception {
        System.out.println("server " + TNMapServer.shared().baseUrl());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The helper provider is started by hand here as well, before the activity is built.
        Robolectric.setupContentProvider(CSHelperLibInitProvider.class, "com.welrovel.tnmap.cshelperlibinitprovider");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) { // lookup sync
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.findViewById(R.id.action_search).performClick();
        for (int i = 0; i < 100; i++) { // search and images
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 800 by 600 pixels matches the bitmap, so drawing the
        // decor fills the whole image.
        decor.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 800, 600);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot target/main-screen.png");
    }
}
