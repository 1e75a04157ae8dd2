package net.priveren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import stationapi.StationApiServer;

/** The host's parts that the tests share: network, running service, clock and waiting. */
final class AppTestSupport {

    /** The catalogue's tracks last 1412 s; 200 s into a cycle, "Lantern Road" has played 15 s. */
    static final long SONG_START = 1412L * 1_000_000 + 185;

    private AppTestSupport() {
    }

    /** A clock that tests move by hand. */
    static final class TestClock extends Clock {
        Instant now = Instant.ofEpochSecond(SONG_START + 15);

        @Override
        public ZoneOffset getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(java.time.ZoneId zone) {
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own preferences, where sign-in and settings store their values. */
    static SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.shared_preference_groupname), Context.MODE_PRIVATE);
    }

    static StationApiServer startApi(Clock clock) throws Exception {
        return new StationApiServer(clock).start();
    }

    static void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** Lists MediaPlayerService as running in the foreground, or lists nothing. */
    static void setServiceInForeground(boolean foreground) {
        ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(context(), MediaPlayerService.class);
        info.foreground = true;
        shadowOf(am).setServices(foreground ? Collections.singletonList(info) : Collections.emptyList());
    }

    /** Idles the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Opens LoginActivity and taps its button with the given user name and password. */
    static LoginActivity submitLogin(String username, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.login_username)).setText(username);
        ((TextView) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    /** Signs in through LoginActivity and waits until the stand-in's answer is stored. */
    static void signIn(String username, String password) throws InterruptedException {
        idleUntil(submitLogin(username, password)::isFinishing);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Measures and lays out a view, so that a RecyclerView binds its rows. */
    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
