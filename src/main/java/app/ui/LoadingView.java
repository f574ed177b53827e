/*
 * Loading panel that inflates the loading layout through the shared helper in LoadingViewBase. It
 * keeps the base class's default wait, not-connected and failure messages.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrovel.tnmap.R;

public class LoadingView extends LoadingViewBase {

    public LoadingView(Context context) {
        super(context);
    }

    @Override
    protected View createStateView(LayoutInflater inflater, ViewGroup container) {
        return inflateLayout(inflater, R.layout.loading);
    }
}
