/*
 * Settings screen built from a preference XML, whose push multi-select is filled at creation with
 * a default entry followed by the organisation entries from the lookup repository. List and
 * multi-select summaries are kept in step with their current values, and the multi-select falls
 * back to the default entry when nothing or the default is chosen. While the screen is resumed it
 * listens for preference changes. A language change logs the choice, opens a fresh copy of this
 * screen marked "restart", resets the lookup-table time and refreshes the repository context. A
 * push change updates topic subscriptions, and pressing back on a restarted copy relaunches the
 * main activity and ends the process.
 */
package com.welrovel.tnmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import app.data.DistrictItem;
import app.data.LabeledItem;
import app.data.LookupRepository;
import app.ui.LocaleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PrefActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Sets a preference's summary from its current choice: a list shows its selected entry label,
     * and a multi-select shows the comma-joined labels of its chosen values. Keys of any other
     * preference kind are left untouched.
     */
    void updateSummary(String key) {
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference list = (ListPreference)pref;
            pref.setSummary(list.getEntry());
        } else if (pref instanceof MultiSelectListPreference) {
            MultiSelectListPreference multiList = (MultiSelectListPreference)pref;
            Set<String> values = multiList.getValues();
            String summary;
            // An empty or null set, or any set holding the default id, is rewritten to hold only
            // the default id, so the stored choice changes and not only the summary; e.g.
            // {default, "12"} becomes {default} with the default name shown.
            if (values == null || values.size() == 0 || values.contains(getString(R.string.push_default_id))) {
                summary = getString(R.string.push_default_name);
                values = new HashSet<String>();
                values.add(getString(R.string.push_default_id));
                multiList.setValues(values);
            } else {
                CharSequence[] vals = multiList.getEntries();
                summary = "";
                for (String val : values) {
                    // A value's label is the entry at the same index as that value in entryValues,
                    // which onCreate fills in matching order.
                    int i = multiList.findIndexOfValue(val);
                    if (!summary.isEmpty()) summary += ", ";
                    summary += vals[i];
                }
            }
            multiList.setSummary(summary);
        }
    }

    static Locale locale = Locale.getDefault();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so resources resolve in the language LocaleHelper picks before
        // any preference or string is loaded.
        super.attachBaseContext(LocaleHelper.applyLanguage(newBase));
    }


    @Override public void onBackPressed() {
        super.onBackPressed();
        // The "restart" extra is set only by the language branch of onSharedPreferenceChanged; the
        // main activity then starts on a cleared stack and the process exits, so every screen
        // reloads under the new language.
        if (getIntent().getBooleanExtra("restart", false)) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            Runtime.getRuntime().exit(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref);

        // Values and labels are built as parallel lists so index i pairs a key with its label;
        // index 0 is the default push entry, then each org filter item in repository order.
        MultiSelectListPreference push_pref = (MultiSelectListPreference)findPreference("pref_item_push");
        List<DistrictItem> list = LookupRepository.getInstance(this).getOrgFilter(0, 0);
        List<CharSequence> vals = new ArrayList<>();
        List<CharSequence> names = new ArrayList<>();
        vals.add(getString(R.string.push_default_id));
        names.add(getString(R.string.push_default_name));
        for (LabeledItem item : list) {
            vals.add(item.key);
            names.add(item.label);
        }
        CharSequence[] entryValues = vals.toArray(new CharSequence[vals.size()]);
        CharSequence[] entries = names.toArray(new CharSequence[names.size()]);
        push_pref.setEntryValues(entryValues);
        push_pref.setEntries(entries);
        // Runs after the entries are set because the summary labels are looked up in them.
        updateSummary("pref_item_push");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so preference changes are handled only while
        // this screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the language summary is refreshed here; the push summary is set in onCreate and
        // after each change.
        updateSummary("pref_item_lang");
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // The new copy of this screen gets its language through attachBaseContext, and finish()
        // below removes the old copy from the stack.
        if (key.equals("pref_item_lang")) {
            String lang = sharedPreferences.getString(key, "");
            Analytics.logLanguageChange(getBaseContext(), lang);
            Intent intent = new Intent(getApplicationContext(),
                    this.getClass());
            intent.setAction(Intent.ACTION_CONFIGURATION_CHANGED);
            intent.putExtra("restart", true);
            startActivity(intent);
            SharedPreferences sharedPref = getSharedPreferences("Login", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("lastLookupTableTime", 0);               // force re-reading of lookup tables
            editor.commit();
            LookupRepository.refreshContext(this);
            finish();
        } else if (key.equals("pref_item_push")) {
            TNMapFirebaseMessagingService.updateTopicSubscriptions(this);
        }
        // Runs for every changed key, including keys that are neither list kind, which
        // updateSummary leaves alone.
        updateSummary(key);
    }
}
