/*
 * Robolectric tests of the settings screen (PrefActivity), its language and push-topic choices,
 * the application's locale on a restart, and how TNMapFirebaseMessagingService rebroadcasts and
 * subscribes. Before each test freshRepository clears LookupRepository's static instance and
 * ItemCache.items through reflection, so no state from an earlier test survives, then builds a new
 * repository against TNMapServer. Topic assertions read FirebaseMessaging's private topics set,
 * which topics() empties first. Choices are written to the default SharedPreferences, and the code
 * under test is then called to react to them.
 */
package com.welrovel.tnmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;

import app.data.ApiConfig;
import app.data.ItemCache;
import app.data.LookupRepository;
import app.ui.LocaleHelper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import server.TNMapServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences, where the tests store pref_item_lang and pref_item_push before the
     * code under test reads them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private LookupRepository repository;

    @Before
    public void freshRepository() throws Exception {
        Field instance = LookupRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ItemCache.items = null;
        TNMapServer.shared(); // before ApiConfig reads its base address
        repository = LookupRepository.getInstance(app);
    }

    @Test
    public void choosingALanguageRelaunchesTheSettingsInIt() {
        app.getSharedPreferences("Login", 0).edit().putLong("lastLookupTableTime", 1234).commit();
        PrefActivity settings = Robolectric.setupActivity(PrefActivity.class);
        ListPreference lang = (ListPreference) settings.findPreference("pref_item_lang");
        // The empty value stands for the system language, as
        // languageIsLangOrLangCountryOrTheSystemDefault shows.
        assertEquals(Arrays.asList("", "en", "zh_TW"), Arrays.asList(lang.getEntryValues()));
        lang.setValue("zh_TW");

        // Setting the value finishes the screen and starts it again with a "restart" extra instead
        // of updating it in place.
        Intent relaunch = shadowOf(settings).getNextStartedActivity();
        assertTrue(relaunch.getBooleanExtra("restart", false));
        assertTrue(settings.isFinishing());
        assertEquals(0, app.getSharedPreferences("Login", 0).getLong("lastLookupTableTime", -1));
        // The relaunched screen is built from that same intent, so it comes up already in the
        // chosen language.
        PrefActivity relaunched = Robolectric.buildActivity(PrefActivity.class, relaunch).setup().get();
        assertEquals("語言", relaunched.findPreference("pref_item_lang").getTitle());
        assertEquals("繁體中文", relaunched.findPreference("pref_item_lang").getSummary());
        // The repository's localized text changes too: the first org filter entry carries the
        // default push name, now in Chinese.
        assertEquals("一般消息", repository.getOrgFilter(0, R.string.push_default_name).get(0).toString());
        // The next start of the process: the application and the hl parameter.
        TNMapApplication restarted = new TNMapApplication();
        // attachBaseContext applies the stored language to a new application object, as happens
        // when the process starts again.
        restarted.attachBaseContext(app.getBaseContext());
        assertEquals("語言", restarted.getString(R.string.pref_title_lang));
        // The stored value zh_TW is sent in the hl query parameter in its tag form, zh-TW.
        assertTrue(new ApiConfig(restarted) {}.newRequest().toString().contains("hl=zh-TW"));
    }

    @Test
    public void topicsComeFromTheDistrictsAndAChangeResubscribes() throws Exception {
        // Starts a lookup table load, then polls up to 500 times at 10 ms (about 5 s), idling the
        // main looper so callbacks posted by the load can run, until lastLookupTableTime is set.
        repository.update(null, true);
        for (int i = 0; i < 500 && app.getSharedPreferences("Login", 0).getLong("lastLookupTableTime", 0) == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Set<String> topics = topics();
        PrefActivity settings = Robolectric.setupActivity(PrefActivity.class);
        MultiSelectListPreference push = (MultiSelectListPreference) settings.findPreference("pref_item_push");
        // The default name comes first, followed by the district names from the loaded lookup
        // table.
        assertEquals(Arrays.asList("General news", "West Central", "East", "North", "Anping"), Arrays.asList(push.getEntries()));
        assertEquals("General news", push.getSummary());

        // Choosing a district resubscribes at once: the set becomes "all" plus "east", and the
        // summary shows the district's name.
        push.setValues(set("east"));
        assertEquals(set("all", "east"), topics);
        assertEquals("East", push.getSummary());
    }

    @Test
    public void notificationIsRebroadcastAsTnmapMessage() {
        Bundle data = new Bundle();
        data.putString("from", "/topics/general");
        data.putString("id", "7");
        // note copies data and adds the notification keys, so the two messages differ only in
        // having a title and body.
        Bundle note = new Bundle(data);
        note.putString("notification.title", "Closed");
        note.putString("notification.body", "The fort is closed today");
        TNMapFirebaseMessagingService service = Robolectric.setupService(TNMapFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(data)); // data only: not rebroadcast
        service.onMessageReceived(new RemoteMessage(note));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast shows that the data-only message produced none.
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
        // Each call sets the subscriptions to the current choice, so "general" is dropped once d1
        // and d2 are chosen.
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
        // The live set is returned, not a copy, so subscriptions made later by the code under test
        // show up in it.
        Set<String> topics = (Set<String>) field.get(FirebaseMessaging.getInstance());
        topics.clear();
        return topics;
    }

    private static Set<String> set(String... items) {
        // A HashSet, so that comparisons ignore order.
        return new HashSet<>(Arrays.asList(items));
    }
}
