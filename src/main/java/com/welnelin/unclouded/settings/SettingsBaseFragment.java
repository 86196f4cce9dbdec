/*
 * Base preference screen that loads the settings XML and makes every list preference show its
 * currently selected entry as its summary. It listens to the app's shared preferences from
 * onCreate until onDestroy, and each change redraws all list summaries.
 */
package com.welnelin.unclouded.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

public abstract class SettingsBaseFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onDestroy() {
        App.getPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_unclouded);
        App.getPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        addListSummaries(getPreferenceScreen());

    }

    /**
     * Walks the preference tree depth first: a group, including the screen itself, recurses into
     * each child, and a ListPreference gets its selected entry text as summary. getEntry() is null
     * when the stored value matches no entry, which clears the summary.
     */
    private void addListSummaries(final Preference pref) {
        if (pref instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) pref;
            for (int i = 0; i < group.getPreferenceCount(); i ++) {
                addListSummaries(group.getPreference(i));
            }
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every key change rebuilds all summaries, not only the one for key, so the key is never
        // inspected.
        addListSummaries(getPreferenceScreen());
    }
}
