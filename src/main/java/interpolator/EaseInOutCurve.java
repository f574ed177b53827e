package interpolator;

import android.view.animation.PathInterpolator;

/**
 * The ease-in-out cubic Bezier curve (control points 0.42, 0, 0.58, 1): starts and ends slowly.
 */
public class EaseInOutCurve extends PathInterpolator {
    public EaseInOutCurve() {
        super(0.42f, 0f, 0.58f, 1f);
    }
}
