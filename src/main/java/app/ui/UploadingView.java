/*
 * Uploading variant of the loading panel. It inflates the uploading layout, and its constructor
 * swaps in upload-specific wait, not-connected and failure messages, which handleState then
 * displays.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovel.tnmap.R;

public class UploadingView extends LoadingViewBase {

    public UploadingView(Context context) {
        super(context);

        waitMessageRes = R.string.uploading_wait;
        notConnectedMessageRes = R.string.uploading_notconnected;
        failMessageRes = R.string.uploading_fail;
    }

    @Override
    protected View createStateView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(inflater, R.layout.uploading);
    }
}
