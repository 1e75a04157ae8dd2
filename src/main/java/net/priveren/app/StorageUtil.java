/*
 * Stores the audio list as a JSON array string and the index as an int in one private preference
 * file. loadAudio rebuilds fresh Audio objects from that string. Both store methods use apply.
 */
package net.priveren.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Hands the audio list and the chosen index from MainActivity to MediaPlayerService through
 * shared preferences, since the service is started without them.
 */
public class StorageUtil {

    /**
     * A file of its own, apart from the sign-in preference group.
     */
    private static final String STORAGE = "net.priveren.app.STORAGE";

    private final SharedPreferences preferences;

    public StorageUtil(Context context) {
        preferences = context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }

    public void storeAudio(ArrayList<Audio> audioList) {
        JSONArray array = new JSONArray();
        try {
            // A null field is dropped by JSONObject.put and comes back from optString as an empty
            // string.
            for (Audio audio : audioList) {
                array.put(new JSONObject()
                        .put("data", audio.getData())
                        .put("title", audio.getTitle())
                        .put("artist", audio.getArtist())
                        .put("album", audio.getAlbum()));
            }
        } catch (JSONException e) {
            // The keys are constants and the values strings, so put has nothing to reject; the
            // checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // apply writes to disk later, but a load in the same process sees the new string at once.
        preferences.edit().putString("audioArrayList", array.toString()).apply();
    }

    public ArrayList<Audio> loadAudio() {
        ArrayList<Audio> audioList = new ArrayList<>();
        try {
            // With nothing stored the default "[]" gives an empty list, which MediaPlayerService
            // treats as out of range.
            JSONArray array = new JSONArray(preferences.getString("audioArrayList", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject audio = array.getJSONObject(i);
                audioList.add(new Audio(audio.optString("data"), audio.optString("title"),
                        audio.optString("artist"), audio.optString("album")));
            }
        } catch (JSONException e) {
            // A stored string that is not an array of objects fails loudly instead of giving an
            // empty list.
            throw new IllegalStateException(e);
        }
        return audioList;
    }

    public void storeAudioIndex(int index) {
        preferences.edit().putInt("audioIndex", index).apply();
    }

    public int loadAudioIndex() {
        // -1 when no index was ever stored.
        return preferences.getInt("audioIndex", -1);
    }
}
