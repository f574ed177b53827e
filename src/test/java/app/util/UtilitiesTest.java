/*
 * Checks three small helpers: the easing interpolators keep their end values and curve direction,
 * ArrayUtils.containsEqual matches by equals and matches null only to a null element, and
 * LocaleHelper.applyLanguage returns a context whose resources follow the pref_item_lang
 * preference.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import app.animation.Interpolators;
import app.ui.LocaleHelper;

import com.welrovel.tnmap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilitiesTest {
    @Test
    public void easingCurvesKeepTheirEndsAndShape() {
        assertEquals(0f, Interpolators.easeInInterpolator.getInterpolation(0f), 1e-3f);
        assertEquals(1f, Interpolators.easeOutInterpolator.getInterpolation(1f), 1e-3f);
        // Ease-in stays below the straight line early on, and ease-out stays above it.
        assertTrue(Interpolators.easeInInterpolator.getInterpolation(0.25f) < 0.25f);
        assertTrue(Interpolators.easeOutInterpolator.getInterpolation(0.25f) > 0.25f);
        // The ease-in-out curve passes through its midpoint, to within 0.01.
        assertEquals(0.5f, Interpolators.easeInOutInterpolator.getInterpolation(0.5f), 1e-2f);
    }

    @Test
    public void containsEqualMatchesNullsAndEqualValues() {
        assertTrue(ArrayUtils.containsEqual(new Object[] {"a", null}, null));
        // new String gives a separate object, so this passes only through equals, not identity.
        assertTrue(ArrayUtils.containsEqual(new Object[] {new String("b")}, "b"));
        assertFalse(ArrayUtils.containsEqual(new Object[] {"a"}, null));
    }

    @Test
    public void applyLanguageGivesAContextInTheChosenLanguage() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_item_lang", "zh_TW").commit();
        assertEquals("載入中…", LocaleHelper.applyLanguage(context).getString(R.string.loading_wait));
    }
}
