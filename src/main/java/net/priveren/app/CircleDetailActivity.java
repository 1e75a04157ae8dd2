package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import net.priveren.app.dummy.CircleDetailListContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailActivity extends AppCompatActivity {

    public String URL_DATA;
    private JsonArrayRequest request;
    private RequestQueue requestQueue;

    public RecyclerView recyclerView;

    /**
     * circleName is static. It is read by CircleDetailRecyclerViewAdapter when an album is opened,
     * so it holds whatever the most recently created instance stored.
     */
    public static String circleName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_detail);

        // We need to flush our list before we do anything
        CircleDetailListContent.ITEMS.clear();
        // The adapter is bound directly to these static collections. Without the clear, albums
        // from a previously opened circle would still be listed.
        CircleDetailListContent.ITEM_MAP.clear();

        // ...and now we have the extra that was sent to us.
        Intent intent = getIntent();
        // The array must have at least two entries, [0] circle ID and [1] circle name. If the
        // extra is absent, message is null and message[0] throws.
        String[] message = intent.getStringArrayExtra(AlbumRecyclerViewAdapter.EXTRA_MESSAGE);

        // Let's handle that.
        //message[0] = ID
        //message[1] = CircleName
        String circleID = message[0];
        circleName = message[1];

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar shows the circle's title.
        toolbar.setTitle(circleName);
        setSupportActionBar(toolbar);

        // Load API Key, if exists
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
        // With no stored key, the literal "0" goes into the URL path.
        String stored_api_key = prefs.getString("APIKEY", "0");

        // For example, with api_circle_link, key "abc" and circle ID "12", the request goes to
        // <api_circle_link>abc/12/.
        URL_DATA = getString(R.string.api_circle_link) + stored_api_key + "/" + circleID + "/";

        Context mcontext = getApplicationContext();
        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(mcontext));
        // The adapter holds the static ITEMS list itself, so addItem followed by
        // notifyDataSetChanged is what updates the screen.
        recyclerView.setAdapter(new CircleDetailRecyclerViewAdapter(CircleDetailListContent.ITEMS));

        jsonCall();
    }

    // Check to see if the app has an Internet connection at all
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void jsonCall() {
        // This only checks that a network is reported as connected or connecting, not that the
        // server is reachable.
        if (isNetworkAvailable()) { // Continue only if we have an Internet connection

            LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.no_connection_container);
            noConnectionLayout.setVisibility(View.INVISIBLE);

            Log.d("JSONCALL", "Called jsonCall");

            request = new JsonArrayRequest(URL_DATA, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray array) {
                    try {

                        // getString throws JSONException when a key is absent. Items added before
                        // that point are then dropped and retry is offered.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            /*
                                   "ID": <ALBUM ID>,
                                   "ALBUMNAME": <ALBUM NAME>,
                                   "YEAR": <YEAR>,
                                   "ALBUMART": <ALBUM ART PATH>,
                                   "NUMTRACKS": <NUMBER OF TRACKS ON ALBUM>,
                                   "RATING": <OVERALL ALBUM RATING>,
                                   "NUMRATINGS": <NUMBER OF PEOPLE THAT RATED THIS ALBUM>,
                             */

                            String albumID = object.getString("ID");
                            String albumName = object.getString("ALBUMNAME");
                            String albumYear = object.getString("YEAR");
                            String albumArt = object.getString("ALBUMART");
                            String albumTracks = object.getString("NUMTRACKS");
                            String albumRating = object.getString("RATING");
                            String numRatings = object.getString("NUMRATINGS");

                            CircleDetailListContent.addItem(new CircleDetailListContent.CircleDetailListItem(albumID, albumName, albumYear, albumArt, albumTracks, albumRating, numRatings));
                            Log.d("JSONCALL", albumName + " loaded");
                        }
                        // Items are added without per-item notifications, so the whole list is
                        // refreshed once, after the loop.
                        recyclerView.getAdapter().notifyDataSetChanged();

                        View loadingCircle = findViewById(R.id.loadingBar);
                        loadingCircle.setVisibility(View.GONE);

                        Log.d("JSONCALL", "Loop is done running at " + array.length() + " iterations.");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("JSONCALL", "Incomplete (1)");
                        CircleDetailListContent.ITEMS.clear();
                        CircleDetailListContent.ITEM_MAP.clear();
                        showRetry();
                    }
                    Log.d("JSONCALL", "Done with try/catch blocks");
                }
            },

            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A request error hides the loading view and offers retry.
                    error.printStackTrace();
                    showRetry();
                }


            });

            Log.d("JSONCALL", "Done with arrayRequest portion of code");

            // One queue serves every call, including each retry, and is stopped in onDestroy.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(this);
            }
            requestQueue.add(request);

        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();

            final LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.no_connection_container);
            final View loadingCircle = findViewById(R.id.loadingBar);
            loadingCircle.setVisibility(View.INVISIBLE);
            noConnectionLayout.setVisibility(View.VISIBLE);

            // Also give they option to retry
            Button retryBtn = (Button) findViewById(R.id.no_connection_button);

            // Retry runs jsonCall again, which repeats the connectivity check and can show this
            // panel once more.
            retryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadingCircle.setVisibility(View.VISIBLE);
                    noConnectionLayout.setVisibility(View.INVISIBLE);
                    jsonCall();
                }
            });
        }
    }

    /**
     * Shown when the request fails or its answer can't be read: the loading view gives way to the
     * retry panel, and retry fetches again.
     */
    private void showRetry() {
        Toast.makeText(getApplicationContext(), getString(R.string.information_unavailable), Toast.LENGTH_SHORT).show();
        final LinearLayout noConnectionLayout = (LinearLayout) findViewById(R.id.no_connection_container);
        final View loadingCircle = findViewById(R.id.loadingBar);
        loadingCircle.setVisibility(View.INVISIBLE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        Button retryBtn = (Button) findViewById(R.id.no_connection_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingCircle.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.INVISIBLE);
                jsonCall();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pending request is cancelled and the queue's threads are stopped.
        if (requestQueue != null) {
            request.cancel();
            requestQueue.stop();
        }
    }
}
