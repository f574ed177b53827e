package interpolator;

import android.view.animation.PathInterpolator;

/**
 * The ease-in cubic Bezier curve (control points 0.42, 0, 1, 1): starts slowly and ends at full
 * speed.
 */
public class EaseInCurve extends PathInterpolator {
    public EaseInCurve() {
        super(0.42f, 0f, 1f, 1f);
    }
}
