/*
 * Shows what a streaming station is playing now, starts and stops a playback service, and sends
 * the user's song ratings. onCreateView starts a JsonTask on the now-playing URL. Its
 * onPostExecute parses the reply into the static song fields and calls refreshPlayerData. That
 * method fills the views, starts a DownLoadImageTask for the album art and starts a CountDownTimer
 * for the seconds left in the song; when the timer finishes it fetches again, so the fetches
 * repeat once per song. The image task stores the scaled art in currentAlbumArt and, while
 * MediaPlayerService runs in the foreground, calls showNotification to post the media notification
 * and session metadata. Rating bar changes go out as Volley POSTs on a queue that onDestroy stops.
 */
package net.priveren.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.media.MediaMetadataCompat;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.content.Context.MODE_PRIVATE;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link StationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StationFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back for the two string arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Both are reassigned on every showNotification call, so each call builds a fresh notification
     * rather than editing the last one.
     */
    NotificationCompat.Builder mBuilder;
    NotificationManager mNotificationManager;
    /**
     * Now-playing state written by JsonTask.onPostExecute and read by refreshPlayerData,
     * showNotification, startService and submitRating. Being static, it is shared by every
     * instance of this fragment. songCurrent and songDuration hold whole seconds as decimal
     * strings and are parsed with Integer.parseInt wherever they are used.
     */
    public static String songId;
    public static String albumId;
    public static String songTitle;
    public static String songArtist;
    public static String songAlbum;
    public static String songAlbumArt;
    public static String songCircle;
    public static String songCurrent;
    public static String songDuration;
    PowerManager pm;
    PowerManager.WakeLock wl;
    /**
     * The 500x500 art built by DownLoadImageTask, used as the notification's large icon and as the
     * session's album art.
     */
    public static Bitmap currentAlbumArt;
    /**
     * The one countdown for the current song. refreshPlayerData cancels whatever timer is stored
     * here before it stores a new one, so a new song's countdown replaces the old one instead of
     * running beside it.
     */
    public static CountDownTimer cdt;

    /**
     * Reset to 0 when a song ends or a rating fails; those programmatic resets do not send a
     * rating because the listener checks fromUser.
     */
    private RatingBar ratingBar;
    /**
     * Stays null until the first rating is sent; submitRating creates it lazily and onDestroy
     * stops it.
     */
    private RequestQueue requestQueue;



    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    private ImageView btnPlayer;
    String jsonResult;

    private boolean initialStage = true;
    private boolean playPause;
    private String stationUrl = "http://stream.example:8000/1/stream.mp3";

    public StationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment StationFragment.
     */
    public static StationFragment newInstance(String param1, String param2) {
        StationFragment fragment = new StationFragment();
        // The values go through setArguments rather than fields, so the framework can supply them
        // again when it recreates the fragment with the empty constructor.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the fragment was built with the plain constructor; both params
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // KEEPSCREENON in the app's private preferences defaults to false when it was never
        // written.
        SharedPreferences shared = getContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
        Boolean doNotSleep = shared.getBoolean("KEEPSCREENON",false);

        // The keep-screen-on flag is added only when the preference is true and the service runs
        // in the foreground; every other combination clears it. For example, preference true with
        // the service stopped clears the flag.
        if(!isServiceRunningInForeground(getActivity().getApplicationContext(), MediaPlayerService.class)){
            if(doNotSleep) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on disabled");
            }
            else{
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on staying disabled");
            }
        }
        else{
            if(doNotSleep) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on enabled");
            }
            else{
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on staying disabled");
            }
        }

    }

    /**
     * Posts the playing notification and copies the song fields into
     * MediaPlayerService.mediaSession. The only caller is DownLoadImageTask, after it checks that
     * the service runs in the foreground and after currentAlbumArt holds the new song's art.
     */
    void showNotification(String title, String desc){
        // Must match the channel id that createChannel registers, or the notification has no
        // channel from API 26 on.
        String CHANNEL_ID = "GR_PLAYING_NOTIFICATION";

        //Create the intent that'll fire when the user taps the notification//

        Intent intent = new Intent(getActivity(), MainActivity.class);
        // Tapping the notification clears the existing task and starts MainActivity in a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);

        mNotificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and createChannel is marked
        // @TargetApi(26), so it runs only behind this check. Creating a channel with the same id
        // again on later calls is allowed by the platform.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            createChannel(mNotificationManager);

        }

        // The Stop action sends the Broadcast_STOP_AUDIO broadcast instead of opening a screen.
        Intent stopBroadcastIntent = new Intent(MainActivity.Broadcast_STOP_AUDIO);
        PendingIntent stopIntent = PendingIntent.getBroadcast(getContext(),0,stopBroadcastIntent,0);

        // Stop is the only action added, so index 0 in setShowActionsInCompactView keeps it
        // visible when collapsed. The session token ties the notification to the media session.
        mBuilder =
                new NotificationCompat.Builder(getActivity(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_call_white)
                        .addAction(R.drawable.ic_stop_square_24dp, "Stop",stopIntent)
                        .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0)
                                .setMediaSession(MediaPlayerService.mediaSession.getSessionToken()))
                        .setContentTitle(title)
                        .setContentText(desc)
                        .setVibrate(null)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setLargeIcon(currentAlbumArt)
                        .setContentIntent(pendingIntent);

        // Posting under the fixed PlayerNotification.NOTIFICATION_ID replaces any notification
        // already shown with that id, so each new song updates one notification rather than adding
        // another.
        mNotificationManager.notify(PlayerNotification.NOTIFICATION_ID,mBuilder.build());






        // Built from the same static fields as the notification text, so the session shows the
        // same song and art.
        MediaMetadataCompat metaData = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songTitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, songArtist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, songAlbum)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentAlbumArt)
                .build();

        MediaPlayerService.mediaSession.setMetadata(metaData);

    }

    /**
     * Registers the playing channel with default importance, lights on in magenta and vibration
     * off; the vibration setting matches setVibrate(null) on the builder.
     */
    @TargetApi(26)
    private void createChannel(NotificationManager notificationManager) {
        String description = getString(R.string.notification_channel_desc);
        String name = getString(R.string.notification_channel_name);

        String id = "GR_PLAYING_NOTIFICATION";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.setDescription(description);

        mChannel.enableLights(true);
        // Sets the notification light color for notifications posted to this
        // channel, if the device supports this feature.
        mChannel.setLightColor(Color.MAGENTA);

        mChannel.enableVibration(false);

        notificationManager.createNotificationChannel(mChannel);
    }


    /**
     * Starts MediaPlayerService with the title and an "artist | circle" message as extras. From
     * API 26 a service started this way must go through startForegroundService, and the platform
     * then expects the service to call startForeground promptly.
     */
    public void startService(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), MediaPlayerService.class);
            serviceIntent.putExtra("title",songTitle);
            // This message always joins artist and circle with " | ", even when the two are equal.
            serviceIntent.putExtra("message",songArtist + " | " + songCircle);
            getActivity().startForegroundService(serviceIntent);
        } else {
            // Pre-O behavior.
            Intent serviceIntent = new Intent(getActivity().getApplicationContext(), MediaPlayerService.class);
            serviceIntent.putExtra("title",songTitle);
            serviceIntent.putExtra("message",songArtist + " | " + songCircle);
            getActivity().startService(serviceIntent);
        }
    }


    /**
     * Stops the service by its class. The play button changes its icon right after this call,
     * without waiting for the service to end.
     */
    public void stopService(View view) {
        Intent serviceIntent = new Intent(getActivity().getApplicationContext(), MediaPlayerService.class);
        getActivity().stopService(serviceIntent);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_station, container, false);
        // Kept final so the click listener can cast the host to MainActivity.
        final Activity act = getActivity();
        btnPlayer = (ImageView) view.findViewById(R.id.playButton);

        SharedPreferences shared = getContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
        Boolean doNotSleep = shared.getBoolean("KEEPSCREENON",false);

        // The first icon shows the service's real state: the stop icon if it runs in the
        // foreground, the play icon otherwise.
        if(!isServiceRunningInForeground(getActivity().getApplicationContext(), MediaPlayerService.class)){
            btnPlayer.setImageResource(R.drawable.ic_play_white_24dp);
            if(doNotSleep) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on enabled");
            }
        }
        else{
            btnPlayer.setImageResource(R.drawable.ic_stop_white_24dp);
            if(doNotSleep) {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Log.d("KEEPON", "Screen on disabled");
            }
        }


        //Set listener
        btnPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network nothing starts or stops; a toast appears and the icon is set
                // back to play.
                if (isNetworkAvailable()){
                    SharedPreferences shared = getContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
                    Boolean doNotSleep = shared.getBoolean("KEEPSCREENON",false);

                    // The foreground state of the service, not a local flag, decides whether a
                    // press starts or stops playback.
                    if(!isServiceRunningInForeground(getActivity().getApplicationContext(), MediaPlayerService.class)){
                        Log.e("BUTTON_PRESSED", "Playing audio...");
                        // The host activity must be a MainActivity for these casts. Its loadAudio
                        // and playAudio(0) are called after the service start is requested.
                        startService(view);
                        ((MainActivity)act).loadAudio();
                        ((MainActivity)act).playAudio(0);
                        btnPlayer.setImageResource(R.drawable.ic_stop_white_24dp);
                        if(doNotSleep) {
                            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Log.d("KEEPON", "Screen on enabled");
                        }
                    }
                    else{
                        Log.e("BUTTON_PRESSED", "Stopping audio...");
                        stopService(view);
                        btnPlayer.setImageResource(R.drawable.ic_play_white_24dp);
                        if(doNotSleep) {
                            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            Log.d("KEEPON", "Screen on disabled");
                        }
                    }
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
                    btnPlayer.setImageResource(R.drawable.ic_play_white_24dp);
                }


            }
        });

        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

        ((LinearLayout)getActivity().findViewById(R.id.no_connection_container)).setVisibility(View.INVISIBLE);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Checking fromUser keeps the programmatic setRating(0) resets from sending a
                // rating.
                if(fromUser){
                    // The float is rounded to an int before sending; for example Math.round(3.5f)
                    // gives 4.
                    submitRating(Math.round(rating));
                }
            }
        });

        //Download JSON description
        if(isNetworkAvailable()){
            // This is the first now-playing fetch; after it, each fetch comes from the countdown's
            // onFinish.
            new JsonTask().execute(getString(R.string.api_playing));
        }
        else{
            Toast.makeText(getContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
            // Offline, the header shows placeholder text and the no-art image, faded in, instead
            // of song data.
            ImageView imageView = (ImageView) view.findViewById(R.id.playerAlbumArt);
            TextView title = (TextView) view.findViewById(R.id.playerSongTitle);
            TextView artist = (TextView) view.findViewById(R.id.playerArtist);
            title.setText(getString(R.string.information_unavailable));
            artist.setText("");
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.grnoalbumart));
            Animation a = AnimationUtils.loadAnimation(getContext(),R.anim.fadein);
            imageView.startAnimation(a);
            imageView.setVisibility(View.VISIBLE);
        }


        view.findViewById(R.id.playerSongTitle).setSelected(true); //Causes the text area to marquee if it exceeds the max width assigned

        return view;
    }

    /**
     * Forwards the Uri to the host only when one was registered in onAttach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements the interface; otherwise it stays null
        // and onButtonPressed does nothing.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to an activity it has left.
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending ratings are cancelled, so no reply reaches a fragment that has left its
        // activity, and the queue's threads are stopped.
        if (requestQueue != null) {
            // The tag used here is the fragment itself, the same object submitRating passes to
            // setTag.
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    /**
     * Pushes the static song fields into the views, formats the times, sets the progress bar and
     * restarts the countdown. It needs getView() to be non-null and songCurrent and songDuration
     * to be numeric strings, and it runs from JsonTask.onPostExecute.
     */
    public void refreshPlayerData(){
        //Album Art
        try{
            // An NPE in this block, for example from a missing view, skips the art download but
            // still lets the text update below run.
            ImageView imageView = (ImageView) getView().findViewById(R.id.playerAlbumArt);
            Log.d("SETALBUMART",songAlbumArt);
            new DownLoadImageTask(imageView).execute(songAlbumArt);
        }
        catch (NullPointerException e){}


        TextView title = (TextView) getView().findViewById(R.id.playerSongTitle);
        TextView artist = (TextView) getView().findViewById(R.id.playerArtist);
        TextView circle = (TextView) getView().findViewById(R.id.playerCircle);
        final TextView playerCurrent = (TextView) getView().findViewById(R.id.playerTime);
        TextView playerDuration = (TextView) getView().findViewById(R.id.playerDuration);

        title.setText(songTitle);
        artist.setText(songArtist);

        // Html.fromHtml followed by toString keeps only the text, so a circle sent as a link shows
        // just its label.
        circle.setText(Html.fromHtml(songCircle).toString()); //Parse out the circle link

        // Shows m:ss, using integer division for the minutes and a leading zero for seconds below
        // 10. For example 125 gives 2 and 5, shown as "2:05", and 600 gives "10:00".
        if(Integer.parseInt(songCurrent) % 60 < 10)
            playerCurrent.setText((int) Math.floor(Integer.parseInt(songCurrent) / 60) + ":0" + Integer.parseInt(songCurrent) % 60);
        else
            playerCurrent.setText((int) Math.floor(Integer.parseInt(songCurrent) / 60) + ":" + Integer.parseInt(songCurrent) % 60);

        if(Integer.parseInt(songDuration) % 60 < 10)
            playerDuration.setText((int) Math.floor(Integer.parseInt(songDuration) / 60) + ":0" + Integer.parseInt(songDuration) % 60);
        else
            playerDuration.setText((int) Math.floor(Integer.parseInt(songDuration) / 60) + ":" + Integer.parseInt(songDuration) % 60);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.playerProgress);
        // The bar runs in whole seconds, with duration as the maximum and elapsed time as the
        // progress.
        progressBar.setMax(Integer.parseInt(songDuration));
        progressBar.setProgress(Integer.parseInt(songCurrent));

        // The remaining time in milliseconds. With duration 240 and played 200 it is 40 × 1000 =
        // 40000, so the next fetch is due 40 seconds later.
        int millisDelta = (Integer.parseInt(songDuration) - Integer.parseInt(songCurrent)) * 1000;

        Log.d("TimeTest", "" + millisDelta);

        // On the first call cdt is still null; the NPE is caught and logged, and the new timer is
        // created below.
        try {
            cdt.cancel();
        }
        catch (NullPointerException e){
            Log.e("CDT", "No CDT set");
        }



            // Ticks every second until the song's remaining time is up. Elapsed time advances by
            // counting ticks, and each fetch started in onFinish sets it again from the server's
            // PLAYED value.
            cdt = new CountDownTimer(millisDelta, 1000) {


            @Override
            public void onTick(long l) {
                //Update playback time/progress bar (or increment in place)
                songCurrent = Integer.toString(Integer.parseInt(songCurrent) + 1);
                if(Integer.parseInt(songCurrent) % 60 < 10)
                    playerCurrent.setText((int) Math.floor(Integer.parseInt(songCurrent) / 60) + ":0" + Integer.parseInt(songCurrent) % 60);
                else
                    playerCurrent.setText((int) Math.floor(Integer.parseInt(songCurrent) / 60) + ":" + Integer.parseInt(songCurrent) % 60);

                // Once the view is gone, getView returns null; the timer then cancels itself,
                // which stops later ticks and the onFinish fetch.
                try{
                    ((ProgressBar) getView().findViewById(R.id.playerProgress)).setProgress(Integer.parseInt(songCurrent));
                }
                catch (NullPointerException e){
                    Log.e("StationFragment","Caught NPE");
                    cdt.cancel();
                }

                // Matches the icon to the service state every second, so a change made outside
                // this button shows up within a tick. Any failure, such as a detached fragment, is
                // logged and ignored.
                try {
                    if(!isServiceRunningInForeground(getActivity().getApplicationContext(), MediaPlayerService.class)) {
                        btnPlayer.setImageResource(R.drawable.ic_play_white_24dp);
                    }
                    else {
                        btnPlayer.setImageResource(R.drawable.ic_stop_white_24dp);
                    }
                }
                catch(Exception e){
                    Log.d("BTN_REFRESH","Button refresh check could not complete.");
                }

            }

            @Override
            public void onFinish() {
                //Calls JsonTask
                if (isNetworkAvailable()){
                    new JsonTask().execute(getString(R.string.api_playing));
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                }

                // setRating(0) arrives with fromUser false, so it clears the bar without sending a
                // rating.
                ratingBar.setRating(0); //Reset rating for next song
            }
        }.start();


    }

    /**
     * Scans the running services for one whose class name matches and returns true only if it is
     * in the foreground. A service that was started but is not in the foreground gives false.
     */
    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * Reads the body of the given URL as text on a background thread; onPostExecute parses it on
     * the main thread.
     */
    class JsonTask extends AsyncTask<String, String, String> {

        /**
         * Records the requested URL so onPostExecute can check which endpoint the result came
         * from.
         */
        private String urlSource;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {

            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                URL url = new URL(params[0]);
                urlSource = url.toString();

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();


                // For HTTP error statuses HttpURLConnection throws an IOException here, which
                // leads to the null return.
                InputStream stream = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(stream));

                // Joins the lines with "\n" after each, so line breaks are kept, though a missing
                // final newline becomes one.
                StringBuffer buffer = new StringBuffer();
                String line = "";

                while ((line = reader.readLine()) != null) {
                    buffer.append(line+"\n");
                    Log.d("Response: ", "> " + line);

                }

                // Even after this return, the finally block still disconnects and closes the
                // reader.
                return buffer.toString();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Any failure returns null. new JSONObject(null) then lands in the
            // NullPointerException handler in onPostExecute, which logs it.
            return null;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            Log.d("JsonUrlSource",urlSource);

            // Only the now-playing URL is parsed, and only while the fragment is still attached.
            // urlSource is set in doInBackground, which happens before this runs.
            if(getActivity() != null && urlSource.equals(getString(R.string.api_playing))) {
                try{
                    //Take the JSON and convert to String
                    JSONObject rootObject = new JSONObject(result);

                    JSONObject songInfo = rootObject.getJSONObject("SONGINFO");
                    JSONObject songData = rootObject.getJSONObject("SONGDATA");


                    songId = songData.getString("SONGID");
                    albumId = songData.getString("ALBUMID");
                    songTitle = songInfo.getString("TITLE");
                    songArtist = songInfo.getString("ARTIST");
                    songAlbum = songInfo.getString("ALBUM"); //for metadata
                    songCircle = songInfo.getString("CIRCLE");
                    JSONObject songTimes = rootObject.getJSONObject("SONGTIMES");
                    songCurrent = songTimes.getString("PLAYED");
                    songDuration = songTimes.getString("DURATION");
                    String albumArtPath = rootObject.getJSONObject("MISC").getString("ALBUMART");
                    // An empty art path selects the no-art link; any other path is appended to the
                    // album_500_link prefix.
                    if(albumArtPath == null || albumArtPath.equals("")){
                        songAlbumArt = getString(R.string.no_album_art_link);
                    }
                    else{
                        songAlbumArt = getString(R.string.album_500_link) + albumArtPath;
                    }



                    // Updates the views and restarts the countdown, so each successful parse
                    // schedules the next fetch. Since it runs inside this try, the catches below
                    // cover it too.
                    refreshPlayerData();


                    Log.d("JSONTask",songTitle);
                    Log.d("JSONTask", songArtist);
                    Log.d("JSONTask", songCircle);
                    Log.d("JSONTask", songCurrent);
                    Log.d("JSONTask", songDuration);
                    Log.d("JSONTask", songAlbumArt);

                }
                catch (JSONException e) {
                    Log.e("JSON_ONPOSTEXECUTE","JSONException caught while attempting to parse result", e);
                }
                catch (NullPointerException e){
                    Log.e("JSON_ONPOSTEXECUTE","NPE caught while attempting to parse result (API data is null)");
                }
                catch (IllegalStateException e){
                    Log.e("JSON_ONPOSTEXECUTE","ISE caught while attempting to parse result (API data is ???");
                }
            }


        }
    }

    /**
     * Sends a POST with the form fields asi (the stored APPSESSIONID, "0" if missing), song_id and
     * rating. The reply is read as a JSON array whose first object carries RESULT.
     */
    public void submitRating(final int rating){

        if(isNetworkAvailable()) {
            String url = getString(R.string.api_rating);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            //Parse JSON response
                            try {
                                JSONArray responses = new JSONArray(response);
                                JSONObject responseObject = responses.getJSONObject(0);

                                String resultValue = responseObject.getString("RESULT");
                                Log.d("RESULT", resultValue);

                                // "Success" only thanks the user; any other RESULT shows an error
                                // and clears the bar.
                                if (resultValue.equals("Success")) {
                                    Toast.makeText(getContext(), getString(R.string.rating_thanks), Toast.LENGTH_SHORT).show();
                                } else {
                                    String errorMessage;
                                    switch (responseObject.getString("RESULT")) {
                                        case "Session Error":
                                            errorMessage = getResources().getString(R.string.rating_session_error);
                                            break;
                                        case "Connection Error":
                                            errorMessage = getResources().getString(R.string.rating_connection_error);
                                            break;
                                        case "Rating Error":
                                            errorMessage = getResources().getString(R.string.rating_rating_error);
                                            break;
                                        case "Song Error":
                                            errorMessage = getResources().getString(R.string.rating_song_error);
                                            break;
                                        case "Temporal Error":
                                            errorMessage = getResources().getString(R.string.rating_temporal_error);
                                            break;
                                        // For RESULT values not listed, the server's ERROR text is
                                        // shown. If ERROR is missing, getString throws and the
                                        // catch below logs it with no toast and no reset.
                                        default:
                                            errorMessage = responseObject.getString("ERROR");
                                            break;
                                    }

                                    // The raw RESULT comes before the message, e.g. "Song Error: "
                                    // followed by the rating_song_error text.
                                    Toast.makeText(getContext(), resultValue + ": " + errorMessage, Toast.LENGTH_SHORT).show();

                                    ratingBar.setRating(0); //Reset on fail
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("JSONCALL", "Error caught");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and HTTP failures land here; clearing the bar keeps it from
                            // showing a rating that was never recorded.
                            Toast.makeText(getContext(), getString(R.string.rating_connection_error), Toast.LENGTH_SHORT).show();
                            ratingBar.setRating(0); //Reset on fail
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    SharedPreferences sharedPreferences = getContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
                    String session = sharedPreferences.getString("APPSESSIONID", "0");
                    params.put("asi", session);
                    params.put("song_id", songId);
                    params.put("rating", Integer.toString(rating));

                    return params;
                }



            };

            // One queue serves every rating and is stopped in onDestroy.
            if (requestQueue == null) {
                // Volley.newRequestQueue creates and starts the queue; later ratings reuse it.
                requestQueue = Volley.newRequestQueue(getContext());
            }
            // Tagging with the fragment lets onDestroy cancel every pending rating in one call.
            stringRequest.setTag(this);
            requestQueue.add(stringRequest);

            Log.d("REQUESTQUEUE", requestQueue.toString());
        }
        else{
            Toast.makeText(getContext(), getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
            ratingBar.setRating(0); //Reset on fail
        }
    }

    /**
     * Downloads the art, centers it in a 500x500 square filled edge to edge, fades it in, keeps it
     * in currentAlbumArt and updates the notification.
     */
    private class DownLoadImageTask extends AsyncTask<String,Void,Bitmap> {

        ImageView imageView;

        public DownLoadImageTask(ImageView imageView){
            // The view stays hidden until new art is ready; if the download fails, onPostExecute
            // returns early and the view stays invisible.
            imageView.setVisibility(View.INVISIBLE);
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap;
            String urlDisplay = urls[0];

            // Try-with-resources closes the stream; any failure to open or decode gives a null
            // bitmap.
            try (java.io.InputStream in = new java.net.URL(urlDisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result){
            //Download or decoding failed, nothing to show
            if(result == null){
                return;
            }

            //We need to detect if the image is less than 500px (w or h) and scale up w/ regard to aspect ratio
            float imageWidth = result.getWidth();
            float imageHeight = result.getHeight();

            float bitmapTargetSize = 500; //500x500 target

            float xScale = bitmapTargetSize / imageWidth; //Get the ratio needed to get to 500px
            float yScale = bitmapTargetSize / imageHeight;

            //Get larger ratio to always hit 500px at highest range
            float biggestScale = Math.max(xScale,yScale);

            //Apply scale multiplier to find new w and h
            float newWidth = imageWidth * biggestScale;
            float newHeight = imageHeight * biggestScale;

            //X and Y offsets to center image once scaled
            float xOffset = (bitmapTargetSize - newWidth) / 2;
            float yOffset = (bitmapTargetSize - newHeight) / 2;

            //Rect to scale image into
            RectF imageRect = new RectF(xOffset,yOffset,xOffset+newWidth,yOffset+newHeight);

            //Blank empty bitmap to draw onto
            Bitmap targetBitmap = Bitmap.createBitmap(500,500,result.getConfig());

            Canvas targetCanvas = new Canvas(targetBitmap);
            // A null source rect draws the whole bitmap into imageRect; the canvas clips any part
            // outside 0..500.
            targetCanvas.drawBitmap(result,null,imageRect,null);


            imageView.setImageBitmap(targetBitmap);

            /* Animate the fade-in */
            Animation animation = AnimationUtils.loadAnimation(MyApplication.getAppContext(), R.anim.fadein);
            imageView.startAnimation(animation);
            imageView.setVisibility(View.VISIBLE);

            currentAlbumArt = targetBitmap; //Needs to store the art as a bitmap for the player notification big icon


            //Notification updater below to combat delays from async when pushing data, the timing all lines up once the album art has been set nicely

            if(getActivity() != null && isServiceRunningInForeground(getActivity().getApplicationContext(), MediaPlayerService.class)) //Prevents creating a notification that was never started; needs the fragment still attached
            {
                String artistCircle;

                if(songArtist.equals(songCircle)){ //Prevents repeating the artist on no-circle songs
                    artistCircle = songArtist;
                }
                else{
                    //Regular circle is present
                    artistCircle = songArtist + " | " + songCircle;
                }

                //Only called in async if we actually do need to update the notification's data
                showNotification(songTitle, artistCircle);

            }
            else{
                Log.d("SHOW_NOTIFICATION", "Notification was not visible, did not update");
            }

        }
    }

    /**
     * True when an active network is connected or connecting. It does not check that the station's
     * servers can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Allows an interaction in this fragment to be communicated
     * to the containing activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The single callback the host receives through onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
