/*
 * Reacts when a network becomes available. If an engine exists, it asks the engine to check its
 * connections, then posts ActionRunnable mode 9 to the service's handler so that follow-up runs on
 * the handler's thread and not on the callback's.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

import app.britetro.talk.TalkService;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
  public final TalkService service;

  public NetworkAvailabilityCallback(
      TalkService ts) {
    service = ts;
  }

  @Override
  public final void onAvailable(Network n) {
    TalkManager e = service.engine;
    if (e != null) e.checkConnections();
    service.handler.post(
        new ActionRunnable(this, (byte) 9));
  }
}
