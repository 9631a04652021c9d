/*
 * Shows the stored name, email and installation UUID and lets the user edit the name and email.
 * onCreate fills static fields with the preference keys and the shared preferences, creates a UUID
 * if none is stored, then restores a saved fragment and installs a new one. The fragment and the
 * static change listener read those statics, so they depend on onCreate having run first. Each
 * edit goes through the listener, which writes the new value and sets it as the entry's summary.
 */
package be.evvono.deepunlock;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import java.util.UUID;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Static so the static listener and the nested fragment can use them; they are set in onCreate
     * before the fragment is attached.
     */
    private static String key_name;
    private static String key_email;
    private static String key_uuid;
    private static SharedPreferences sharedPreferences;

    private static Preference.OnPreferenceChangeListener preferenceChangeListener
            = new Preference.OnPreferenceChangeListener() {
        // A matching key is stored as a string with commit and its summary is refreshed; returning
        // true lets the preference also save the new value itself, and an unmatched key commits an
        // empty edit.
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            SharedPreferences.Editor e = sharedPreferences.edit();
            if (preference.getKey().equals(key_name)) {
                e.putString(preference.getKey(), newValue.toString());
                preference.setSummary(newValue.toString());
            } else if (preference.getKey().equals(key_email)) {
                e.putString(preference.getKey(), newValue.toString());
                preference.setSummary(newValue.toString());
            } else if (preference.getKey().equals(key_uuid)) {
                e.putString(preference.getKey(), newValue.toString());
                preference.setSummary(newValue.toString());
            }
            e.commit();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        key_name  = getString(R.string.key_name);
        key_email = getString(R.string.key_email);
        key_uuid  = getString(R.string.key_uuid);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String uuid = sharedPreferences.getString(key_uuid, null);
        // Same first-run UUID creation as the main screen, so a stored UUID exists even when
        // settings opens first.
        if (uuid == null) {
            // generate a unique ID for this installation
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString(key_uuid, uuid);
            e.commit();
        }

        // Called after the statics are set, since it restores a saved fragment, which reads them.
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new AppPreferenceFragment())
                .commit();
    }

    public static class AppPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.layout.activity_settings);
            // Summaries start from the stored values, or empty text when unset; only name and
            // email get the listener, so the UUID entry just displays its value.
            findPreference(key_name).setSummary(sharedPreferences.getString(key_name, ""));
            findPreference(key_email).setSummary(sharedPreferences.getString(key_email, ""));
            findPreference(key_uuid).setSummary(sharedPreferences.getString(key_uuid, ""));
            findPreference(key_name).setOnPreferenceChangeListener(preferenceChangeListener);
            findPreference(key_email).setOnPreferenceChangeListener(preferenceChangeListener);
        }
    }
}
