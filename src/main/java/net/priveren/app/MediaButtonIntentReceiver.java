/*
 * Handles media button broadcasts. It ignores other actions and intents that carry no key event,
 * and on a key-down it shows a short toast and logs it.
 */
package net.priveren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

// listens for media button/control presses
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) return;
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null) return;
        int action = event.getAction();
        // A single press normally arrives as a down event and then an up event, so acting only on
        // ACTION_DOWN gives one toast per press.
        if (action == KeyEvent.ACTION_DOWN) {
            Toast.makeText(context, "BUTTON PRESSED!", Toast.LENGTH_SHORT).show();
            Log.d("KEYPRESS", "Pressed on lock screen");

        }

    }
}
