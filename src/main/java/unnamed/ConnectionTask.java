/*
 * Runs one connection-maintenance step for a single Peer against its TalkManager, picked by
 * kind. Each step holds the TalkManager monitor while it changes peer fields. Kinds 1 and 2
 * reconnect and kind 0 clears the heardRetryScheduled flag. Kinds 3 and 4 clear a pending field before
 * reconnecting or pinging, and any other kind closes the socket after a pong timeout.
 */
package unnamed;

public final class ConnectionTask implements Runnable {
    public final byte kind;
    public final TalkManager connection;
    public final Peer peer;

    public ConnectionTask(TalkManager connection, Peer peer, byte kind) {
        this.kind = kind;
        this.connection = connection;
        this.peer = peer;
    }

    private void retryHeard() {
        synchronized (this.connection) {
            this.peer.heardRetryScheduled = false;
            // Queued ids are flushed only when the peer's state is 2; otherwise clearing heardRetryScheduled is
            // the whole step.
            if (this.peer.state == 2) {
                this.connection.flushPendingHeard(this.peer);
            }
        }
    }

    private void reconnect() {
        synchronized (this.connection) {
            this.peer.reconnectTask = null;
        }
        // connect runs after the lock is released. sendPing in keepAlive, by contrast,
        // runs inside the lock.
        this.connection.connect(this.peer);
    }

    private void keepAlive() {
        synchronized (this.connection) {
            this.peer.keepTask = null;
            this.connection.sendPing(this.peer);
        }
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                this.retryHeard();
                break;
            }
            case 3: {
                this.reconnect();
                break;
            }
            case 2: {
                this.connection.connect(this.peer);
                break;
            }
            case 4: {
                this.keepAlive();
                break;
            }
            case 1: {
                this.connection.connect(this.peer);
                break;
            }
            default: {
                synchronized (this.connection) {
                    this.peer.pingTimeoutTask = null;
                    WebSocketClient socket = this.peer.socket;
                    if (socket != null) {
                        try {
                            // Close failures are swallowed so that onClosed below still runs
                            // with the same code and reason.
                            socket.close(4000, "pong timeout");
                        }
                        catch (Throwable intentional) {}
                    }
                    this.connection.onClosed(this.peer, 4000, "pong timeout");
                    break;
                }
            }
        }
    }
}
