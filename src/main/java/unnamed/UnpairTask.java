/*
 * Does unpair work for a TalkService, with kind choosing the step. Kind 0 sends the unpair request
 * to the server and ignores any failure. Kind 1 removes the peer from the engine and schedules a
 * refresh. Every other kind removes the peer from the engine and from the pair store, then posts
 * DispatchTask kind 8 with the peer's name to the main handler.
 */
package unnamed;

import app.britetro.talk.TalkService;

public final class UnpairTask implements Runnable {
    public final byte kind;
    public final TalkService service;
    public final String pairId;

    public UnpairTask(TalkService service, String pairId, byte kind) {
        this.kind = kind;
        this.service = service;
        this.pairId = pairId;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                try {
                    this.service.network.initSigningKey().sendRequest("/api/talk/unpair", CryptoUtil.mapOf("pair_id", this.pairId), true);
                } catch (Throwable ignored) {}
                return;
            }
            case 1: {
                TalkManager engine = this.service.engine;
                if (engine != null) engine.removePeer(this.pairId);
                this.service.scheduleSave();
                return;
            }
            default: {
                TalkManager engine = this.service.engine;
                // The name is read before the peer is removed, and is "" when no engine is
                // running.
                String name = engine == null ? "" : engine.getPeerName(this.pairId);
                if (engine != null) engine.removePeer(this.pairId);
                this.service.network.settings.removePair(this.pairId);
                this.service.handler.post(new DispatchTask(this, name, (byte) 8));
                return;
            }
        }
    }
}
