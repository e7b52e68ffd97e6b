/*
 * Builds the app's settings screen from the prefs XML resource and keeps each entry's summary line
 * showing its current value. For each list entry it looks up the stored value from
 * MainActivity.prefs in a values array and shows the label at the same index of the matching
 * options array. A change listener repeats that lookup for the newly chosen value. The log
 * directory entry works with DirectoryPicker through that class's static selectedDirectory field:
 * the field is seeded before the picker starts, and onActivityResult reads it back and saves it to
 * the preferences.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Label and value arrays come in pairs loaded from resources, and the label at index i is
     * shown for the value at the same index i. So each pair must keep the same order, and each
     * values array must be at least as long as its labels array, which bounds the loops.
     */
    private String[] coords;
    private String[] coordsValues;
    private String[] upfrs;
    private String[] upfrValues;
    private String[] speedUnityOpts;
    private String[] speedUnityValues;
    private String[] distanceUnityOpts;
    private String[] distanceUnityValues;
    private String[] altitudeUnityOpts;
    private String[] altitudeUnityValues;

    /**
     * Holds the activity itself so the anonymous click listener can pass it as the Intent context,
     * where a plain this would be the listener object.
     */
    private Activity myactivity;

    private ListPreference coordinateFormat;
    private ListPreference updateCheckFrequency;
    private ListPreference speedUnity;
    private ListPreference distanceUnity;
    private ListPreference altitudeUnity;
    private EditTextPreference owmAPIKey;
    private EditTextPreference arLogin;
    private EditTextPreference arPassword;

    private Preference logDirPicker;
    private Preference backupDirPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        myactivity = this;
        super.onCreate(savedInstanceState);

        coords = getResources().getStringArray(R.array.coordinateFormatOptions);
        coordsValues = getResources().getStringArray(R.array.coordinateFormatValues);
        upfrs = getResources().getStringArray(R.array.updateFrequencyOptions);
        upfrValues = getResources().getStringArray(R.array.updateFrequencyValues);
        speedUnityOpts = getResources().getStringArray(R.array.speedUnityOptions);
        speedUnityValues = getResources().getStringArray(R.array.speedUnityValues);
        distanceUnityOpts = getResources().getStringArray(R.array.distanceUnityOptions);
        distanceUnityValues = getResources().getStringArray(R.array.distanceUnityValues);
        altitudeUnityOpts = getResources().getStringArray(R.array.altitudeUnityOptions);
        altitudeUnityValues = getResources().getStringArray(R.array.altitudeUnityValues);

        // Must run before any findPreference call below, which would otherwise find none of these
        // entries.
        addPreferencesFromResource(R.xml.prefs);

        // Shows the label whose value matches the stored format, with DEG-MIN_DECIMAL used when
        // nothing is stored. If no value matches, the summary keeps whatever the XML gave it. For
        // example, a stored value equal to coordsValues[2] makes the summary coords[2].
        coordinateFormat = (ListPreference) findPreference("coordinateFormat");
        for (int i = 0; i < coords.length; i++) {
            if (coordsValues[i].compareTo(MainActivity.prefs.getString("coordinateFormat",
                "DEG-MIN_DECIMAL")) == 0) {
                coordinateFormat.setSummary(coords[i]);
            }
        }
        // Called before the new value is saved, so the summary is taken from newValue rather than
        // from the preferences. Returning true lets the value be stored.
        coordinateFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                for (i = 0; i < coords.length; i++) {
                    if (coordsValues[i].compareTo(newValue.toString()) == 0) {
                        preference.setSummary(coords[i]);
                    }
                }
                return true;
            }
        });

        // Same label lookup as for the coordinate format, with KT as the default stored value.
        speedUnity = (ListPreference) findPreference("speedUnity");
        for (int i = 0; i < speedUnityOpts.length; i++) {
            if (speedUnityValues[i].compareTo(MainActivity.prefs.getString("speedUnity", "KT")) == 0) {
                speedUnity.setSummary(speedUnityOpts[i]);
            }
        }

        speedUnity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                for (i = 0; i < speedUnityOpts.length; i++) {
                    if (speedUnityValues[i].compareTo(newValue.toString()) == 0) {
                        preference.setSummary(speedUnityOpts[i]);
                    }
                }
                return true;
            }
        });

        // Same label lookup, with NM as the default stored value.
        distanceUnity = (ListPreference) findPreference("distanceUnity");
        for (int i = 0; i < distanceUnityOpts.length; i++) {
            if (distanceUnityValues[i].compareTo(MainActivity.prefs.getString("distanceUnity", "NM")) == 0) {
                distanceUnity.setSummary(distanceUnityOpts[i]);
            }
        }
        distanceUnity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                for (i = 0; i < distanceUnityOpts.length; i++) {
                    if (distanceUnityValues[i].compareTo(newValue.toString()) == 0) {
                        preference.setSummary(distanceUnityOpts[i]);
                    }
                }
                return true;
            }
        });

        // Same label lookup, with FT as the default stored value.
        altitudeUnity = (ListPreference) findPreference("altitudeUnity");
        for (int i = 0; i < altitudeUnityOpts.length; i++) {
            if (altitudeUnityValues[i].compareTo(MainActivity.prefs.getString("altitudeUnity", "FT")) == 0) {
                altitudeUnity.setSummary(altitudeUnityOpts[i]);
            }
        }
        altitudeUnity.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                for (i = 0; i < altitudeUnityOpts.length; i++) {
                    if (altitudeUnityValues[i].compareTo(newValue.toString()) == 0) {
                        preference.setSummary(altitudeUnityOpts[i]);
                    }
                }
                return true;
            }
        });

        // Shows the stored log directory, or the external storage root when none is stored or
        // MainActivity.prefs is not yet set.
        logDirPicker = findPreference("logDirPicker");
        if(MainActivity.prefs!=null) {
            logDirPicker.setSummary(MainActivity.prefs.getString("logDirectory",
                    Environment.getExternalStorageDirectory().toString()));
        } else {
            logDirPicker.setSummary(Environment.getExternalStorageDirectory().toString());
        }
        logDirPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker reads its starting directory from this static field, so the field is
                // set before the activity starts. Request code 0 tells onActivityResult to save
                // the returned directory as the log directory.
                Intent myIntent = new Intent(myactivity, DirectoryPicker.class);
                if(MainActivity.prefs!=null) {
                    DirectoryPicker.selectedDirectory = MainActivity.prefs.getString("logDirectory",
                            Environment.getExternalStorageDirectory().toString());
                } else {
                    DirectoryPicker.selectedDirectory = Environment.getExternalStorageDirectory().toString();
                }
                startActivityForResult(myIntent, 0);
                return true;
            }
        });

        // Same label lookup for the update check frequency, with DAY as the default stored value.
        updateCheckFrequency = (ListPreference) findPreference("updateCheckFrequency");
        for (int i = 0; i < upfrs.length; i++) {
            if (upfrValues[i].compareTo(MainActivity.prefs.getString("updateCheckFrequency", "DAY")) == 0) {
                updateCheckFrequency.setSummary(upfrs[i]);
            }
        }

        updateCheckFrequency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int i;
                for (i = 0; i < upfrs.length; i++) {
                    if (upfrValues[i].compareTo(newValue.toString()) == 0) {
                        preference.setSummary(upfrs[i]);
                    }
                }
                return true;
            }
        });

        // The summary mirrors the key text exactly as entered; an empty stored value gives an
        // empty summary.
        owmAPIKey = (EditTextPreference) findPreference("owmAPIKey");
        owmAPIKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                owmAPIKey.setSummary((String) newValue);
                return true;
            }
        });
        if (MainActivity.prefs != null) {
            owmAPIKey.setSummary(MainActivity.prefs.getString("owmAPIKey", ""));
        }

        // Like the key entry, the summary mirrors the login text as entered.
        arLogin = (EditTextPreference) findPreference("autorouterLogin");
        arLogin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                arLogin.setSummary((String) newValue);
                return true;
            }
        });
        if (MainActivity.prefs != null) {
            arLogin.setSummary(MainActivity.prefs.getString("autorouterLogin", ""));
        }

        // Unlike the other text entries, the summary never shows the password itself. Any newly
        // entered value sets the fixed strPwdGiven text, and at start-up that text is shown only
        // when the stored password is non-empty.
        arPassword = (EditTextPreference) findPreference("autorouterPassword");
        arPassword.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                arPassword.setSummary(getResources().getString(R.string.strPwdGiven));
                return true;
            }
        });
        if (MainActivity.prefs != null) {
            String p = MainActivity.prefs.getString("autorouterPassword", "");
            if( p.length() != 0) {
                arPassword.setSummary(getResources().getString(R.string.strPwdGiven));
            }
        }

    }

    /**
     * Reads the directory DirectoryPicker left in its static field and saves it under the key
     * chosen by the request code: 0 for logDirectory and 1 for backupDirectory. It then refreshes
     * the matching summary from the saved value. Any other request code saves nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String selectedDirectory = DirectoryPicker.selectedDirectory;
        SharedPreferences.Editor editor = MainActivity.prefs.edit();

        switch (requestCode) {
            case 0:
                editor.putString("logDirectory", selectedDirectory);
                // Saves before the summary on the next line reads the value back.
                editor.commit();
                logDirPicker.setSummary(MainActivity.prefs.getString("logDirectory",
                        Environment.getExternalStorageDirectory().toString()));
                break;
            case 1:
                editor.putString("backupDirectory", selectedDirectory);
                editor.commit();
                backupDirPicker.setSummary(MainActivity.prefs.getString("backupDirectory",
                        Environment.getExternalStorageDirectory().toString()));
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fragment form of the same screen. It inflates the same prefs resource, without any of the
     * summary or picker handling above.
     */
    public static class PF extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.prefs);
        }
    }

}
