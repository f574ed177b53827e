/*
 * Tests LoadingView and UploadingView, which wrap a content view in a ViewFlipper whose other
 * child shows a waiting or failure panel. The first test walks through waiting, a failed load, a
 * retry click and completion, idling the main looper after each step so the posted UI updates are
 * applied. The second test checks that state reports are held while paused and delivered on
 * resume, and that cancel reports state 0 and changes the displayed child.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrovel.tnmap.R;

import java.io.IOException;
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
public class LoadingViewTest {
    /**
     * UI changes are posted to the main looper, so each step idles it before checking views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void waitFailRetryAndDone() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        TextView content = new TextView(activity);
        root.addView(content);
        activity.setContentView(root);
        LoadingView view = new LoadingView(activity);
        // wrapContent puts the flipper where content was in root, as the assertSame below checks.
        ViewFlipper flipper = (ViewFlipper) view.wrapContent(content);
        int[] runs = {0};
        // The task counts its runs and returns 2, which is the state the listener records first in
        // the second test.
        view.setTask(state -> {
            runs[0]++;
            return 2;
        });

        view.start(true);
        idle();
        assertSame(root, flipper.getParent());
        // Child 0 is the loading panel, with an animated waiting image and a message.
        assertEquals(0, flipper.getDisplayedChild());
        ImageView waiting = flipper.findViewById(R.id.waiting);
        assertTrue(((AnimationDrawable) waiting.getDrawable()).isRunning());
        TextView message = flipper.findViewById(R.id.loading_msg);
        assertEquals(activity.getString(R.string.loading_wait), message.getText().toString());
        View retry = flipper.findViewById(R.id.retry);
        assertEquals(View.INVISIBLE, retry.getVisibility());

        // A failure with an IOException shows the not-connected message and makes retry visible.
        view.markFailed(-1, new IOException());
        idle();
        assertEquals(activity.getString(R.string.loading_notconnected), message.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        idle();
        // Two runs: one from start and one from the retry click, which also hides retry again.
        assertEquals(2, runs[0]);
        assertEquals(View.INVISIBLE, retry.getVisibility());

        view.markComplete();
        idle();
        // markComplete flips to the wrapped content.
        assertSame(content, flipper.getCurrentView());
    }

    @Test
    public void pauseHoldsReportsAndCancelReturnsToIdle() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(new TextView(activity));
        UploadingView view = new UploadingView(activity);
        view.wrapContent(activity.findViewById(android.R.id.content));
        ViewFlipper flipper = (ViewFlipper) view.getFlipper();
        List<Integer> states = new ArrayList<>();
        view.setTask(state -> 2);
        view.setStateListener((state, newState, code, e) -> states.add(newState));

        view.start(true);
        view.pause();
        // While paused, the failure report is held, so the list still has only the start state.
        view.markFailed(1, null);
        assertEquals(Arrays.asList(2), states);
        view.resume();
        // resume delivers the held state 4 at once, before any idling.
        assertEquals(Arrays.asList(2, 4), states);
        // The message text is posted, so it changes only after idling.
        idle();
        assertEquals(activity.getString(R.string.uploading_notconnected),
                ((TextView) flipper.findViewById(R.id.loading_msg)).getText().toString());

        flipper.findViewById(R.id.cancel).performClick();
        // Cancel reports state 0 without idling and leaves child 1 displayed.
        assertEquals(Arrays.asList(2, 4, 0), states);
        assertEquals(1, flipper.getDisplayedChild());
    }
}
