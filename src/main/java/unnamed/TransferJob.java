/*
 * Abstract base holding the mutable state of one job, including counters, timings, three
 * ConnectionTask slots, a WebSocketClient and its collections. Subclasses supply describe and
 * createWriter, and can override isReady, which by default always returns true.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.ArrayList;

public abstract class TransferJob {
	 public final String name;
	    public byte mode;
	    public boolean paused;
	    public boolean done;
	    public boolean closed;
	    public long id;
	    public final ArrayList pending;
	    public final ArrayDeque queue;
	    public final ArrayList listeners;
	    public String label;
	    public String hint;
	    public ConnectionTask header;
	    public ConnectionTask body;
	    public ConnectionTask footer;
	    public long bytesTotal;
	    public long bytesSent;
	    public long deadline;
	    public long startTime;
	    public int index;
	    public int count;
	    public int step;
	    public int max;
	    public int limit;
	    public int flags;
	    public int length;
	    public int offset;
	    public WebSocketClient client;
	    public byte state;

	    /**
	     * Sets state to 0 and id to -1, creates empty collections, and sets label and hint to "",
	     * so none of these start null.
	     */
	    public TransferJob(String name) {
	        this.state = 0;
	        this.id = -1L;
	        this.pending = new ArrayList();
	        this.queue = new ArrayDeque();
	        this.listeners = new ArrayList();
	        this.label = "";
	        this.hint = "";
	        this.name = name;
	    }

	    public abstract String describe();

	    public boolean isReady() {
	        return true;
	    }

	    public abstract Contact createWriter();
}
