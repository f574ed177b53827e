/*
 * Status panel for a state flipper, showing a waiting image, a message and retry and cancel
 * buttons. A subclass builds its view through inflateLayout, which finds the views and wires the
 * buttons. handleState then maps a state to the image, the message and which buttons are visible.
 * Retry dispatches state 2, which starts the loading animation, and cancel dispatches state 0.
 * Subclasses may swap the three message string ids before their views are used.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovel.helper.ui.StateFlipperHost;
import com.welrovel.tnmap.R;

public abstract class LoadingViewBase extends StateFlipperHost {
    private Button retryButton;
    private Button cancelButton;
    private ImageView waitingImage;
    private TextView messageView;

    /**
     * String ids for the three messages; UploadingView replaces all three in its constructor.
     */
    int waitMessageRes = R.string.loading_wait;
    int notConnectedMessageRes = R.string.loading_notconnected;
    int failMessageRes = R.string.loading_fail;

    public LoadingViewBase(Context context) {
        super(context);
    }

    private void onRetryClick(View view){
        dispatchState(2);
    }

    /**
     * State 0 has no case in handleState, so the views stay as they are.
     */
    private void onCancelClick(View view) {
        dispatchState(0);
    }

    @Override
    protected void handleState(int state) {
        // States other than 2, 3 and 4 fall through every case and leave the views untouched.
        switch (state) {
        case 4: // not connected
            waitingImage.setImageResource(2131230953);
            messageView.setText(notConnectedMessageRes);
            // When not connected, retry is shown so the user can try again; cancel appears only if
            // the layout has it.
            retryButton.setVisibility(View.VISIBLE);
            if (cancelButton != null)
                cancelButton.setVisibility(View.VISIBLE);
            return;
        case 3: // loading failed
            waitingImage.setImageResource(2131230954);
            messageView.setText(failMessageRes);
            // After a failure, retry stays hidden and only cancel can be shown.
            retryButton.setVisibility(View.INVISIBLE);
            if (cancelButton != null)
                cancelButton.setVisibility(View.VISIBLE);
            return;
        case 2: // loading
            waitingImage.setVisibility(View.VISIBLE);
            waitingImage.setImageResource(R.drawable.loading_run);
            // The cast needs loading_run to load as an AnimationDrawable, otherwise it throws
            // ClassCastException. start is called on the drawable that setImageResource just
            // installed.
            AnimationDrawable runningAnimation = (AnimationDrawable) waitingImage.getDrawable();
            runningAnimation.start();
            messageView.setText(waitMessageRes);
            // While loading, both buttons are hidden; INVISIBLE keeps their space, so the layout
            // does not shift.
            retryButton.setVisibility(View.INVISIBLE);
            if (cancelButton != null)
                cancelButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Must run before any state change, since handleState uses retry, waiting and loading_msg
     * without null checks. Only cancel may be missing from the layout.
     */
    protected View inflateLayout(LayoutInflater inflater, int layout) {
        // Inflated with no parent, so layout params on the XML root are not applied here.
        View view = inflater.inflate(layout, null, false);
        retryButton = view.findViewById(R.id.retry);
        cancelButton = view.findViewById(R.id.cancel);
        waitingImage = view.findViewById(R.id.waiting);
        messageView = view.findViewById(R.id.loading_msg);
        retryButton.setOnClickListener(this::onRetryClick);
        if (cancelButton != null)
            cancelButton.setOnClickListener(this::onCancelClick);
        return view;
    }
}
