/*
 * Reads the typed user name and password when the button is tapped, checks for a network, and
 * posts them with Volley as form fields to the sign-in address. The reply is a JSON array whose
 * first object carries RESULT. On Success its four identity fields are written with commit and
 * MainActivity replaces this screen; any other result toasts the ERROR text. Volley failures and
 * the offline case both show the network-connection toast.
 */
package net.priveren.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Signs in against the station API and stores the user id, user name, session id and API key in
 * the app's preference group, where Settings, the lists and the rating read them.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The fields are read when the button is tapped, not at creation, so any edits made after
        // the screen opens are the ones sent.
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn(((EditText) findViewById(R.id.login_username)).getText().toString(),
                        ((EditText) findViewById(R.id.login_password)).getText().toString());
            }
        });
    }

    /**
     * A connecting network counts as available; with no active network getActiveNetworkInfo gives
     * null and the result is false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    private void signIn(final String username, final String password) {
        // Checked first so no request is queued while offline.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
            return;
        }

        // Volley delivers both listeners on the main thread, so they may show toasts and start
        // activities directly.
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.api_login),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the first object is read; an empty array or non-array reply
                            // throws JSONException and goes to the log.
                            JSONObject result = new JSONArray(response).getJSONObject(0);
                            // Any RESULT other than exactly Success shows the reply's ERROR text
                            // and leaves the stored values as they were.
                            if (!result.getString("RESULT").equals("Success")) {
                                Toast.makeText(LoginActivity.this, result.getString("ERROR"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // commit writes synchronously, so the values are saved before
                            // MainActivity starts and reads them.
                            SharedPreferences prefs = getSharedPreferences(getString(R.string.shared_preference_groupname), MODE_PRIVATE);
                            prefs.edit()
                                    .putString("USERID", result.getString("USERID"))
                                    .putString("USERNAME", result.getString("USERNAME"))
                                    .putString("APPSESSIONID", result.getString("APPSESSIONID"))
                                    .putString("APIKEY", result.getString("APIKEY"))
                                    .commit();

                            // The sign-in tap cleared the task, so the app starts again from here.
                            startActivity(new Intent(LoginActivity.this, MainActivity.class));
                            // Finishing removes the login screen, so Back from MainActivity does
                            // not come back here.
                            finish();
                        } catch (JSONException e) {
                            // A malformed reply, or a Success reply missing any of the four
                            // fields, is only logged: no toast, nothing stored (each getString
                            // runs before commit), and the screen stays open.
                            Log.e("LOGIN", "Unreadable sign-in reply", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every Volley error, an HTTP error status included, is shown as a
                        // connection problem.
                        Toast.makeText(LoginActivity.this, getString(R.string.check_network_connection), Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };
        // Each attempt makes its own request queue.
        Volley.newRequestQueue(this).add(request);
    }
}
