/*
 * Shared animation curves and linear-interpolation helpers. The static block builds each curve
 * once at class load, so every caller shares the same instances. lerpInRange clamps outside its
 * window and maps positions inside it through lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import interpolator.EaseInCurve;
import interpolator.EaseInOutCurve;
import interpolator.EaseOutCurve;

public abstract class Interpolators {
    public static final TimeInterpolator linearInterpolator;
    public static final TimeInterpolator easeInOutInterpolator;
    public static final TimeInterpolator easeInInterpolator;
    public static final TimeInterpolator easeOutInterpolator;
    public static final TimeInterpolator decelerateInterpolator;

    static {
        linearInterpolator = new LinearInterpolator();
        easeInOutInterpolator = new EaseInOutCurve();
        easeInInterpolator = new EaseInCurve();
        easeOutInterpolator = new EaseOutCurve();
        decelerateInterpolator = new DecelerateInterpolator();
    }

    public static float lerp(float from, float to, float fraction) {
        return from + fraction * (to - from);
    }

    public static float lerpInRange(float min, float max,
                           float start, float end, float position)
    {
        if (position <= start) {
            return min;
        }
        else if (position >= end) {
            return max;
        }

        // Example: min 0, max 100, start 10, end 20, position 15 gives fraction 0.5 and returns
        // 50. Equal start and end never get here because a check above returns first.
        return lerp(min, max, (position - start) / (end - start));
    }

    public static int lerpInt(int from, int to, float fraction) {
        // Only the delta is rounded, so 0 to 3 at 0.5 gives 0 + round(1.5) = 2.
        return from + Math.round(fraction * (to - from));
    }
}
