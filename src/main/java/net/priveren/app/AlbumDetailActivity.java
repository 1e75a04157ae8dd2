/*
 * Shows one album's tracks. The album id, name, art file name and circle arrive as a string array
 * in the launching intent, and the screen then fetches the album's JSON from an endpoint keyed by
 * a stored API key. The small cover is loaded as a bitmap so a palette colour can be taken from it
 * for the toolbar, status bar and root background, while a larger cover cross-fades in. Tracks are
 * parsed into the static AlbumDetailListContent lists, which the adapter reads directly; onCreate
 * clears those lists first, and the adapter is notified once parsing ends. With no network, a
 * failed request or unreadable JSON, the progress bar gives way to a retry container whose button
 * calls jsonCall again, and onDestroy cancels the request and stops the queue.
 */
package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.core.widget.NestedScrollView;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import net.priveren.app.dummy.AlbumDetailListContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumDetailActivity extends AppCompatActivity {

    /**
     * The most recent request built by jsonCall. Each retry replaces it, and onDestroy cancels the
     * one held here.
     */
    private JsonArrayRequest ArrayRequest;
    /**
     * Created on the first call that finds a network and reused afterwards. A null value tells
     * onDestroy there is nothing to stop.
     */
    private RequestQueue requestQueue;
    public String URL_DATA; // built in onCreate from the API key and the album id
    /**
     * Assigned in onCreate before jsonCall runs, because the response handler notifies its
     * adapter.
     */
    public RecyclerView recyclerView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_detail);
        // The item lists are static and outlive this activity, so tracks from a previously opened
        // album would otherwise still be listed.
        AlbumDetailListContent.ITEMS.clear();
        AlbumDetailListContent.ITEM_MAP.clear();

        // get the album data passed in the intent
        final Intent intent = getIntent();
        // The array must hold at least four entries, in the order id, name, art file name and
        // circle. It is indexed without a length check.
        final String[] message = intent.getStringArrayExtra(AlbumDetailRecyclerViewAdapter.EXTRA_MESSAGE);

        final String ALBUM_ID = message[0];
        final String ALBUM_NAME = message[1];
        final String ALBUM_ART = message[2];
        final String CIRCLE = message[3];

        final String ALBUM_ART_URL;
        final String ALBUM_ART_FULL_URL;

        // With no art file name, both sizes fall back to the same placeholder link. Otherwise the
        // file name is appended to a 200 or 500 size base link.
        if (ALBUM_ART.isEmpty()) {
            ALBUM_ART_URL = getString(R.string.no_album_art_link);
            ALBUM_ART_FULL_URL = getString(R.string.no_album_art_link);
        } else {
            ALBUM_ART_URL = getString(R.string.album_200_link) + ALBUM_ART;
            ALBUM_ART_FULL_URL = getString(R.string.album_500_link) + ALBUM_ART;
        }

        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.shared_preference_groupname), Context.MODE_PRIVATE);
        // If no key has been stored, "0" is used in the URL, so the request is still sent.
        final String API_KEY = prefs.getString("APIKEY", "0");
        // The URL has the form base + key + "/" + album id + "/".
        URL_DATA = getString(R.string.api_album_link) + API_KEY + "/" + ALBUM_ID + "/";

        final ImageView ALBUM_ART_VIEW = (ImageView) findViewById(R.id.album_art);
        final ImageView ALBUM_ART_FULL_VIEW = (ImageView) findViewById(R.id.album_art_full);
        // These options are shared by both cover loads. A transparent pixel fills the view while
        // loading and after a failure, and DiskCacheStrategy.ALL caches both the downloaded and
        // the cropped image.
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.transparent_pixel)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.transparent_pixel);

        // The cover is requested as a Bitmap because Palette needs pixel data, which a Drawable
        // result would not give directly.
        Glide.with(this)
                .asBitmap()
                .load(ALBUM_ART_URL)
                .apply(options)
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        startPostponedEnterTransition();
                        // Returning false lets Glide go on to show the error drawable in the view.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        // This is the fallback: if no swatch is found, the root background still
                        // gets the primary dark colour.
                        int detailColor = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark);
                        if (resource != null){
                            // Swatches are tried in order: dark vibrant, then dark muted, then
                            // dominant. The first non-null one colours the toolbar and status bar
                            // and becomes detailColor.
                            Palette palette = Palette.from(resource).generate();
                            // try darkVibrant first, then darkMuted, then dominant
                            Palette.Swatch swatch = palette.getDarkVibrantSwatch();

                            if(swatch != null){
                                detailColor = swatch.getRgb();
                                Toolbar toolbar = (Toolbar) AlbumDetailActivity.this.findViewById(R.id.toolbar);
                                toolbar.setBackgroundColor(swatch.getRgb());
                                AlbumDetailActivity.this.getWindow().setStatusBarColor(swatch.getRgb());
                                Log.d("SWATCH", Integer.toString(detailColor));
                            } else {
                                swatch = palette.getDarkMutedSwatch();
                                if(swatch != null){
                                    detailColor = swatch.getRgb();
                                    Toolbar toolbar = (Toolbar) AlbumDetailActivity.this.findViewById(R.id.toolbar);
                                    toolbar.setBackgroundColor(swatch.getRgb());
                                    AlbumDetailActivity.this.getWindow().setStatusBarColor(swatch.getRgb());
                                    Log.d("SWATCH", Integer.toString(detailColor));
                                } else {
                                    swatch = palette.getDominantSwatch();
                                    if(swatch != null){
                                        detailColor = swatch.getRgb();
                                        Toolbar toolbar = (Toolbar) AlbumDetailActivity.this.findViewById(R.id.toolbar);
                                        toolbar.setBackgroundColor(swatch.getRgb());
                                        AlbumDetailActivity.this.getWindow().setStatusBarColor(swatch.getRgb());
                                        Log.d("SWATCH", Integer.toString(detailColor));


                                    } else {
                                        Log.d("SWATCH", "Was NULL");
                                    }
                                }
                            }
                            // This runs whenever a bitmap arrives, so the background is set even
                            // when every swatch is null.
                            recyclerView.getRootView().setBackgroundColor(detailColor);

                        }

                        // False means Glide still places the bitmap into ALBUM_ART_VIEW. Returning
                        // true would leave the view empty.
                        return false;
                    }
                })
                .into(ALBUM_ART_VIEW);

        // With cross-fade enabled, the placeholder fades out while the full cover fades in, rather
        // than the cover being drawn over it.
        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
        Glide.with(this)
                .load(ALBUM_ART_FULL_URL)
                .transition(DrawableTransitionOptions.withCrossFade(factory))
                .apply(options)
                .into(ALBUM_ART_FULL_VIEW);
        // Shared-element transitions pair views by transition name, so these strings must equal
        // the names given to the matching views on the screen that launched this one.
        ALBUM_ART_VIEW.setTransitionName(getString(R.string.activity_image_trans));
        findViewById(R.id.toolbar).setTransitionName(getString(R.string.activity_album_name_trans));
        findViewById(R.id.gradient_black).setTransitionName(getString(R.string.activity_gradient_trans));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The album name is the toolbar title. The circle goes into the separate text view below.
        toolbar.setTitle(ALBUM_NAME);
        setSupportActionBar(toolbar);

        TextView circleInfo = (TextView) findViewById(R.id.circleInfo);
        circleInfo.setText(CIRCLE);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        Context context = getApplicationContext();
        recyclerView = (RecyclerView) findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps a reference to the static ITEMS list, so tracks added by jsonCall
        // appear once notifyDataSetChanged is called.
        RecyclerView.Adapter adapter = new AlbumDetailRecyclerViewAdapter(AlbumDetailListContent.ITEMS);
        recyclerView.setAdapter(adapter);
        // This fetches the tracks after the adapter is attached, because the response handler
        // notifies recyclerView's adapter.
        jsonCall();

    }

    /**
     * This also returns true while a connection is still being made, so a request can still fail.
     * Such failures show the retry container.
     */
    private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and in that case
        // false is returned.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void jsonCall() {
        // Online, a request is queued. Offline, no request is made and the retry container is
        // shown straight away.
        if(isNetworkAvailable()){
            LinearLayout ll = findViewById(R.id.no_connection_container);
            // This hides a retry container that an earlier failed attempt left visible.
            ll.setVisibility(View.INVISIBLE);
            Log.d("JSONCALL", "Called jsonCall");

            // A URL-only JsonArrayRequest is a GET. Volley delivers both listeners on the main
            // thread, which is why they can update views directly.
            ArrayRequest = new JsonArrayRequest(URL_DATA, new Response.Listener<JSONArray>() {

                @Override
                public void onResponse(JSONArray response)
                {
                    JSONObject jsonObject;
                    try
                    {
                        // Only the first element is read. An empty array throws a JSONException
                        // here, which leads to the retry path.
                        jsonObject = response.getJSONObject(0);
                        // getString throws on a missing key, which jumps to the catch. Tracks
                        // added before that point are dropped there and retry is offered.
                        String ID = jsonObject.getString("ID");
                        String NAME = jsonObject.getString("NAME");
                        String YEAR = jsonObject.getString("YEAR");
                        String NUMTRACKS = jsonObject.getString("NUMTRACKS");
                        String ALBUMART = jsonObject.getString("ALBUMART");

                        TextView year = (TextView) findViewById(R.id.yearInfo);
                        year.setText(YEAR);
                        // An empty year leaves the view at its layout visibility, so no blank line
                        // is shown.
                        if(!YEAR.isEmpty())
                            year.setVisibility(View.VISIBLE);

                        // Every track needs all nine keys below. One missing key aborts the whole
                        // list through the catch.
                        JSONArray trackArray = jsonObject.getJSONArray("TRACKS");
                        for(int i=0;i<trackArray.length();i++)
                        {
                            jsonObject = trackArray.getJSONObject(i);

                            String track = jsonObject.getString("TRACK");
                            String title = jsonObject.getString("TITLE");
                            String artist = jsonObject.getString("ARTIST");
                            String durationSeconds = jsonObject.getString("DURATION");
                            String translation = jsonObject.getString("TRANSLATION");
                            String arrangement = jsonObject.getString("ARRANGEMENT");
                            String lyrics = jsonObject.getString("LYRICS");
                            String vocals = jsonObject.getString("VOCALS");

                            String station = jsonObject.getString("STATION");

                            // format the duration in seconds as m:ss
                            String duration;
                            // The seconds part is zero-padded. For example, 185 gives 185 / 60 = 3
                            // and 185 % 60 = 5, which is below 10, so the result is "3:05". A
                            // value of 200 gives "3:20".
                            if (Integer.parseInt(durationSeconds) % 60 < 10) {
                                duration = (int) Math.floor(Integer.parseInt(durationSeconds) / 60) + ":" + 0 + Integer.parseInt(durationSeconds) % 60;
                            } else {
                                duration = (int) Math.floor(Integer.parseInt(durationSeconds) / 60) + ":" + Integer.parseInt(durationSeconds) % 60;
                            }
                            AlbumDetailListContent.AlbumDetailListItem item = new AlbumDetailListContent.AlbumDetailListItem(track, title, artist, duration, translation, arrangement, lyrics, vocals, station);
                            AlbumDetailListContent.addItem(item);
                            Log.d("JSONCALL", "Added " + title + " by "  + artist);
                        }
                        // The adapter is notified once for the whole list, and only after every
                        // track parsed. The progress bar is then removed from the layout.
                        recyclerView.getAdapter().notifyDataSetChanged();
                        ContentLoadingProgressBar cllpb = findViewById(R.id.loadingBar);
                        cllpb.setVisibility(View.GONE);
                        Log.d("JSONCALL", "Loop is done running at " + response.length() + " iterations.");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Log.d("JSONCALL", "Incomplete (1)");
                        // Tracks added before the failing entry are removed. This keeps a later
                        // retry from listing them twice.
                        AlbumDetailListContent.ITEMS.clear();
                        AlbumDetailListContent.ITEM_MAP.clear();
                        showRetry();
                    }
                    Log.d("JSONCALL", "Done with try/catch blocks");
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error)
                {

                    error.printStackTrace();
                    // Network, HTTP and parse failures from Volley arrive here. Nothing was added
                    // to the lists, so only the retry UI is needed.
                    showRetry();
                }
            });
            Log.d("JSONCALL", "Done with arrayRequest portion of code");
            // One queue serves every call, including retries, and is stopped in onDestroy.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            requestQueue.add(ArrayRequest);
            NestedScrollView nsv = findViewById(R.id.mainScrollView);
            // This brings the view back to the top so the list is seen loading from its start,
            // which also matters on a retry.
            nsv.smoothScrollTo(0,0);
        } else {
            // setOnClickListener replaces any earlier listener, so repeated offline attempts leave
            // one handler on the button.
            Toast.makeText(getApplicationContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
            final LinearLayout ll = findViewById(R.id.no_connection_container);

            final View pb = findViewById(R.id.loadingBar);
            pb.setVisibility(View.INVISIBLE);
            ll.setVisibility(View.VISIBLE);
            Button retry = findViewById(R.id.no_connection_button);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress bar is shown again before the new attempt. jsonCall hides it
                    // only once tracks load, or hands over to the retry container.
                    pb.setVisibility(View.VISIBLE);
                    ll.setVisibility(View.INVISIBLE);
                    jsonCall();
                }
            });
        }
    }

    /**
     * Shown when the request fails or its answer can't be read: the progress bar gives way to the
     * retry container, and retry fetches again.
     */
    private void showRetry() {
        // The toast text differs from the offline case, so the user can tell a failed fetch from a
        // missing connection.
        Toast.makeText(getApplicationContext(), getString(R.string.information_unavailable), Toast.LENGTH_SHORT).show();
        final LinearLayout ll = findViewById(R.id.no_connection_container);
        final View pb = findViewById(R.id.loadingBar);
        pb.setVisibility(View.INVISIBLE);
        ll.setVisibility(View.VISIBLE);
        Button retry = findViewById(R.id.no_connection_button);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pb.setVisibility(View.VISIBLE);
                ll.setVisibility(View.INVISIBLE);
                jsonCall();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending request is cancelled and the queue's threads are stopped.
        if (requestQueue != null) {
            // ArrayRequest is set before the queue is created, so it is non-null whenever
            // requestQueue is.
            ArrayRequest.cancel();
            requestQueue.stop();
        }
    }

}
