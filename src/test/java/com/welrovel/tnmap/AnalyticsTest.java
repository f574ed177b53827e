/*
 * Checks that each Analytics helper sends its event with the expected name and parameters. Under
 * Robolectric the analytics library writes every event to the log under the FirebaseAnalytics tag,
 * and the test reads those lines back. The five calls are compared as one list, so both the
 * wording of each event and the order of the calls matter.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {
    @Test
    public void eachEventReachesAnalyticsWithItsParameters() {
        Context context = RuntimeEnvironment.getApplication();
        // The same item gives two different events. SHARE becomes the share event with
        // content_type poi, and BOOKMARK becomes tnmap_item_action carrying the action name.
        Analytics.logItemAction(context, "42", Analytics.ItemAction.SHARE);
        Analytics.logItemAction(context, "42", Analytics.ItemAction.BOOKMARK);
        Analytics.logViewItem(context, Analytics.ItemCategory.POI, "42", "Fort");
        Analytics.logLanguageChange(context, "ta");
        Bundle search = new Bundle();
        search.putString("keyword", "fort");
        Analytics.logSearch(context, search);

        List<String> events = new ArrayList<>();
        // Only the message text is kept, so the expected strings must match the event name and its
        // parameter braces character for character.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            events.add(item.msg);
        assertEquals(Arrays.asList(
                "share {content_type=poi, item_id=42}",
                "tnmap_item_action {action=bookmark, item_id=42}",
                "view_item {item_category=poi, item_id=42, item_name=Fort}",
                "tnmap_change_lang {lang=ta}",
                "tnmap_search {keyword=fort}"), events);
    }
}
