/*
 * Asks the talk server for a socket ticket for one peer (POST /api/talk/ticket with pair_id, or
 * group_id for a group) through the signed API client, then hands the ws_url, or the error, to
 * ScheduledTask kind 6, which checks the attempt and opens the socket. Runs on the ticket queue.
 */
package unnamed;

import java.util.Map;

public final class ConnectTask implements Runnable {
    public final int attempt;
    public final Peer target;
    public final TalkManager manager;

    public ConnectTask(int attempt, Peer target, TalkManager manager) {
        this.attempt = attempt;
        this.target = target;
        this.manager = manager;
    }

    @Override
    public final void run() {
        String url = null;
        NetworkException error = null;
        try {
            TalkApiClient client;
            try {
                client = manager.host.service.network.initSigningKey();
            } catch (Exception e) {
                throw new NetworkException(0, "sign");
            }
            String id = target instanceof GroupPeer ? ((GroupPeer) target).groupId : target.name;
            Map reply = client.sendRequest("/api/talk/ticket",
                    CryptoUtil.mapOf(target.isGroup() ? "group_id" : "pair_id", id), true);
            url = CryptoUtil.getString(reply, "ws_url");
            if (url == null) {
                error = new NetworkException(200, "no_url");
            }
        } catch (NetworkException e) {
            error = e;
        }
        new ScheduledTask(this, url, error, (byte) 6).run();
    }
}
