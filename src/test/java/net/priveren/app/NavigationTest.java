/*
 * Robolectric tests of MainActivity's bottom navigation. Each test builds the activity with
 * start(), switches tabs through select() and then checks three things: which fragment is visible
 * (looked up by its screen-title string), which bottom item is selected and the state of the
 * action bar. Together they cover the opening Station tab, switching tabs, the settings item
 * opening SettingsActivity without changing the tab, and back presses walking the screens in
 * reverse until the activity finishes.
 */
package net.priveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private MainActivity activity;
    private BottomNavigationView navigation;

    private void start() {
        // The network flag is set to false before the activity is built, so the screen is created
        // in that state; setup() then takes the activity through create, start, resume and
        // visible.
        AppTestSupport.setNetwork(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        navigation = activity.findViewById(R.id.navigation);
    }

    private void select(int itemId) {
        navigation.setSelectedItemId(itemId);
        // Runs everything the selection posted to the main looper before the caller asserts;
        // Robolectric's paused looper would otherwise leave that work queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean showing(int titleId) {
        // Fragments are found by a tag equal to their screen-title string, so a tab's fragment
        // must be added under exactly that tag. isVisible() is true only while the fragment is
        // added, not hidden and attached to a window.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(titleId));
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void startsOnStationTabWithActionBarHidden() {
        start();
        assertTrue(showing(R.string.screen_title_station));
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void tabsShowTheirTitlesAndSettingsOpensItsOwnScreen() {
        start();
        select(R.id.navigation_album);
        assertTrue(showing(R.string.screen_title_albums));
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals("Albums", activity.getSupportActionBar().getTitle());

        select(R.id.navigation_circle);
        assertTrue(showing(R.string.screen_title_circles));
        assertEquals("Circles", activity.getSupportActionBar().getTitle());

        // Settings is not a tab. Selecting it is expected to start SettingsActivity while the
        // bottom bar keeps Circles selected and the Circles fragment stays on screen.
        select(R.id.navigation_settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(R.id.navigation_circle, navigation.getSelectedItemId());
        assertTrue(showing(R.string.screen_title_circles));
    }

    @Test
    public void backWalksBackThroughScreensThenCloses() {
        start();
        select(R.id.navigation_album);
        select(R.id.navigation_circle);

        // Back goes through the visited screens in reverse order. Each step restores the matching
        // bottom item and the action-bar state, which is hidden again on Station.
        activity.onBackPressed();
        assertTrue(showing(R.string.screen_title_albums));
        assertEquals(R.id.navigation_album, navigation.getSelectedItemId());
        assertEquals("Albums", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        assertTrue(showing(R.string.screen_title_station));
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());

        // A back press on the Station screen, with nothing left to return to, is expected to
        // finish the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
