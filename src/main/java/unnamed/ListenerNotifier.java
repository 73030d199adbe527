/*
 * A Runnable that sends one message to every PairingCallbacks in TalkService.listeners. Mode 0
 * calls onAdded, mode 1 calls onUpdated, and any other mode calls onRemoved. Iterating a
 * CopyOnWriteArraySet walks a snapshot, so listeners added or removed during the loop do not
 * disturb it.
 */
package unnamed;

import app.britetro.talk.TalkService;

public final class ListenerNotifier implements Runnable {
  public final byte mode;
  public final String message;

  public ListenerNotifier(String value, byte mode) {
    this.mode = mode;
    message = value;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0:
        for (PairingCallbacks listener :
            TalkService.listeners)
          listener.onAdded(message);
        return;
      case 1:
        for (PairingCallbacks listener :
            TalkService.listeners)
          listener.onUpdated(message);
        return;
      default:
        for (PairingCallbacks listener :
            TalkService.listeners)
          listener.onRemoved(message);
        return;
    }
  }
}
