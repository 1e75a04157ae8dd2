/*
 * Robolectric tests of the Station screen in MainActivity, MediaPlayerService with its
 * notification, the media-button broadcast and song rating. Every test runs against a
 * StationApiServer started with the shared TestClock, with the network flag set to true and the
 * service-in-foreground flag set to false. Tests move two clocks: setting clock.now changes what
 * the server reports as playing, while idling the main looper drives the screen's own countdown
 * and ticking. tearDown stops the server and cancels StationFragment's static countdown timer.
 */
package net.priveren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import stationapi.StationApiServer;

@RunWith(RobolectricTestRunner.class)
public class StationTest {

    /**
     * The server is built on this same clock, so assigning clock.now inside a test changes which
     * song the server reports and how far into it playback is.
     */
    private final AppTestSupport.TestClock clock = new AppTestSupport.TestClock();
    private StationApiServer api;
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        api = AppTestSupport.startApi(clock);
        AppTestSupport.setNetwork(true);
        AppTestSupport.setServiceInForeground(false);
    }

    @After
    public void tearDown() {
        api.stop();
        if (StationFragment.cdt != null) {
            // cdt is static, so it outlives the activity. Cancelling it keeps a countdown from one
            // test from firing in the next.
            StationFragment.cdt.cancel();
        }
    }

    private void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    private void launchAndWaitForSong() throws InterruptedException {
        launch();
        // playerTime stays empty until a now-playing answer has been shown, so non-empty text
        // marks a loaded song.
        AppTestSupport.idleUntil(() -> !AppTestSupport.text(root, R.id.playerTime).isEmpty());
    }

    private boolean showsDrawable(ImageView view, int drawableId) {
        Drawable shown = view.getDrawable();
        // Drawables loaded from the same resource share one ConstantState, so comparing those
        // identifies the resource without comparing bitmaps.
        return shown != null && shown.getConstantState() == activity.getDrawable(drawableId).getConstantState();
    }

    @Test
    public void showsNowPlayingTicksAndFetchesTheNextSong() throws InterruptedException {
        launchAndWaitForSong();
        assertEquals("Lantern Road", AppTestSupport.text(root, R.id.playerSongTitle));
        assertEquals("Aki feat. Mio", AppTestSupport.text(root, R.id.playerArtist));
        assertEquals("Moon & Lantern", AppTestSupport.text(root, R.id.playerCircle));
        // The progress bar counts seconds: a 240-second song has max 240 and shows "4:00". Early
        // in the song the time label reads "0:" followed by the progress value.
        assertEquals("4:00", AppTestSupport.text(root, R.id.playerDuration));
        ProgressBar progress = root.findViewById(R.id.playerProgress);
        assertEquals(240, progress.getMax());
        int played = progress.getProgress();
        assertEquals("0:" + played, AppTestSupport.text(root, R.id.playerTime));

        ImageView art = root.findViewById(R.id.playerAlbumArt);
        // The album art arrives after the song text, so the test waits for the view to become
        // visible; the art is expected to be a 500 by 500 bitmap.
        AppTestSupport.idleUntil(() -> art.getVisibility() == View.VISIBLE);
        assertEquals(500, ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth());
        assertEquals(500, ((BitmapDrawable) art.getDrawable()).getBitmap().getHeight());

        // Advancing the paused main looper by one second lets the screen's ticker add exactly one
        // second to both the label and the bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("0:" + (played + 1), AppTestSupport.text(root, R.id.playerTime));
        assertEquals(played + 1, progress.getProgress());

        // Moving the server clock to 240 seconds past SONG_START makes the server report the next
        // track. The looper is then advanced so the screen's countdown runs out and asks again,
        // and the test waits for "Dusk Tide", which lasts 3:21.
        clock.now = Instant.ofEpochSecond(AppTestSupport.SONG_START + 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(225));
        AppTestSupport.idleUntil(() -> AppTestSupport.text(root, R.id.playerSongTitle).equals("Dusk Tide"));
        assertEquals("3:21", AppTestSupport.text(root, R.id.playerDuration));
    }

    @Test
    public void nowPlayingAndArtThatArriveAfterLeavingAreSafe() {
        List<Runnable> background = new ArrayList<>();
        // AsyncTask background jobs are collected into this list instead of running. The test then
        // decides when each one runs relative to the activity's lifecycle.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Clearing the static art first means the final assertion proves the art was stored during
        // this test.
        StationFragment.currentAlbumArt = null;
        // The now-playing answer arrives after the station has been left.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        runInBackground(background);
        // The song arrives, and its art after the station has been left.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runInBackground(background);
        // Here the song answer is delivered while the activity is alive, but the art request it
        // started only runs after destroy. Its result is still expected to land in
        // StationFragment.currentAlbumArt.
        controller.pause().stop().destroy();
        runInBackground(background);
        assertNotNull(StationFragment.currentAlbumArt);
    }

    /**
     * Runs jobs first in, first out. The emptiness check each pass also picks up jobs queued by
     * earlier jobs, and the final idle delivers the results that AsyncTask posts to the main
     * thread.
     */
    private static void runInBackground(List<Runnable> tasks) {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineShowsNoInformation() {
        AppTestSupport.setNetwork(false);
        launch();
        assertEquals(activity.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.information_unavailable), AppTestSupport.text(root, R.id.playerSongTitle));
        assertTrue(showsDrawable(root.findViewById(R.id.playerAlbumArt), R.drawable.grnoalbumart));
    }

    @Test
    public void playButtonStartsAndStopsTheStream() throws InterruptedException {
        String stream = AppTestSupport.context().getString(R.string.url_stream);
        // The stream URL is registered with ShadowMediaPlayer as 1000 ms long with no preparation
        // delay, so the service's player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(1000, 0));
        launchAndWaitForSong();
        ImageView play = root.findViewById(R.id.playButton);
        assertTrue(showsDrawable(play, R.drawable.ic_play_white_24dp));

        play.performClick();
        // Robolectric only records the start request and does not create the service. That is why
        // the test builds MediaPlayerService itself from the recorded intent.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        assertEquals("Lantern Road", started.getStringExtra("title"));
        assertTrue(showsDrawable(play, R.drawable.ic_stop_white_24dp));

        // The host starts the service from the recorded intent.
        ServiceController<MediaPlayerService> service =
                Robolectric.buildService(MediaPlayerService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlayerNotification.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertNotNull(notificationManager().getActiveNotifications()[0]);
        // mediaPlayer is a private field read by reflection, so renaming it in MediaPlayerService
        // breaks this test.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertEquals(DataSource.toDataSource(stream), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());

        // The second click is expected to stop the service only after the foreground flag is true,
        // and the button then shows the play icon again.
        AppTestSupport.setServiceInForeground(true);
        play.performClick();
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(MediaPlayerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(showsDrawable(play, R.drawable.ic_play_white_24dp));

        service.destroy();
        // Destroying the service is expected to release the player into the END state and remove
        // its notification.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, notificationManager().getActiveNotifications().length);
    }

    @Test
    public void notificationFollowsNewArtAndItsStopActionStopsTheService() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppTestSupport.context().getString(R.string.url_stream)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        launchAndWaitForSong();
        root.findViewById(R.id.playButton).performClick();
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class,
                shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        AppTestSupport.setServiceInForeground(true);

        clock.now = Instant.ofEpochSecond(AppTestSupport.SONG_START + 240);
        // The server clock moves to the next song and the looper advances 240 seconds. The test
        // then waits until the foreground notification's title follows to "Dusk Tide".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        AppTestSupport.idleUntil(() -> "Dusk Tide".equals(shadowOf(notificationManager().getActiveNotifications()[0]
                .getNotification()).getContentTitle()));
        Notification shown = notificationManager().getActiveNotifications()[0].getNotification();
        // The notification text joins artist and circle with " | " and keeps the ampersand as
        // "&amp;", whereas the Station label shows "&".
        assertEquals("Aki | Moon &amp; Lantern", shadowOf(shown).getContentText());

        // The notification's first action is expected to make the service stop itself.
        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonToastsOnKeyDownOnly() {
        // A key-up media-button broadcast must not show a toast; only the key-down broadcast below
        // shows "BUTTON PRESSED!".
        Intent up = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        AppTestSupport.context().sendBroadcast(up);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        Intent down = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        AppTestSupport.context().sendBroadcast(down);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BUTTON PRESSED!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsScreenOnOnlyWhilePlayingInForeground() {
        // Keep-screen-on is expected to need both the KEEPSCREENON preference and a foreground
        // service. After the flag turns false, pause and resume are enough to clear the window
        // flag, so the check runs when the screen resumes.
        AppTestSupport.prefs().edit().putBoolean("KEEPSCREENON", true).commit();
        AppTestSupport.setServiceInForeground(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        int flags = controller.get().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        AppTestSupport.setServiceInForeground(false);
        controller.pause().resume();
        flags = controller.get().getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void rate(int stars) {
        RatingBar bar = root.findViewById(R.id.ratingBar);
        bar.setRating(stars);
        // After the bar value is set, the listener is called directly with fromUser true, as for a
        // touch, so the app's rating request runs.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
    }

    private void rateAndWaitForToast(int stars) throws InterruptedException {
        // Resetting the toast record makes the wait below end only on this rating's toast.
        ShadowToast.reset();
        rate(stars);
        AppTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > 0);
    }

    @Test
    public void signedInRatingIsThanked() throws Exception {
        // Signing in before the launch means the session is already stored when the Station screen
        // loads, so a four-star rating is thanked and stays on the bar.
        AppTestSupport.signIn("listener", "opensesame");
        launchAndWaitForSong();
        rateAndWaitForToast(4);
        assertEquals(activity.getString(R.string.rating_thanks), ShadowToast.getTextOfLatestToast());
        assertEquals(4f, ((RatingBar) root.findViewById(R.id.ratingBar)).getRating(), 0f);
    }

    @Test
    public void ratingErrorsShowTheirMessageAndResetTheBar() throws Exception {
        RatingBar bar;
        launchAndWaitForSong();
        bar = root.findViewById(R.id.ratingBar);
        rateAndWaitForToast(4);
        // Without a sign-in the rating fails with a session error; the toast joins the server's
        // result with the app's message, and the bar goes back to 0.
        assertEquals("Session Error: " + activity.getString(R.string.rating_session_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, bar.getRating(), 0f);

        AppTestSupport.signIn("listener", "opensesame");
        launchAndWaitForSong();
        bar = root.findViewById(R.id.ratingBar);
        // Zero stars is outside the range the server accepts (1 to 5), so the result is a rating
        // error.
        rateAndWaitForToast(0);
        assertEquals("Rating Error: " + activity.getString(R.string.rating_rating_error), ShadowToast.getTextOfLatestToast());

        // The server clock moves to the next song while the screen still holds the earlier one.
        // The rating therefore names a song that is no longer playing and gets a song error.
        clock.now = Instant.ofEpochSecond(AppTestSupport.SONG_START + 240);
        rateAndWaitForToast(5);
        assertEquals("Song Error: " + activity.getString(R.string.rating_song_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, bar.getRating(), 0f);

        // With the network flag false, the rating gives network_unavailable instead of a server
        // result, and the bar is cleared again.
        AppTestSupport.setNetwork(false);
        rateAndWaitForToast(3);
        assertEquals(activity.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals(0f, bar.getRating(), 0f);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) AppTestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void playButtonOfflineShowsToastAndKeepsPlayIcon() throws InterruptedException {
        launchAndWaitForSong();
        AppTestSupport.setNetwork(false);
        ImageView play = root.findViewById(R.id.playButton);
        play.performClick();
        assertEquals(activity.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
        // Offline, the play button shows the check-network toast, starts no service and keeps the
        // play icon.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue(showsDrawable(play, R.drawable.ic_play_white_24dp));
    }
}
