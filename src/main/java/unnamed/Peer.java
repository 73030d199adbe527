/*
 * Abstract base holding the mutable state of one peer, including counters, timings, three
 * ConnectionTask slots, a WebSocketClient and its collections. Subclasses supply describe and
 * toContact, and can override isGroup, which by default returns true.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;

public abstract class Peer {
	 public final String name;
	    public byte deliveryState;
	    public boolean resendRequested;
	    public boolean heardRetryScheduled;
	    public boolean removed;
	    public long deliveryMsgId;
	    public final ArrayList history;
	    public final ArrayDeque heardSentTimes;
	    public final ArrayList pendingHeard;
	    public String goneReason;
	    public String lastClose;
	    public String lastError = "";
	    public ConnectionTask reconnectTask;
	    public ConnectionTask keepTask;
	    public ConnectionTask pingTimeoutTask;
	    public long bytesReceived;
	    public long bytesSent;
	    public long pingSentAt;
	    public long rttMs;
	    public int retryCount;
	    public int sentCount;
	    public int receivedCount;
	    public int openCount;
	    public int dropCount;
	    public int keepCount;
	    public int pingCount;
	    public int generation;
	    public WebSocketClient socket;
	    public byte state;

	    /**
	     * Sets state to 0 and deliveryMsgId to -1, creates empty collections, and sets goneReason
	     * and lastClose to "", so none of these start null.
	     */
	    public Peer(String name) {
	        this.state = 0;
	        this.deliveryMsgId = -1L;
	        this.history = new ArrayList();
	        this.heardSentTimes = new ArrayDeque();
	        this.pendingHeard = new ArrayList();
	        this.goneReason = "";
	        this.lastClose = "";
	        this.name = name;
	    }

	    public abstract String describe();

	    public boolean isGroup() {
	        return true;
	    }

	    public abstract Contact toContact();
}
