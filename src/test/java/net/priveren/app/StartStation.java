package net.priveren.app;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;

import stationapi.StationApiServer;

/**
 * The start: Robolectric hosts the app against the station API stand-in, and the Station screen
 * is printed. Kept out of the normal test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartStation {

    @Test
    public void start() throws Exception {
        StationApiServer api = new StationApiServer(Clock.systemUTC()).start();
        try {
            AppTestSupport.setNetwork(true);
            Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = activity.getWindow().getDecorView();
            AppTestSupport.idleUntil(() -> !AppTestSupport.text(root, R.id.playerTime).isEmpty());
            System.out.println("Station screen");
            System.out.println("  Title:    " + AppTestSupport.text(root, R.id.playerSongTitle));
            System.out.println("  Artist:   " + AppTestSupport.text(root, R.id.playerArtist));
            System.out.println("  Circle:   " + AppTestSupport.text(root, R.id.playerCircle));
            System.out.println("  Time:     " + AppTestSupport.text(root, R.id.playerTime)
                    + " / " + AppTestSupport.text(root, R.id.playerDuration));
        } finally {
            api.stop();
        }
    }
}
