package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.ui.LocaleHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void notificationIsRebroadcastAsTnmapMessage() {
        Bundle data = new Bundle();
        data.putString("from", "/topics/general");
        data.putString("id", "7");
        Bundle note = new Bundle(data);
        note.putString("notification.title", "Closed");
        note.putString("notification.body", "The fort is closed today");
        TNMapFirebaseMessagingService service = Robolectric.setupService(TNMapFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data)); // data only: not rebroadcast
        service.onMessageReceived(new RemoteMessage(note));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("TNMAP_MESSAGE", sent.get(0).getAction());
        Bundle msg = sent.get(0).getBundleExtra("msg");
        assertEquals("Closed", msg.getString("msgTitle"));
        assertEquals("The fort is closed today", msg.getString("msgBody"));
    }

    @Test
    public void subscriptionsFollowTheChosenTopics() throws Exception {
        Set<String> topics = topics();
        // First run: the default topic and "all".
        TNMapFirebaseMessagingService.updateTopicSubscriptions(app);
        assertEquals(set("all", "general"), topics);
        // The default is dropped; "all" stays.
        prefs.edit().putStringSet("pref_item_push", set("d1", "d2")).commit();
        TNMapFirebaseMessagingService.updateTopicSubscriptions(app);
        assertEquals(set("all", "d1", "d2"), topics);
        // A choice holding the default is the default alone.
        prefs.edit().putStringSet("pref_item_push", set("d1", "general")).commit();
        TNMapFirebaseMessagingService.updateTopicSubscriptions(app);
        assertEquals(set("all", "general"), topics);
    }

    @Test
    public void languageIsLangOrLangCountryOrTheSystemDefault() {
        Locale system = Locale.getDefault();
        assertEquals(new Locale("en"), localeFor("en"));
        assertEquals(new Locale("zh", "TW"), localeFor("zh_TW"));
        assertEquals(system, localeFor(""));
    }

    private Locale localeFor(String lang) {
        prefs.edit().putString("pref_item_lang", lang).commit();
        Locale locale = LocaleHelper.applyLanguage(app).getResources().getConfiguration().getLocales().get(0);
        assertEquals(locale, Locale.getDefault());
        return locale;
    }

    /** The stand-in's subscribed topics, emptied (it is one per process). */
    @SuppressWarnings("unchecked")
    private static Set<String> topics() throws Exception {
        Field field = FirebaseMessaging.class.getDeclaredField("topics");
        field.setAccessible(true);
        Set<String> topics = (Set<String>) field.get(FirebaseMessaging.getInstance());
        topics.clear();
        return topics;
    }

    private static Set<String> set(String... items) {
        return new HashSet<>(Arrays.asList(items));
    }
}
