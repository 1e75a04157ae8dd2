/*
 * Builds the ongoing "now playing" media notification from the song fields held statically in
 * StationFragment, and pushes the same title, artist, album and artwork to MediaPlayerService's
 * media session. createNotification reads that shared state and makes sure the notification
 * channel exists on Android 8.0 and later. It stores the result in the static notification field
 * rather than posting it. removeNotification cancels whatever was posted under NOTIFICATION_ID.
 * The channel id string must stay identical in createChannel and the builder.
 */
package net.priveren.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;

import androidx.media.app.NotificationCompat;

public class PlayerNotification {

    NotificationManager mNotificationManager;
    /**
     * Id that removeNotification cancels; whatever posts the notification must use this same id
     * for the cancel to reach it.
     */
    public static final int NOTIFICATION_ID = 103;

    /**
     * Latest notification built by createNotification, replaced on every call; it is only built
     * here, never shown.
     */
    public static Notification notification;

    public static void createNotification(Context mContext) {

        PendingIntent stopAudioPendingIntent = null;
        PendingIntent contentIntent;
        // The subtitle shows the artist alone, or "artist | circle" when the two differ: artist
        // "A" with circle "B" gives "A | B", while both "A" gives just "A".
        String contentText = StationFragment.songArtist;
        if (!StationFragment.songArtist.equals(StationFragment.songCircle)) {
            contentText = StationFragment.songArtist + " | " + StationFragment.songCircle;
        }

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        // Tapping the notification opens MainActivity as the root of a fresh task, clearing any
        // activities already in it.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        contentIntent = PendingIntent.getActivity(mContext,
                0, notificationIntent,
                0);

        // Channels exist only from API 26; on older versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            createChannel(mNotificationManager);
        }

            // The Stop action sends a broadcast with this action string, reaching whichever
            // receiver is registered for it without opening any screen.
            Intent stopAudio = new Intent(MainActivity.Broadcast_STOP_AUDIO);
            stopAudioPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                    stopAudio, 0);

        androidx.core.app.NotificationCompat.Builder mBuilder = new androidx.core.app.NotificationCompat.Builder(mContext, "GR_PLAYING_NOTIFICATION");
        // Index 0 in setShowActionsInCompactView is the Stop action added just above, so it stays
        // visible when collapsed; the session token ties the notification to the player's media
        // session.
        notification = mBuilder.setSmallIcon(R.drawable.ic_stat_call_white)
                .addAction(R.drawable.ic_stop_square_24dp, "Stop", stopAudioPendingIntent)
                .setStyle(new NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0)
                .setMediaSession(MediaPlayerService.mediaSession.getSessionToken()))
                .setContentTitle(StationFragment.songTitle)
                .setContentText(contentText)
                .setVibrate(null)
                .setBadgeIconType(androidx.core.app.NotificationCompat.BADGE_ICON_SMALL)
                .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(StationFragment.currentAlbumArt)
                .setContentIntent(contentIntent).build();

        // The media session gets the same song fields so lock screen and other controllers match
        // the notification.
        MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, StationFragment.songTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, StationFragment.songArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, StationFragment.songAlbum)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, StationFragment.currentAlbumArt )
                .build();

        //Set the Media Session for metadata
        MediaPlayerService.mediaSession.setMetadata(mediaMetadata);
    }

    public static void removeNotification() {
        NotificationManager mNotificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(NOTIFICATION_ID);
        Log.d("SERVICE", "Foreground Service Stopped");
    }

    /**
     * Re-registering the same channel id on every call does not create duplicates; the system
     * keeps one channel per id.
     */
    @TargetApi(26)
    private static void createChannel(NotificationManager notificationManager) {
        String name = MyApplication.getAppContext().getString(R.string.notification_channel_name);
        String description = "Notification for \"Now Playing\" information";
        int importance = NotificationManager.IMPORTANCE_LOW;

        NotificationChannel mChannel = new NotificationChannel("GR_PLAYING_NOTIFICATION", name, importance);

        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.MAGENTA);
        mChannel.enableVibration(false);
        notificationManager.createNotificationChannel(mChannel);
    }

}
