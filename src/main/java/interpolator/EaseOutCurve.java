package interpolator;

import android.view.animation.PathInterpolator;

/**
 * The ease-out cubic Bezier curve (control points 0, 0, 0.58, 1): starts at full speed and slows
 * into the end.
 */
public class EaseOutCurve extends PathInterpolator {
    public EaseOutCurve() {
        super(0f, 0f, 0.58f, 1f);
    }
}
