/*
 * Logs app events to Firebase Analytics. Each method builds a Bundle of string parameters and
 * sends it through FirebaseAnalytics.getInstance for the caller's context. Item actions and item
 * views take their parameter values from the string field of the two nested enums. Search events
 * log a Bundle the caller has already filled.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class Analytics
{
    /**
     * Shares go out as Firebase's standard SHARE event with content type poi. Every other action
     * goes out as the custom tnmap_item_action event, with the enum's actionName under the key
     * action. Example: BOOKMARK logs tnmap_item_action with action=bookmark and item_id=listingId.
     */
    public static void logItemAction(Context context,
                                     String listingId,
                                     ItemAction action)
    {
        Bundle param = new Bundle();

        param.putString(FirebaseAnalytics.Param.ITEM_ID, listingId);
        if (action == ItemAction.SHARE)
        {
            param.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "poi");
            FirebaseAnalytics.getInstance(context)
                    .logEvent(FirebaseAnalytics.Event.SHARE, param);
        }
        else
        {
            param.putString("action", action.actionName);
            FirebaseAnalytics.getInstance(context)
                    .logEvent("tnmap_item_action", param);
        }

    }

    /**
     * The actionName strings are the values that get logged. Renaming a constant changes nothing
     * in the events, but changing its string changes the logged value.
     */
    public enum ItemAction
    {
        WEB("web"),
        NAVI("navi"),
        DIAL("dial"),
        AR("ar"),
        SHARE("share"),
        FEEDBACK("feedback"),
        BOOKMARK("bookmark"),
        UNBOOKMARK("unbookmark");

        public final String actionName;

        private ItemAction(String name)
        {
            this.actionName = name;
        }
    }

    public static void logViewItem(Context context,
                                   ItemCategory category,
                                   String listingId,
                                   String listingName)
    {
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,
                category.category);
        param.putString(FirebaseAnalytics.Param.ITEM_ID, listingId);
        param.putString(FirebaseAnalytics.Param.ITEM_NAME, listingName);
        FirebaseAnalytics.getInstance(context)
                .logEvent(FirebaseAnalytics.Event.VIEW_ITEM, param);
    }

    public enum ItemCategory
    {
        POI("poi"),
        LINK("link"),
        AR("ar");

        public final String category;

        private ItemCategory(String cat)
        {
            this.category = cat;
        }
    }

    public static void logSearch(Context context, Bundle params)
    {
        FirebaseAnalytics.getInstance(context)
            .logEvent("tnmap_search", params);
    }

    public static void logLanguageChange(Context context, String lang)
    {
        Bundle param = new Bundle();
        param.putString("lang", lang);
        FirebaseAnalytics.getInstance(context).logEvent("tnmap_change_lang", param);
    }
}
