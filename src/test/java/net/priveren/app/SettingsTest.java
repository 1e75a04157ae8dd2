/*
 * Robolectric tests of SettingsActivity and LoginActivity. Each test has its own StationApiServer,
 * started with a fresh TestClock in setUp and stopped in tearDown, with the network flag set to
 * true. open() builds the settings screen, and click() taps one of its preferences by key. The
 * tests check the version summary, the up arrow, the sign-in flow and the account it stores,
 * failed sign-ins, registration, the keep-screen-on switch, resetting the intro and the feedback
 * mail.
 */
package net.priveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import androidx.appcompat.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stationapi.StationApiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private StationApiServer api;
    private SettingsActivity activity;
    private PreferenceFragment fragment;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi(new AppTestSupport.TestClock());
        AppTestSupport.setNetwork(true);
    }

    @After
    public void tearDown() {
        // Stopping the server at the end of every test keeps the next test's server from
        // inheriting this one's sign-ins or ratings.
        api.stop();
    }

    private void open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen is a framework PreferenceFragment placed in android.R.id.content.
        // That is why it is fetched through getFragmentManager() rather than the support fragment
        // manager.
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference click(String key) {
        Preference preference = fragment.findPreference(key);
        // performClick with the owning PreferenceScreen runs the preference's own click handling
        // and listeners, as a tap would.
        preference.performClick(fragment.getPreferenceScreen());
        return preference;
    }

    @Test
    public void opensWithVersionAndAWorkingUpArrow() {
        open();
        ActionBar actionBar = activity.getSupportActionBar();
        assertTrue(actionBar.isShowing());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // "1.0.3" must match the app's version name; the feedback test expects the same string in
        // the mail body.
        assertEquals("1.0.3", fragment.findPreference("APPVERSION").getSummary());

        // A RoboMenuItem with android.R.id.home stands for a tap on the up arrow, which is
        // expected to finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signInStoresTheAccountAndSettingsShowsIt() throws InterruptedException {
        open();
        // While signed out, the account entries (username and sign-out) are absent from the
        // screen, not merely disabled.
        assertNull(fragment.findPreference("key_username"));
        assertNull(fragment.findPreference("key_sign_out"));
        click("key_sign_in");
        Intent login = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking the flags checks only that FLAG_ACTIVITY_CLEAR_TASK is among the flags on the
        // login intent; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        LoginActivity loginActivity = AppTestSupport.submitLogin("listener", "opensesame");
        // The test waits until the login activity finishes rather than asserting at once. Only
        // after that are the started MainActivity and the stored account checked.
        AppTestSupport.idleUntil(loginActivity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(loginActivity).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in is expected to store the user id, user name, session id and API key
        // in the app's preferences; "7" is the id the test expects for "listener".
        assertEquals("7", AppTestSupport.prefs().getString("USERID", null));
        assertEquals("listener", AppTestSupport.prefs().getString("USERNAME", null));
        assertNotNull(AppTestSupport.prefs().getString("APPSESSIONID", null));
        assertNotNull(AppTestSupport.prefs().getString("APIKEY", null));

        // A second open() builds a new activity, so the preference screen is rebuilt from the
        // stored account: the username and sign-out entries appear, and sign-in and register go
        // away.
        open();
        assertEquals("listener", fragment.findPreference("key_username").getSummary());
        assertNotNull(fragment.findPreference("key_sign_out"));
        assertNull(fragment.findPreference("key_sign_in"));
        assertNull(fragment.findPreference("key_register"));
    }

    @Test
    public void signInFailuresShowTheirMessageAndStay() throws InterruptedException {
        LoginActivity login = AppTestSupport.submitLogin("listener", "wrong");
        // The wrong-password message comes back through a toast, so the test waits for the first
        // toast before reading its text.
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertNull(AppTestSupport.prefs().getString("USERID", null));

        // With the network flag now false, the toast is read right after the click without
        // waiting. This means the network check is expected to answer synchronously, and the
        // activity must stay open.
        AppTestSupport.setNetwork(false);
        login.findViewById(R.id.login_button).performClick();
        assertEquals(login.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerOpensTheRegistrationPage() {
        open();
        click("key_register");
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.url_register)), browse.getData());
    }

    @Test
    public void keepScreenOnSwitchWritesTheAppPreference() {
        open();
        // Each click toggles the switch. Each read uses the opposite default, so a key that was
        // never written also fails the assertion.
        click("keep_screen_on");
        assertTrue(AppTestSupport.prefs().getBoolean("KEEPSCREENON", false));
        click("keep_screen_on");
        assertFalse(AppTestSupport.prefs().getBoolean("KEEPSCREENON", true));
    }

    @Test
    public void resetIntroClearsTheIntroFlag() {
        // commit() writes synchronously, so INTROPLAYED is already true when the activity starts
        // and reads it.
        AppTestSupport.prefs().edit().putBoolean("INTROPLAYED", true).commit();
        open();
        click("key_reset_intro");
        assertFalse(AppTestSupport.prefs().getBoolean("INTROPLAYED", true));
        assertEquals(activity.getString(R.string.settings_reset_intro), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendFeedbackOpensTheMailChooser() {
        open();
        // This preference's key comes from a string resource instead of a literal, so it is read
        // through the activity.
        click(activity.getString(R.string.key_send_feedback));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent as its EXTRA_INTENT, which holds the recipient,
        // subject and body.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.email_address_feedback)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNotNull(mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App Version: 1.0.3"));
    }
}
