/*
 * Hosts the app's bottom-navigation screens in one container, tagging each fragment with its
 * screen-title string. The tag drives the action bar title in loadFragment and is how
 * onBackPressed finds the visible screen. On back, the activity pops the stack and then re-selects
 * the matching navigation item, with isFromBackNav stopping the listener from loading a second
 * fragment. onCreate also fetches the Firebase instance ID. Separately, loadAudio builds audioList
 * and playAudio hands it with an index to StorageUtil.
 */
package net.priveren.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    public static final String Broadcast_PLAY_NEW_AUDIO = "net.priveren.app.PlayNewAudio";
    public static final String Broadcast_STOP_AUDIO = "net.priveren.app.StopAudio";
    /**
     * Static, so it is shared by every instance of this activity. onBackPressed holds it true only
     * while it re-selects a navigation item, so the listener just moves the highlight instead of
     * pushing a fresh fragment.
     */
    public static boolean isFromBackNav = false;
    public MediaPlayerService player;
    /**
     * Null until loadAudio runs; playAudio reads it as it stands.
     */
    public ArrayList<Audio> audioList;

    private ActionBar toolbar;

    /**
     * Returning true lets the bar highlight the tapped item. Settings returns false, so the
     * highlight stays put while SettingsActivity opens on top.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            ContentLoadingProgressBar loadingBar = findViewById(R.id.loadingBar);

            switch (item.getItemId()) {
                case R.id.navigation_home:
                    loadingBar.setVisibility(View.VISIBLE);
                    StationFragment stationFragment = new StationFragment();
                    // The fragment is built even when skipped, because during back navigation the
                    // pop has already restored the screen and only the highlight should change.
                    if(!isFromBackNav) {
                        loadFragment(stationFragment, getString(R.string.screen_title_station));
                    }

                    loadingBar.setVisibility(View.GONE);
                    return true;


                case R.id.navigation_album:
                    loadingBar.setVisibility(View.VISIBLE);
                    AlbumListFragment albumListFragment = new AlbumListFragment();


                    if(!isFromBackNav) {
                        loadFragment(albumListFragment, getString(R.string.screen_title_albums));
                    }

                    return true;


                case R.id.navigation_circle:
                    loadingBar.setVisibility(View.VISIBLE);
                    CircleListFragment circleListFragment = new CircleListFragment();
                    if(!isFromBackNav) {
                        loadFragment(circleListFragment, getString(R.string.screen_title_circles));
                    }
                    return true;

                case R.id.navigation_settings:
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    return false;

            }
            return false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the theme applies to the views being
        // inflated.
        setTheme(R.style.AppTheme);
        // get booleans from settings in preferences - CURRENTLY UNUSED, KEPT JUST IN CASE
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Boolean autoplay = getApplicationContext().getSharedPreferences(getString(R.string.shared_preference_groupname), Context.MODE_PRIVATE).getBoolean("PUSHNOTIFICATIONSLIVE", true);

        registerFirebaseInstanceId();
        // Must be assigned before loadFragment runs below, since loadFragment shows or hides it.
        toolbar = getSupportActionBar();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        // Hidden because the startup Station screen is not one of the titled screens in
        // loadFragment.
        toolbar.hide();

        // set startup fragment
        loadFragment(new StationFragment(), getString(R.string.screen_title_station));

    }

    /**
     * Asks Firebase asynchronously for this install's instance ID; the callback only logs the
     * outcome and does not keep the token.
     */
    private void registerFirebaseInstanceId() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("FIREBASE", "getInstanceId failed", task.getException());
                            return;
                        }
                        else {
                            // The catch turns a NullPointerException from reading the result into
                            // the same log line as a null token.
                            try {
                                // Get new Instance ID token
                                String token = task.getResult().getToken();
                                if (token != null) {
                                    Log.d("FIREBASE", "Instance ID/Token retrieved");
                                }
                                else {
                                    Log.d("FIREBASE", "Could not get a new Instance ID Token");
                                }
                            }
                            catch(NullPointerException e) {
                                Log.d("FIREBASE", "Could not get a new Instance ID Token");
                            }
                        }

                    }
                });
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Replaces whatever is in frame_container and records each call on the back stack, so every
     * call adds one back step. Example: a tag equal to screen_title_albums shows the bar titled
     * with that string, while the station title hides it.
     */
    private void loadFragment(Fragment fragment, String tag) {
        // load fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frame_container, fragment, tag);
        transaction.addToBackStack(null);
        // commit is scheduled rather than run at once, so the toolbar change below can land before
        // the new fragment is attached.
        transaction.commit();

        if(tag.equals(getString(R.string.screen_title_circles)) || tag.equals(getString(R.string.screen_title_artists)) || tag.equals(getString(R.string.screen_title_albums))) {
            toolbar.setTitle(tag);
            toolbar.show();
        }
        else {
            toolbar.hide();
        }
    }

    @Override
    public void onBackPressed(){
        // Popping happens first; the visibility checks below then see the screen that is showing
        // after the pop.
        super.onBackPressed();
        // Set before any setSelectedItemId call below, because each of those calls fires the
        // navigation listener.
        isFromBackNav = true;
        BottomNavigationView navigation = findViewById(R.id.navigation);

        boolean hasFragment = false;
        // Reused for every lookup; a later match overwrites title, so if several were visible the
        // last one checked wins.
        Fragment fragment;
        String title = "";

        // todo: there could be a more efficient way of doing this but this works for now

        fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.screen_title_circles));
        if(fragment != null && fragment.isVisible()){
            Log.d("FRAGMENT", "Current fragment is Circles");
            hasFragment = true;
            title = getString(R.string.screen_title_circles);
            navigation.setSelectedItemId(R.id.navigation_circle);
        }

        fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.screen_title_albums));
        if(fragment != null && fragment.isVisible()){
            Log.d("FRAGMENT", "Current fragment is Albums");
            hasFragment = true;
            title = getString(R.string.screen_title_albums);
            navigation.setSelectedItemId(R.id.navigation_album);
        }

        fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.screen_title_artists));
        if(fragment != null && fragment.isVisible()){
            Log.d("FRAGMENT", "Current fragment is Artists");
            hasFragment = true;
            title = getString(R.string.screen_title_artists);
            navigation.setSelectedItemId(R.id.navigation_settings);
        }

        // Only circles, albums or artists get a titled bar, matching loadFragment. Station is
        // checked after this step, so it never turns the bar on.
        if(hasFragment) {
            toolbar.setTitle(title);
            toolbar.show();
        }
        else {
            toolbar.setTitle("");
            toolbar.hide();
        }

        // Station only moves the highlight, but it also sets hasFragment so the activity stays
        // open.
        fragment = getSupportFragmentManager().findFragmentByTag(getString(R.string.screen_title_station));
        if(fragment != null && fragment.isVisible()){
            Log.d("FRAGMENT", "Current fragment is Now Playing");
            hasFragment = true;
            navigation.setSelectedItemId(R.id.navigation_home);
        }

        // Example: backing out of the startup Station screen pops its transaction, which leaves
        // the container empty, so none of the four tags is visible and the activity closes.
        if(!hasFragment){
            Log.d("FRAGMENT", "No fragments displayed in MainActivity, exiting");
            finish();
        }

        // Cleared so that later taps on the bar load fragments again.
        isFromBackNav = false;
    }

    /**
     * This method itself only passes audioList and the chosen index to StorageUtil.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void playAudio(int audioIndex) {
        // store the list of audio and the selected index
        StorageUtil storage = new StorageUtil(getApplicationContext());
        // Call loadAudio first; otherwise audioList is still null here.
        storage.storeAudio(audioList);
        storage.storeAudioIndex(audioIndex);

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Rebuilds the list on each call. Entry 0 takes StationFragment's static song fields as they
     * are at this moment, so later changes to those fields do not show up in the list.
     */
    public void loadAudio() {
        audioList = new ArrayList<>();
        audioList.add(new Audio(getString(R.string.url_stream), StationFragment.songTitle, StationFragment.songArtist, StationFragment.songAlbum));
        audioList.add(new Audio("http://radio-station.example/audio/1-second-of-silence.mp3", "Default", "", "sample_user"));
        audioList.add(new Audio("http://podcast.radio-station.example/download.php?filename=2019-03-25_gr_live_78_final_v0.mp3", "Example Radio Live #78", "Example Radio Live", "Various"));
    }

}
