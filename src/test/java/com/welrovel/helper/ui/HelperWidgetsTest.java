/*
 * Tests the helper library's Spinner and FlickableLayout under Robolectric. The Spinner, given a
 * hintText attribute, shows a hint row at position 0 ahead of the adapter items. FlickableLayout
 * tests send touches through dispatchTouchEvent and finish each scroll by calling computeScroll in
 * settle, then check the current child and a scroll offset of 400 px per child. One layout test
 * starts the library through its provider first; the other creates the layout while the library's
 * stored context is cleared, restoring it afterwards.
 */
package com.welrovel.helper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrovel.helper.CSHelperLibInitProvider;
import com.welrovel.tnmap.R;

import helperlib.LibInitializer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelperWidgetsTest {
    @Test
    public void spinnerHintRowAndSelection() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Spinner spinner = new Spinner(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.hintText, "Pick one").build());
        activity.setContentView(spinner);
        spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item,
                new String[] {"a", "b", "c"}));
        List<Object> picked = new ArrayList<>();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                picked.add(parent.getItemAtPosition(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                picked.add(null);
            }
        });

        // Three adapter items plus the hint row make four.
        assertEquals(4, spinner.getCount());
        assertEquals("Pick one",
                ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString());
        // The hint row has no item of its own.
        assertNull(spinner.getItemAtPosition(0));
        spinner.setSelection(2);
        spinner.setSelection(0);
        // Position 2 gives "b" because the hint row shifts the items by one, and selecting the
        // hint row reports null.
        assertEquals(Arrays.asList("b", null), picked);
    }

    /**
     * Steps SystemClock 16 ms at a time for 60 frames, calling computeScroll each time so any
     * running scroll animation reaches its end.
     */
    private static void settle(FlickableLayout layout) {
        for (int i = 0; i < 60; i++) {
            SystemClock.sleep(16);
            layout.computeScroll();
        }
    }

    @Test
    public void flickableLayoutMovesBetweenChildren() {
        // Robolectric does not start the manifest's providers: started here as the app start does.
        Robolectric.setupContentProvider(CSHelperLibInitProvider.class,
                "com.welrovel.tnmap.cshelperlibinitprovider");
        // Confirms the provider ran, since the layout below depends on the initialised library.
        assertTrue(LibInitializer.isInitialized());
        Activity activity = Robolectric.setupActivity(Activity.class);
        FlickableLayout layout = new FlickableLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wrapAround, "true").build());
        for (int i = 0; i < 3; i++)
            layout.addView(new TextView(activity));
        activity.setContentView(layout);
        // A width of 400 makes each child one 400 px page, so child n sits at scroll offset n ×
        // 400.
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 300);
        List<Integer> changes = new ArrayList<>();
        layout.setOnViewChangedListener((l, newView, oldView) -> changes.add(newView));

        // a flick to the left moves on to the next child
        long t = SystemClock.uptimeMillis();
        // The finger moves 250 px left in 60 ms, fast enough to count as a flick.
        float[] xs = {300, 250, 150, 50};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[i], 100, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 100, 0));
        settle(layout);
        assertEquals(1, layout.getCurrView());
        // Child 1 sits at 1 × 400.
        assertEquals(400, layout.getScrollX());

        // wrapAround from the attributes: two steps back from 1 come round to the last child.
        layout.scrollToPosition(-1);
        settle(layout);
        assertEquals(Integer.valueOf(2), changes.get(changes.size() - 1));
        // Child 2 sits at 2 × 400 = 800.
        assertEquals(800, layout.getScrollX());

        // a slow drag right from the first child by most of a page comes round to the last
        layout.scrollToPosition(0);
        settle(layout);
        // A 300 px drag right from child 0 goes over most of a page and, with wrapAround, lands on
        // the last child.
        drag(layout, new float[] {50, 70, 200, 350}, MotionEvent.ACTION_UP);
        assertEquals(2, layout.getCurrView());
        assertEquals(800, layout.getScrollX());
    }

    /**
     * Events 300 ms apart keep the velocity low, so the outcome depends on distance, not speed;
     * last chooses how the gesture ends, such as ACTION_UP or ACTION_CANCEL.
     */
    private static void drag(FlickableLayout layout, float[] xs, int last) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 300, action, xs[i], 100, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + xs.length * 300, last, xs[xs.length - 1], 100, 0));
        settle(layout);
    }

    @Test
    public void flickableLayoutBeforeLibraryInitLaysOutAllChildrenAndSnapsOnCancel() throws Exception {
        // The static appContext is read by reflection, cleared, and restored in the finally block,
        // so later tests see the library initialised again.
        Field context = LibInitializer.class.getDeclaredField("appContext");
        context.setAccessible(true);
        Object was = context.get(null);
        context.set(null, null); // inflated before the helper library is initialised
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Null attributes mean no wrapAround.
        FlickableLayout layout = new FlickableLayout(activity, null);
        try {
            activity.setContentView(layout);
        } finally {
            context.set(null, was);
        }
        for (int i = 0; i < 4; i++)
            layout.addView(new TextView(activity));
        layout.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 400, 300);
        // Child 2 sits at 2 × 400 = 800.
        layout.scrollToPosition(2);
        settle(layout);
        assertEquals(800, layout.getScrollX());

        // a drag that is cancelled goes back to its child
        drag(layout, new float[] {300, 280, 200}, MotionEvent.ACTION_CANCEL);
        assertEquals(800, layout.getScrollX());

        // a resize lays out every child again, the ones before currView - 1 too
        layout.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 500, 300);
        // After the resize, child 0 takes the new width of 500 as well.
        assertEquals(500, layout.getChildAt(0).getWidth());
    }
}
