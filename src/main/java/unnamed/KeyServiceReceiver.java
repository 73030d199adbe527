/*
 * Passes every broadcast it receives, whatever the intent, to the gestureTracker of the
 * TalkKeyService given at construction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.britetro.talk.TalkKeyService;

public class KeyServiceReceiver extends BroadcastReceiver {
    public final TalkKeyService keyService;

    public KeyServiceReceiver(TalkKeyService service) {
        this.keyService = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.keyService.gestureTracker.reset();
    }
}
