/*
 * Robolectric tests for the album and circle lists and their detail screens. Each test runs
 * against a local station API server on a hand-moved clock, with a simulated connected network.
 * Helpers open MainActivity on a bottom-navigation tab, or a detail activity with the shared
 * string-array extra. They idle the main looper until a list holds the expected row count, lay it
 * out so rows bind, and read the intent a row tap started. The cases cover row contents, tap
 * targets, the offline and failed-request retry panel, rotation during a load, and rating text.
 */
package net.priveren.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.priveren.app.dummy.AlbumListContent;
import net.priveren.app.dummy.CircleDetailListContent;
import net.priveren.app.dummy.CircleListContent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import stationapi.StationApiServer;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * The message for First Light: the tests check positions 0 and 1 as id and title, and 3 as the
     * circle name.
     */
    private static final String[] FIRST_LIGHT = {"10", "First Light", "moon-lantern/first-light.png", "Moon & Lantern"};

    /**
     * albumDetailSurvivesAFailedArtLoad replaces it, so tearDown always stops the current server.
     */
    private StationApiServer api;

    @Before
    public void setUp() throws Exception {
        // Each test starts its own server before any activity exists, so the first list request
        // finds it listening.
        api = AppTestSupport.startApi(new AppTestSupport.TestClock());
        AppTestSupport.setNetwork(true);
    }

    @After
    public void tearDown() {
        api.stop();
        // StationFragment.cdt is static and outlives each test's activity, so it is cancelled here
        // whenever a test left one set.
        if (StationFragment.cdt != null) {
            StationFragment.cdt.cancel();
        }
    }

    private MainActivity openTab(int itemId) {
        // setup brings the activity to resumed; idling after the tab is selected commits the
        // fragment transaction, so the tab's view exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static <T extends Activity> T open(Class<T> type, String... message) {
        // Uses the key the list adapters send, so the detail activity reads the message as it
        // would after a row tap.
        Intent intent = new Intent(AppTestSupport.context(), type).putExtra(AlbumRecyclerViewAdapter.EXTRA_MESSAGE, message);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list of the tab whose screen title is given: the root of its fragment's view. */
    private static RecyclerView tabList(MainActivity activity, int titleId) {
        // Each tab's fragment is tagged with its title string, and its whole view is the
        // RecyclerView, hence the cast.
        return (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag(activity.getString(titleId)).getView();
    }

    /** Waits for the list to fill, lays it out and returns it. */
    private static RecyclerView loaded(RecyclerView list, int rows) throws InterruptedException {
        // Replies come from a background thread through the main looper, so the count is checked
        // after each idle.
        AppTestSupport.idleUntil(() -> list.getAdapter().getItemCount() == rows);
        // Without a measure and layout RecyclerView makes no holders, and
        // findViewHolderForAdapterPosition returns null.
        AppTestSupport.layout(list);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Only rows that were bound inside the 1080 by 1920 layout have a holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String[] openedMessage(Activity from, Class<?> expected) {
        // Robolectric records the started intent instead of launching it; checking the component
        // first makes a wrong target fail before the extra is compared.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started.getStringArrayExtra(AlbumRecyclerViewAdapter.EXTRA_MESSAGE);
    }

    @Test
    public void albumsTabShowsTheGridAndOpensAnAlbum() throws InterruptedException {
        MainActivity activity = openTab(R.id.navigation_album);
        RecyclerView list = loaded(tabList(activity, R.string.screen_title_albums), 4);
        // The album grid has two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("First Light", AppTestSupport.text(row(list, 0), R.id.item_number));
        assertEquals("Moon & Lantern", AppTestSupport.text(row(list, 0), R.id.content));
        assertEquals("Northwind Records", AppTestSupport.text(row(list, 2), R.id.content));
        // After loading the bar is GONE, not just INVISIBLE.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingBar).getVisibility());
        ImageView art = row(list, 0).findViewById(R.id.album_art);
        // A TransitionDrawable in the view shows that Glide finished the art request and set its
        // result.
        AppTestSupport.idleUntil(() -> art.getDrawable() instanceof TransitionDrawable);

        row(list, 0).performClick();
        // The tap must send the whole First Light message to AlbumDetailActivity.
        assertArrayEquals(FIRST_LIGHT, openedMessage(activity, AlbumDetailActivity.class));
    }

    @Test
    public void storedApiKeyIsUsedForTheLists() throws InterruptedException {
        // Signing in stores the key the server handed out, and the Circles tab must build its
        // address from that key.
        AppTestSupport.signIn("listener", "opensesame");
        String key = AppTestSupport.prefs().getString("APIKEY", "0");
        MainActivity activity = openTab(R.id.navigation_circle);
        loaded(tabList(activity, R.string.screen_title_circles), 3);
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(activity.getString(R.string.screen_title_circles));
        // URL_DATA is private, so it is read by reflection; the key must be the last path segment,
        // before a trailing slash.
        assertTrue(((String) ReflectionHelpers.getField(fragment, "URL_DATA")).endsWith("/" + key + "/"));
    }

    @Test
    public void albumsRetryLoadsOnceTheNetworkIsBack() throws InterruptedException {
        // Offline before the tab opens, so the first load goes straight to the retry panel and
        // toast.
        AppTestSupport.setNetwork(false);
        MainActivity activity = openTab(R.id.navigation_album);
        View panel = activity.findViewById(R.id.no_connection_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(activity.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());

        AppTestSupport.setNetwork(true);
        // The retry button reloads the list; afterwards the panel is INVISIBLE rather than GONE.
        activity.findViewById(R.id.no_connection_button).performClick();
        loaded(tabList(activity, R.string.screen_title_albums), 4);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /**
     * Native graphics mode gives the decoded art real pixels, which the toolbar colour check
     * needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumDetailShowsTracksYearAndArtColour() throws InterruptedException {
        AlbumDetailActivity activity = open(AlbumDetailActivity.class, FIRST_LIGHT);
        assertEquals("First Light", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Moon & Lantern", AppTestSupport.text(activity.findViewById(android.R.id.content), R.id.circleInfo));
        RecyclerView tracks = loaded(activity.recyclerView, 3);
        View yearInfo = activity.findViewById(R.id.yearInfo);
        assertEquals(View.VISIBLE, yearInfo.getVisibility());
        assertEquals("2015", AppTestSupport.text(yearInfo.getRootView(), R.id.yearInfo));
        assertEquals("Morning Bell", AppTestSupport.text(row(tracks, 0), R.id.title));
        // m:ss with the seconds padded below ten.
        assertEquals("3:05", AppTestSupport.text(row(tracks, 0), R.id.duration));
        // Whole minutes show ":00".
        assertEquals("4:00", AppTestSupport.text(row(tracks, 1), R.id.duration));
        assertEquals("3:21", AppTestSupport.text(row(tracks, 2), R.id.duration));

        // Glide sizes the art once the screen is laid out and drawn.
        AppTestSupport.layout(activity.getWindow().getDecorView());
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        int primary = activity.getColor(R.color.colorPrimary);
        // The toolbar starts at colorPrimary, so a different colour shows one was taken from the
        // loaded art.
        AppTestSupport.idleUntil(() -> ((ColorDrawable) toolbar.getBackground()).getColor() != primary);
        ImageView full = activity.findViewById(R.id.album_art_full);
        AppTestSupport.idleUntil(() -> full.getDrawable() instanceof TransitionDrawable);

        // Paper Boats comes back without a year, so its year line must be GONE.
        AlbumDetailActivity noYear = open(AlbumDetailActivity.class, "11", "Paper Boats", "", "Moon & Lantern");
        loaded(noYear.recyclerView, 1);
        assertEquals(View.GONE, noYear.findViewById(R.id.yearInfo).getVisibility());
    }

    @Test
    public void albumDetailSurvivesAFailedArtLoad() throws Exception {
        // With the server stopped and HTTP sent through a proxy port that was just closed, every
        // request, the art included, fails to connect.
        api.stop();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        AlbumDetailActivity activity = open(AlbumDetailActivity.class, FIRST_LIGHT);
        AppTestSupport.layout(activity.getWindow().getDecorView());
        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        ImageView art = activity.findViewById(R.id.album_art);
        AppTestSupport.idleUntil(() -> {
            // Glide keeps its request on the view under this tag; one that is neither running nor
            // complete has failed.
            Request request = (Request) art.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            return request != null && !request.isRunning() && !request.isComplete();
        });
        // The screen must stay open after the art fails.
        assertTrue(!activity.isFinishing());
        // A new server is started so that tearDown has one to stop.
        api = AppTestSupport.startApi(new AppTestSupport.TestClock());
    }

    @Test
    public void offlineDetailAndCircleScreensShowTheirRetryPanels() {
        // While offline, each screen must show the panel at once with the loading bar INVISIBLE.
        AppTestSupport.setNetwork(false);
        for (Activity activity : Arrays.asList(open(AlbumDetailActivity.class, FIRST_LIGHT),
                open(CircleDetailActivity.class, "1", "Moon & Lantern"), openTab(R.id.navigation_circle))) {
            assertEquals(View.VISIBLE, activity.findViewById(R.id.no_connection_container).getVisibility());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
        }
    }

    @Test
    public void failedRequestsShowTheRetryPanel() throws InterruptedException {
        // The stand-in refuses an API key that it never handed out.
        AppTestSupport.prefs().edit().putString("APIKEY", "unknown").commit();
        // Each screen's request is refused, so each must show the panel, hide the bar, toast
        // information_unavailable and keep a working retry button.
        for (Activity activity : Arrays.asList(open(AlbumDetailActivity.class, FIRST_LIGHT),
                open(CircleDetailActivity.class, "1", "Moon & Lantern"), openTab(R.id.navigation_album), openTab(R.id.navigation_circle))) {
            View panel = activity.findViewById(R.id.no_connection_container);
            AppTestSupport.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingBar).getVisibility());
            assertEquals(activity.getString(R.string.information_unavailable), ShadowToast.getTextOfLatestToast());
            // performClick returns true only when a click listener is attached.
            assertTrue(activity.findViewById(R.id.no_connection_button).performClick());
        }
    }

    @Test
    public void listTabsSurviveRotationWhileTheirListLoads() throws InterruptedException {
        // Each pair is a tab id and the row count its list must reach.
        for (int[] tab : new int[][]{{R.id.navigation_album, 4}, {R.id.navigation_circle, 3}}) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            // Holding the stand-in's lock keeps the first answer back until rotation has destroyed
            // the fragment that asked; the restored fragment then loads the list anew.
            synchronized (api) {
                ((BottomNavigationView) controller.get().findViewById(R.id.navigation)).setSelectedItemId(tab[0]);
                // Idling sends the tab's request, whose reply the held lock keeps back.
                shadowOf(Looper.getMainLooper()).idle();
                controller.recreate();
            }
            // The static ITEMS lists outlive the recreated fragment, so their size shows that the
            // restored fragment's load finished.
            List<?> items = tab[0] == R.id.navigation_album ? AlbumListContent.ITEMS : CircleListContent.ITEMS;
            AppTestSupport.idleUntil(() -> items.size() == tab[1]);
        }
    }

    @Test
    public void circlesTabShowsDecodedNamesAndOpensACircle() throws InterruptedException {
        MainActivity activity = openTab(R.id.navigation_circle);
        RecyclerView list = loaded(tabList(activity, R.string.screen_title_circles), 3);
        // Names arrive HTML-encoded, and the rows must show them decoded.
        assertEquals("Moon & Lantern", AppTestSupport.text(row(list, 0), R.id.circle_name));
        assertEquals("Northwind Records", AppTestSupport.text(row(list, 1), R.id.circle_name));

        row(list, 0).performClick();
        // The message carries the id and the decoded name, in that order.
        assertArrayEquals(new String[]{"1", "Moon & Lantern"}, openedMessage(activity, CircleDetailActivity.class));
    }

    @Test
    public void circleDetailListsAlbumsAndOpensOne() throws InterruptedException {
        CircleDetailActivity activity = open(CircleDetailActivity.class, "1", "Moon & Lantern");
        // The toolbar title comes from the message's name.
        assertEquals("Moon & Lantern", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = loaded(activity.recyclerView, 2);
        assertEquals("First Light", AppTestSupport.text(row(list, 0), R.id.album_name));
        assertEquals("2015", AppTestSupport.text(row(list, 0), R.id.year));
        // The count is pluralised, 3 tracks against 1 track, and an album without ratings shows
        // N/A.
        assertEquals("3 tracks", AppTestSupport.text(row(list, 0), R.id.num_tracks));
        assertEquals("N/A", AppTestSupport.text(row(list, 0), R.id.album_rating));
        assertEquals("1 track", AppTestSupport.text(row(list, 1), R.id.num_tracks));

        row(list, 0).performClick();
        assertArrayEquals(FIRST_LIGHT, openedMessage(activity, AlbumDetailActivity.class));
    }

    @Test
    public void ratingTextTakesItsNumberFromTheCount() {
        CircleDetailActivity activity = open(CircleDetailActivity.class, "1", "Moon & Lantern");
        // Rows are bound directly through the adapter; the activity only supplies a context for
        // the parent view.
        CircleDetailRecyclerViewAdapter adapter = new CircleDetailRecyclerViewAdapter(Arrays.asList(
                new CircleDetailListContent.CircleDetailListItem("1", "A", "2015", "", "2", "4.5", "1"),
                new CircleDetailListContent.CircleDetailListItem("2", "B", "2015", "", "2", "1", "12"),
                new CircleDetailListContent.CircleDetailListItem("3", "C", "2015", "", "2", "", "0")));
        // Rating "4.5" with count "1" gives the singular "rating", count "12" the plural, and an
        // empty rating with count "0" gives N/A.
        String[] expected = {"★ 4.5 (1 rating)", "★ 1 (12 ratings)", "N/A"};
        for (int i = 0; i < expected.length; i++) {
            // A fresh holder for each row, so no text from an earlier bind carries over.
            CircleDetailRecyclerViewAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
            adapter.onBindViewHolder(holder, i);
            assertEquals(expected[i], holder.mRatingView.getText().toString());
        }
    }
}
