/*
 * Hands one notice key from the talk engine (a refused or cut talk: offline, busy, slow, no_mic,
 * peer_full, ...) to every screen listening on TalkService, on the main thread.
 */
package unnamed;

import app.britetro.talk.TalkService;

public final class NoticeTask implements Runnable {
    public final String key;

    public NoticeTask(String key) {
        this.key = key;
    }

    @Override
    public final void run() {
        for (PairingCallbacks listener : TalkService.listeners) {
            listener.onLabel(key);
        }
    }
}
