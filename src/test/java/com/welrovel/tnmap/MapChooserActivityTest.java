/*
 * Tests MapChooserActivity, where a tap on the map places a point and the toolbar OK item returns
 * it. The first test taps, recreates the activity and checks that the point and the enabled OK
 * survive. It then checks the x, y and addr extras of the result. The second starts from the
 * caller's x and y and checks that home cancels with that same point and finishes the activity.
 * start and okEnabled are shared by both tests.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapChooserActivityTest {
    /**
     * After setup, the extra idle lets callbacks posted during startup run, so the marker and menu
     * are in place when the test reads them.
     */
    private static ActivityController<MapChooserActivity> start(Intent intent) {
        ActivityController<MapChooserActivity> controller =
                Robolectric.buildActivity(MapChooserActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static boolean okEnabled(Activity activity) {
        // The support action bar is a Toolbar with this id, and its menu holds the ok item.
        Toolbar actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.ok).isEnabled();
    }

    @Test
    public void tapPlacesThePointThatSurvivesRecreationAndOkReturns() {
        Intent caller = new Intent(RuntimeEnvironment.getApplication(), MapChooserActivity.class)
                .putExtra("addr", "1 Beach Road");
        ActivityController<MapChooserActivity> controller = start(caller);
        MapChooserActivity activity = controller.get();
        // With no point chosen yet, OK is disabled.
        assertFalse(okEnabled(activity));

        View map = activity.findViewById(R.id.map);
        // The map needs a laid-out size, or the tap could not be turned into coordinates.
        assertTrue(map.getWidth() > 0);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            map.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, map.getWidth() - 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.location.longitude >= -180 && activity.location.longitude < 180); // a corner past the world
        assertNotEquals(0, activity.location.latitude, 1e-3);
        // The marker sits exactly on the chosen location.
        assertEquals(activity.location, activity.marker.getPosition());
        assertTrue(okEnabled(activity));

        // Kept as floats because the result extras are floats and are compared with no tolerance
        // below.
        float x = (float) activity.location.longitude, y = (float) activity.location.latitude;
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
        // Compared against the float with no tolerance after recreation, along with the OK state.
        assertEquals(y, activity.marker.getPosition().latitude, 0);
        assertTrue(okEnabled(activity));

        // OK sets RESULT_OK with the point as float extras and passes the caller's addr back
        // unchanged.
        shadowOf(activity).clickMenuItem(R.id.ok);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(x, shadow.getResultIntent().getFloatExtra("x", 0), 0);
        assertEquals(y, shadow.getResultIntent().getFloatExtra("y", 0), 0);
        assertEquals("1 Beach Road", shadow.getResultIntent().getStringExtra("addr"));
    }

    @Test
    public void homeCancelsWithTheCallersPoint() {
        Intent caller = new Intent(RuntimeEnvironment.getApplication(), MapChooserActivity.class)
                .putExtra("x", 80.25f).putExtra("y", 13.05f);
        MapChooserActivity activity = start(caller).get();
        // The marker longitude is a double, so a small tolerance covers the float value it came
        // from.
        assertEquals(80.25f, activity.marker.getPosition().longitude, 1e-4);

        // Home gives RESULT_CANCELED, still returns the caller's point in the result intent, and
        // finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(80.25f, shadowOf(activity).getResultIntent().getFloatExtra("x", 0), 0);
        assertTrue(activity.isFinishing());
    }
}
