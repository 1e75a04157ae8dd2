/*
 * Settings screen that hosts a preference fragment built from R.xml.settings_layout and wires its
 * items to app state. The fragment reads the user id and name from the app's named
 * shared-preference group. From them it decides whether to show the sign-in and register entries
 * or the username and sign-out entries, removing the other pair. Click and change listeners launch
 * login, open the registration page, reset the intro flag, mirror the keep-screen-on choice, or
 * start a feedback email through sendFeedback. A shared static listener keeps preference summaries
 * in step with their stored values.
 */
package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

public class SettingsActivity extends AppCompatPreferenceActivity {

    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Shared change listener that turns a new value into the preference's summary, chosen by
     * preference type; it returns true for every value, so each change is accepted and stored.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // For a list, the summary becomes the readable entry paired with the stored value;
                // a value not in the list gives index -1 and clears the summary to null.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);
                Log.d("ISLISTPREFEFRENCE",stringValue);

            } else if (preference instanceof RingtonePreference) {
                // For ringtone preferences, look up the correct display value
                // using RingtoneManager.
                if (!TextUtils.isEmpty(stringValue)) {
                    Ringtone ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue));

                    if (ringtone != null) {
                        // Set the summary to reflect the new ringtone display
                        // name.
                        String name = ringtone.getTitle(preference.getContext());
                        preference.setSummary(name);
                    }
                }
                Log.d("ISRINGTONEPREFERENCE",stringValue);

            } else if (preference instanceof EditTextPreference) {
                // Only the gallery-name text preference echoes its text into the summary; other
                // text preferences keep theirs.
                if (preference.getKey().equals("key_gallery_name")) {
                    // update the changed gallery name to summary filed
                    preference.setSummary(stringValue);
                }
                Log.d("ISEDITTEXTPREFERENCE",stringValue);

            } else if (preference != null) {
                // For plain preferences only the sign-out key is inspected, comparing its value
                // with the localized yes string; this branch only logs and never sets a summary.
                if (preference.getKey().equals("key_sign_out")) {
                    if (stringValue.equals(MyApplication.getAppContext().getString(R.string.yes))) {
                        Log.d("SETTINGS", "Yes clicked");
                    } else {
                        Log.d("SETTINGS", stringValue);
                    }
                }
                Log.d("ISPREFERENCE",stringValue);

            } else {
                preference.setSummary(stringValue);
                Log.d("STRINGVALUE",stringValue);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // replace rather than add leaves exactly one fragment in the content view each time
        // onCreate runs.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new MainPreferenceFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like Back, and the call still falls through to super for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches the shared listener and runs it once with the stored value, so the summary is
     * correct as soon as the screen opens. The value is read as a string from the default shared
     * preferences, with "" when absent; this is a different store from the named group the
     * fragment reads below.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.

            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));

    }

    public static class MainPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_layout);

            // A missing USERID defaults to "0", which, like an empty id, counts as logged out.
            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
            String userID = prefs.getString("USERID", "0");
            String userName = prefs.getString("USERNAME", "(Not Logged In)");

            // Logged in: show the stored username, drop the sign-in and register entries, and bind
            // sign-out. Logged out: drop username and sign-out, and give sign-in and register
            // click handlers.
            if (!userID.isEmpty() && !userID.equals("0")){

                Preference usernameSummary = findPreference("key_username");
                if (usernameSummary != null) {
                    usernameSummary.setSummary(userName);
                }

                PreferenceCategory userAccount = (PreferenceCategory) findPreference("key_account");
                Preference signIn = findPreference("key_sign_in");
                Preference register = findPreference("key_register");
                userAccount.removePreference(signIn);
                userAccount.removePreference(register);

                Preference prefSignOut = findPreference("key_sign_out");
                bindPreferenceSummaryToValue(prefSignOut);
            }
            else {

                PreferenceCategory userAccount = (PreferenceCategory) findPreference("key_account");
                Preference signOut = findPreference("key_sign_out");
                Preference username = findPreference("key_username");

                userAccount.removePreference(username);
                userAccount.removePreference(signOut);

                findPreference("key_sign_in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Started from the application context, so FLAG_ACTIVITY_NEW_TASK is
                        // required; with CLEAR_TASK, LoginActivity starts as the root of a cleared
                        // task.
                        Intent loginClick = new Intent(MyApplication.getAppContext(), LoginActivity.class);
                        loginClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        MyApplication.getAppContext().startActivity(loginClick);

                        return false;
                    }
                });
                findPreference("key_register").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {

                        // Opens the registration URL from resources in whatever app handles a VIEW
                        // of it.
                        Intent registerClick = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.url_register)));
                        startActivity(registerClick);

                        return false;
                    }
                });
            }

            Preference appVersionSummary = findPreference("APPVERSION");
            if (appVersionSummary != null) {
                appVersionSummary.setSummary("1.0.3");
            }

            findPreference("keep_screen_on").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Mirrors the switch into KEEPSCREENON in the named group. commit writes
                    // synchronously before returning, and returning true lets the switch's own
                    // value be saved too.
                    Boolean keepScreenOn = (Boolean) o;
                    SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
                    SharedPreferences.Editor e = prefs.edit();

                    if (keepScreenOn) {
                        Log.d("PREFSELECT", "true");
                        e.putBoolean("KEEPSCREENON", true);
                    } else {
                        Log.d("PREFSELECT", "false");
                        e.putBoolean("KEEPSCREENON", false);
                    }
                    e.commit();

                    return true;
                }
            });

            findPreference("key_reset_intro").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Clearing INTROPLAYED in the named group marks the intro as not yet shown;
                    // apply writes in the background, then a toast confirms the reset.
                    SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);

                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("INTROPLAYED", false);
                    e.apply();

                    Toast.makeText(MyApplication.getAppContext(), getString(R.string.settings_reset_intro),Toast.LENGTH_SHORT).show();

                    return false;
                }
            });

            // This key comes from a string resource, so it must match the key in settings_layout
            // or findPreference returns null.
            Preference feedback = findPreference(getString(R.string.key_send_feedback));
            feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedback(getActivity());
                    return true;
                }
            });
        }
    }

    /**
     * Builds an email intent prefilled with the feedback address, a subject, and a body footer of
     * app version and device details, then always shows a chooser. If the package lookup throws
     * NameNotFoundException, it is ignored and body stays null, so the email opens with no body
     * text.
     */
    public static void sendFeedback(Context context) {
        String body = null;
        try {
            body = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // The version name read just above is spliced into a footer under the localized
            // do-not-remove line, followed by OS release, brand, model and manufacturer.
            body = "\n\n-----------------------------\n" + MyApplication.getAppContext().getString(R.string.email_dont_remove) + "\n Device OS: Android \n Device OS version: " +
                    Build.VERSION.RELEASE + "\n App Version: " + body + "\n Device Brand: " + Build.BRAND + "\n Device Model: " + Build.MODEL + "\n Device Manufacturer: " + Build.MANUFACTURER;
        } catch (PackageManager.NameNotFoundException e) {
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser toward apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{MyApplication.getAppContext().getString(R.string.email_address_feedback)});
        intent.putExtra(Intent.EXTRA_SUBJECT, "App Feedback (Gensokyo Radio App)");
        intent.putExtra(Intent.EXTRA_TEXT   , body);
        context.startActivity(Intent.createChooser(intent, MyApplication.getAppContext().getString(R.string.email_client_select)));
    }
}
