package net.priveren.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import net.priveren.app.dummy.CircleListContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class CircleListFragment extends Fragment {

    /**
     * A column count of 1 or less, including 0 and negative values, gives a linear list. Anything
     * larger gives a grid with that many columns.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;
    private OnListFragmentInteractionListener mListener;

    private String URL_DATA;
    private JsonArrayRequest ArrayRequest;

    private RequestQueue requestQueue;

    public RecyclerView recyclerView;

    /**
     * Read in onAttach from shared preferences. The fallback is "0" when no key is stored.
     */
    private String API_KEY;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CircleListFragment() {
    }

    /**
     * Stores the column count in the arguments bundle, so it survives the fragment being recreated
     * by the framework.
     */
    @SuppressWarnings("unused")
    public static CircleListFragment newInstance(int columnCount) {
        CircleListFragment fragment = new CircleListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We need to flush our list before we do anything
        CircleListContent.ITEMS.clear();
        // The adapter is bound to these static collections. Clearing them stops a recreated
        // fragment from appending a second copy of every circle.
        CircleListContent.ITEM_MAP.clear();

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }

        // This is posted from onCreate, after onAttach has set URL_DATA. The views it touches are
        // looked up through getActivity(), so they must belong to the activity's layout, and the
        // post lets it run once that layout is set; a fragment restored after rotation is created
        // before that. recyclerView is set in onCreateView and is only used by the asynchronous
        // response.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    jsonCall();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            // recyclerView is only assigned when the layout root is a RecyclerView, and the
            // response handler dereferences it.
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter receives the listener value current at this point. It stays null if the
            // host does not implement the interface.
            recyclerView.setAdapter(new CircleRecyclerViewAdapter(CircleListContent.ITEMS, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is optional. Hosts that don't implement the interface leave mListener null.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }

        // Load API Key, if exists
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.shared_preference_groupname), Context.MODE_PRIVATE);
        API_KEY = prefs.getString("APIKEY", "0");

        // For example, key "abc" gives <api_circle_link>abc/. CircleDetailActivity uses the same
        // base link and appends a circle ID.
        URL_DATA = getString(R.string.api_circle_link) + API_KEY + "/";

    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending request is cancelled, so its answer never reaches a fragment that has left
        // its activity, and the queue's threads are stopped.
        if (requestQueue != null) {
            ArrayRequest.cancel();
            requestQueue.stop();
        }
    }

    // Check to see if the app has an Internet connection at all
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void jsonCall() {
        if (isNetworkAvailable()) { // Continue only if we have an Internet connection

            LinearLayout noConnectionLayout = (LinearLayout) getActivity().findViewById(R.id.no_connection_container);
            noConnectionLayout.setVisibility(View.INVISIBLE);

            Log.d("JSONCALL", "Called jsonCall");

            ArrayRequest = new JsonArrayRequest(URL_DATA, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray array) {
                    try {

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);

                            /*
                                  "ID": <CIRCLE ID>,
                                  "CIRCLENAME": <CIRCLE NAME (Doujin Identifier)>,
                                  "CIRCLEPRINT": <CIRCLE LABEL NAME (Released By)>,
                                  "CIRCLEART": <AVAILABLE CIRCLE ART>,
                                  "RANDALBUMART": <A RANDOM ART FROM AVAILABLE ARTS>,
                                  "NUMALBUMS": <NUMBER OF ALBUMS RELEASED>
                            */

                            String circleID = object.getString("ID");
                            String circleName = object.getString("CIRCLENAME");
                            String circlePrint = object.getString("CIRCLEPRINT"); // This "CIRCLEPRINT" is used if it exists, though of course it may be blank.
                            String circleArt = object.getString("CIRCLEART");
                            String circleAlbumArt = object.getString("RANDALBUMART");
                            // Every field is read with getString, so a missing key throws
                            // JSONException. Items added earlier in the loop are then dropped and
                            // retry is offered.
                            String numAlbums = object.getString("NUMALBUMS");


                            // ^ Then we have to do a check to see if we have a circlePrint, and modify our circleName accordingly

                            if (!circlePrint.isEmpty()) {
                                // True, we do have a circle Print and are not a null string.
                                circleName = circlePrint;
                            } // We do this check here so that it has less operations to handle per scroll.

                            // When CIRCLEPRINT is non-empty it replaces CIRCLENAME, so the
                            // CIRCLENAME value is not stored. For example, CIRCLENAME "A" with
                            // CIRCLEPRINT "B" stores name "B" and print "B".
                            CircleListContent.addItem(new CircleListContent.CircleListItem(circleID, circleName, circlePrint, circleArt, circleAlbumArt, numAlbums));
                            Log.d("JSONCALL", "Added " + circleName);
                        }
                        // Items are added without per-item notifications, so the list is refreshed
                        // once, after the loop.
                        recyclerView.getAdapter().notifyDataSetChanged();

                        // The cast requires loadingBar in the host layout to be a
                        // ContentLoadingProgressBar. CircleDetailActivity treats its own
                        // loadingBar as a plain View.
                        ContentLoadingProgressBar loadingCircle = (ContentLoadingProgressBar) getActivity().findViewById(R.id.loadingBar);
                        loadingCircle.setVisibility(View.GONE);

                        Log.d("JSONCALL", "Loop is done running at " + array.length() + " iterations.");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("JSONCALL", "Incomplete (1)");
                        CircleListContent.ITEMS.clear();
                        CircleListContent.ITEM_MAP.clear();
                        showRetry();
                    }
                    Log.d("JSONCALL", "Done with try/catch blocks");
                }
            },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A request error hides the progress bar and offers retry.
                            error.printStackTrace();
                            showRetry();
                        }


                    });

            Log.d("JSONCALL", "Done with arrayRequest portion of code");

            // getContext() must be non-null here, so the fragment has to be attached. One queue
            // serves every call, including retries, and is stopped in onDestroy.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getContext());
            }
            requestQueue.add(ArrayRequest);

        } else {
            Toast.makeText(getContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();

            final LinearLayout noConnectionLayout = (LinearLayout) getActivity().findViewById(R.id.no_connection_container);

            final View loadingCircle = getActivity().findViewById(R.id.loadingBar);
            loadingCircle.setVisibility(View.INVISIBLE);

            noConnectionLayout.setVisibility(View.VISIBLE);

            // Also give they option to retry
            Button retryBtn = (Button) getActivity().findViewById(R.id.no_connection_button);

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
     * Shown when the request fails or its answer can't be read: the progress bar gives way to the
     * retry panel, and retry fetches again.
     */
    private void showRetry() {
        Toast.makeText(getContext(), getString(R.string.information_unavailable), Toast.LENGTH_SHORT).show();
        final LinearLayout noConnectionLayout = (LinearLayout) getActivity().findViewById(R.id.no_connection_container);
        final View loadingCircle = getActivity().findViewById(R.id.loadingBar);
        loadingCircle.setVisibility(View.INVISIBLE);
        noConnectionLayout.setVisibility(View.VISIBLE);
        Button retryBtn = (Button) getActivity().findViewById(R.id.no_connection_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingCircle.setVisibility(View.VISIBLE);
                noConnectionLayout.setVisibility(View.INVISIBLE);
                jsonCall();
            }
        });
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives the circle item of a tapped row. The host activity implements this interface to
         * react to the selection.
         */
        void onListFragmentInteraction(CircleListContent.CircleListItem item);
    }
}
