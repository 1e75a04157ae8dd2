/*
 * Each start command reloads the audio list and index from StorageUtil and stops if the index is
 * out of range. Otherwise it makes sure the static media session exists, goes foreground with the
 * player notification, and swaps any current player for a new one. The new player prepares the
 * chosen entry's URL asynchronously and starts in onPrepared. onDestroy undoes each of these steps
 * and sets the static session back to null.
 */
package net.priveren.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the entry of the stored audio list at the stored index (see MainActivity.playAudio) as a
 * foreground service with the "Now Playing" notification. It stops on stopService and on the
 * notification's Stop broadcast.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Static so that the notification builders can attach its token while the service runs.
     */
    public static MediaSessionCompat mediaSession;

    /**
     * Holds one player at a time; releasePlayer frees it before a new one is made and again on
     * destroy.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Lets the notification's Stop action end the service, with onDestroy then doing the cleanup.
     */
    private final BroadcastReceiver stopAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per instance and unregistered in onDestroy, so the pair stays balanced.
        registerReceiver(stopAudioReceiver, new IntentFilter(MainActivity.Broadcast_STOP_AUDIO));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        StorageUtil storage = new StorageUtil(getApplicationContext());
        ArrayList<Audio> audioList = storage.loadAudio();
        int audioIndex = storage.loadAudioIndex();
        // An index of -1, meaning none was stored, or one past the list's end stops the service
        // before it goes foreground.
        if (audioIndex < 0 || audioIndex >= audioList.size()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Created only once across repeated start commands; because onDestroy nulls it, the next
        // service instance makes a fresh one.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaPlayerService");
            mediaSession.setActive(true);
        }
        PlayerNotification.createNotification(this);
        // Runs on every start command, so the service keeps foreground status for as long as it
        // plays.
        startForeground(PlayerNotification.NOTIFICATION_ID, PlayerNotification.notification);

        // A second start command stops and frees the previous player, so only the newly chosen
        // entry plays.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        try {
            mediaPlayer.setDataSource(audioList.get(audioIndex).getData());
            // prepareAsync returns at once; playback starts in onPrepared, so a slow stream does
            // not hold the main thread.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("SERVICE", "Could not open the stream", e);
            // An unreadable data source ends the service, and onDestroy then clears the
            // notification and session.
            stopSelf();
        }
        // Not sticky, so the system does not recreate the service after its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        player.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopAudioReceiver);
        releasePlayer();
        stopForeground(true);
        PlayerNotification.removeNotification();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            // stop is called only while playing; a player that is still preparing is released
            // directly.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is driven only by start, stop and the Stop broadcast.
        return null;
    }
}
