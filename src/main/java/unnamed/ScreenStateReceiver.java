/*
 * Follows the screen turning on and off for a running TalkService: it records the state, lets the
 * media session switch volume-key capture, and tells the engine on its own queue to keep its
 * connections alive while the screen is off.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.britetro.talk.TalkService;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final TalkService service;

    public ScreenStateReceiver(TalkService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        service.screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
        service.updateMediaSession();
        service.engineQueue.post(new RunnableTask(this, service.screenOff, (byte) 2));
    }
}
