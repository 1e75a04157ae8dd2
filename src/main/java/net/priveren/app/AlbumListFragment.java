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

import net.priveren.app.dummy.AlbumListContent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 */
public class AlbumListFragment extends Fragment {

    /**
     * This is the argument key read in onCreate to choose the grid width.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * The default is two columns when no arguments are given.
     */
    private int mColumnCount = 2;
    private OnListFragmentInteractionListener mListener;
    public RecyclerView recyclerView;
    private JsonArrayRequest ArrayRequest;
    private RequestQueue requestQueue;
    public String URL_DATA;
    private String API_KEY;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AlbumListFragment() {
    }

    @SuppressWarnings("unused")
    public static AlbumListFragment newInstance(int columnCount) {
        AlbumListFragment fragment = new AlbumListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The album list is static and only appended to, so it is cleared before each load.
        AlbumListContent.ITEMS.clear();
        AlbumListContent.ITEM_MAP.clear();
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        // The fetch is posted from onCreate, after onAttach has built URL_DATA, so that it runs once
        // the host activity has set the content view whose views jsonCall looks up; a fragment
        // restored after rotation is created before that. The response handler relies on
        // onCreateView having assigned recyclerView by the time the response is delivered.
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
        View view = inflater.inflate(R.layout.album_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // A column count of 1 or less gives a plain list; anything larger gives a grid with
            // that many columns.
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // The adapter gets the static list and mListener, which is set in onAttach before the
            // view exists.
            recyclerView.setAdapter(new AlbumRecyclerViewAdapter(AlbumListContent.ITEMS, mListener));
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mListener stays null when the host does not implement the interface, and null is then
        // passed to the adapter.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        }
        // build the request URL from the stored API key
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.shared_preference_groupname), Context.MODE_PRIVATE);
        // Missing key falls back to "0". This URL has no album id, unlike the detail screen, which
        // appends one.
        API_KEY = prefs.getString("APIKEY", "0");
        URL_DATA = getString(R.string.api_album_link) + API_KEY + "/";
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped so the fragment no longer holds the detached activity.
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

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private void jsonCall() {
        if(isNetworkAvailable()){
            LinearLayout ll = getActivity().findViewById(R.id.no_connection_container);
            ll.setVisibility(View.INVISIBLE);
            Log.d("JSONCALL", "Called jsonCall");
            ArrayRequest = new JsonArrayRequest(URL_DATA, new Response.Listener<JSONArray>() {
                // One field is reused for every element of the response.
                JSONObject jsonObject;
                @Override
                public void onResponse(JSONArray response)
                {
                    try
                    {
                        for(int i=0;i<response.length();i++)
                        {
                            jsonObject = response.getJSONObject(i);
                            String id = jsonObject.getString("ID");
                            String name = jsonObject.getString("NAME");
                            String circleName = jsonObject.getString("CIRCLENAME");
                            String circlePrint = jsonObject.getString("CIRCLEPRINT");
                            String albumArt = jsonObject.getString("ALBUMART");
                            // prefer the printed circle name when there is one
                            String circleList = circleName;
                            if(!circlePrint.isEmpty()) {
                                circleList = circlePrint;
                            }
                            AlbumListContent.AlbumListItem item = new AlbumListContent.AlbumListItem(id, name, circleList, circlePrint, albumArt);
                            AlbumListContent.addItem(item);
                            Log.d("JSONCALL", "Added " + name + " by "  + circleList);
                        }
                        // The adapter is notified once, after every album has been added. A
                        // JSONException skips this; the albums added so far are dropped and retry
                        // is offered.
                        recyclerView.getAdapter().notifyDataSetChanged();
                        ContentLoadingProgressBar cllpb = getActivity().findViewById(R.id.loadingBar);
                        cllpb.setVisibility(View.GONE);
                        Log.d("JSONCALL", "Loop is done running at " + response.length() + " iterations.");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        Log.d("JSONCALL", "Incomplete (1)");
                        AlbumListContent.ITEMS.clear();
                        AlbumListContent.ITEM_MAP.clear();
                        showRetry();
                    }
                    Log.d("JSONCALL", "Done with try/catch blocks");
                }
            }, new Response.ErrorListener(){
                @Override
                public void onErrorResponse(VolleyError error)
                {

                    error.printStackTrace();
                    showRetry();
                }
            });
            Log.d("JSONCALL", "Done with arrayRequest portion of code");
            // One queue serves every call, including retries, and is stopped in onDestroy.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(getContext());
            }
            requestQueue.add(ArrayRequest);
        } else {
            // Offline: views are looked up in the host activity, which must contain the container,
            // progress bar and retry button. Retry shows the progress bar and calls jsonCall
            // again.
            Toast.makeText(getContext(), getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
            final LinearLayout ll = getActivity().findViewById(R.id.no_connection_container);
            final View pb = getActivity().findViewById(R.id.loadingBar);
            pb.setVisibility(View.INVISIBLE);
            ll.setVisibility(View.VISIBLE);
            Button retry = getActivity().findViewById(R.id.no_connection_button);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
        Toast.makeText(getContext(), getString(R.string.information_unavailable), Toast.LENGTH_SHORT).show();
        final LinearLayout ll = getActivity().findViewById(R.id.no_connection_container);
        final View pb = getActivity().findViewById(R.id.loadingBar);
        pb.setVisibility(View.INVISIBLE);
        ll.setVisibility(View.VISIBLE);
        Button retry = getActivity().findViewById(R.id.no_connection_button);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pb.setVisibility(View.VISIBLE);
                ll.setVisibility(View.INVISIBLE);
                jsonCall();
            }
        });
    }

    /**
     * Implemented by activities that contain this fragment to be told
     * when an album in the list is interacted with.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(AlbumListContent.AlbumListItem item);
    }
}
