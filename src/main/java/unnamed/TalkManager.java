/*
 * Keeps a set of peers, each a direct contact or a group with its own socket, and runs
 * push-to-talk sessions over them. An outgoing talk starts in pressTalk, which checks limits,
 * sends an encrypted header frame and starts capture; endTalk, cancelTalk, stopTalk and failTalk
 * close it. Incoming binary frames go through onBinary, which parses, decrypts and files them into
 * per-message JitterBuffer streams in the shared SessionList. lookupStream, shouldSkip and
 * drainStreams then pick what plays or is discarded, and onStreamDone turns finished streams into
 * history entries and heard receipts. Text messages drive presence, floor, delivery and cut
 * handling, and onClosed reconnects with backoff. Most public entry points lock the manager, and
 * publishStatus rebuilds an EngineStatus after each change.
 */
package unnamed;

import android.os.SystemClock;

import app.britetro.talk.TalkService;

import java.util.AbstractCollection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// Keeps one socket per contact or group and runs the push-to-talk protocol:
// outgoing talks, incoming voice streams, delivery receipts and reconnection.
public final class TalkManager {
    public static volatile boolean tapLock;
    /**
     * Counts header frames dropped in onBinary because their embedded send time lags the server
     * clock by more than 26 hours.
     */
    public int expiredCount;
    public int micSwitchCount;
    public int congestedCount;
    public int silentCount;
    public int shortTapCount;
    public int badUrlCount;
    public int acceptCount;
    /**
     * Counts group frames lost, either evicted from the queue that holds frames until a key
     * arrives, or left undecrypted by every known key.
     */
    public int groupDropCount;
    public int lateCount;
    public int dupCount;
    /**
     * Counts cuts of our own talk whose reason was neither limit nor full.
     */
    public int serverCutCount;
    /**
     * Rescan posted by drainStreams; drainStreams posts a new one only while this is null, so at
     * most one is queued from there.
     */
    public TalkManagerTask scanTask;
    /**
     * The clip started by replay, with its peer and message id, so onStreamDone can match the
     * finished source back to that peer's history entry and acknowledge it.
     */
    public PacketBuffer replayClip;
    public String replayPeer;
    public long replayMsgId;
    /**
     * Read once into a local before each use, since it is volatile and may change between reads.
     */
    public volatile GroupSyncManager groupController;
    public boolean started;
    /**
     * The one outgoing talk in flight; pressTalk refuses with busy while it is set.
     */
    public TalkRequest talk;
    /**
     * Uptime until which computeState reports state 3; onFloorDenied sets it 1.5 s ahead.
     */
    public long busyUntil;
    /**
     * Set when pressTalk posts pollRunnable; pressTalk posts it only while this is null.
     */
    public TalkManagerTask pollTask;
    /**
     * Pending tick posted by scheduleTick; scheduleTick posts only while this is null.
     */
    public TalkManagerTask tickTask;
    /**
     * Mirror of the last EngineStatus's incoming peer, name and send time, written by
     * publishStatus.
     */
    public String statusPeerId;
    public String statusPeerName;
    public long statusSentAt;
    /**
     * Counts stored streams that shouldSkip decided to skip instead of play.
     */
    public int skippedCount;
    public int missCount;
    public int purgedCount;
    /**
     * PacketBuffer waiting to play after replay. A new talk, finished playback and stop clear it, and
     * isIdle and isBusy count it as pending work.
     */
    public PacketBuffer pendingReplay;
    /**
     * Peer that pickPeer returns when it is still present; set by startTalkTo, and by onBinary
     * when a live message arrives from another peer.
     */
    public String preferredPeer;
    /**
     * Uptime of the last explicit choice in startTalkTo; for ten minutes after it, incoming live
     * messages do not change preferredPeer.
     */
    public long lastSelectTime;
    public int talkCount;
    public int incomingCount;
    public int decryptFailCount;
    public int invalidCount;
    /**
     * Peers keyed by name. Insertion order decides pickPeer's fallback and the order status lists
     * peers.
     */
    public final LinkedHashMap peers = new LinkedHashMap<>();
    /**
     * Press state machine: pressTalk, releaseTalk and the talk-ending methods read and reset it.
     */
    public final PressTracker pressTracker;
    /**
     * Last state from computeState, -1 until the first publishStatus: 0 idle, 1 sending, 2
     * receiving, 3 inside the busy window.
     */
    public int state;
    /**
     * All incoming streams, the ids already finished, and streams that expired.
     */
    public final SessionList incoming;
    public final AudioDecoder playback;
    public boolean keepAlive;
    public String lastTalk;
    public String lastIncoming;
    public String cutReason;
    public volatile String serverHost;
    /**
     * Group message ids already handled as expired, kept in insertion order and capped at 256.
     * Before sending a group heard receipt, callers check it and skip ids found here.
     */
    public final LinkedHashSet expiredGroupIds;
    /**
     * Per message id, whether any of a stream's audio was pulled during draining. It carries that
     * flag across drainStreams passes when a stream could not be finished in one.
     */
    public final HashMap playedById;
    /**
     * Uptimes of recent talk starts, oldest first, for the rate limit in pressTalk.
     */
    public final ArrayDeque startTimes;
    /**
     * One shared TalkManagerTask with code 1, posted again by pressTalk each time pollTask is null.
     */
    public final TalkManagerTask pollRunnable;
    public final TalkController host;

    /**
     * The press tracker starts enabled, and state -1 marks that no status has been published yet.
     */
    public TalkManager(TalkController host) {
        PressTracker tracker = new PressTracker();
        tracker.allowDouble = true;
        pressTracker = tracker;
        state = -1;
        this.incoming = new SessionList();
        playback = new AudioDecoder(this);
        keepAlive = true;
        lastTalk = "-";
        lastIncoming = "-";
        cutReason = "-";
        serverHost = TalkApiClient.wsHost;
        expiredGroupIds = new LinkedHashSet<>();
        playedById = new HashMap<>();
        startTimes = new ArrayDeque<>();
        pollRunnable = new TalkManagerTask(this, (byte) 1);
        this.host = host;
    }

    /**
     * Returns the unheard flag of the first incoming history entry with this id. It returns false
     * when there is no such entry, so callers then send a receipt.
     */
    public static boolean isUnheard(Peer peer, long msgId) {
        ArrayList history = peer.history;
        int size = history.size();
        int i = 0;
        while (i < size) {
            Object o = history.get(i);
            i++;
            Snapshot entry = (Snapshot) o;
            if (entry.msgId == msgId && !entry.outgoing) {
                return entry.unheard;
            }
        }
        return false;
    }

    /**
     * Sends only while the peer is in state 2 and the socket is open and not closing. An exception
     * from send counts as a failure, and only a successful send adds to bytesSent. Opcode 2 is the
     * WebSocket binary frame; sendText uses 1, the text frame.
     */
    public static boolean sendBinary(Peer peer, byte[] data) {
        WebSocketClient socket = peer.socket;
        boolean sent = false;
        if (socket != null && peer.state == 2) {
            try {
                if (socket.connected && !socket.closing && socket.enqueueFrame(2, data, false)) {
                    sent = true;
                }
            } catch (Throwable ignored) {}
            if (sent) {
                peer.bytesSent += (long) data.length;
            }
        }
        return sent;
    }

    /**
     * Builds {"t":"cancel","msg_id":"<hex>"}, or gcancel for a group. Whether it was sent is not
     * checked.
     */
    public static void sendCancel(TalkRequest request) {
        sendText(request.peer, new StringBuilder("{\"t\":\"").append(request.peer.isGroup() ? "gcancel" : "cancel")
                .append("\",\"msg_id\":\"").append(TalkUtils.toHex16(request.msgId)).append("\"}").toString());
    }

    public static boolean sendText(Peer peer, String text) {
        WebSocketClient socket = peer.socket;
        if (socket != null && peer.state == 2) {
            try {
                if (socket.connected && !socket.closing && socket.enqueueFrame(1, text.getBytes(TalkUtils.UTF_8), false)) {
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Detaches the socket before closing it and bumps generation, so the value connect gave
     * earlier ConnectTasks no longer matches. 1000 is the WebSocket normal-closure code, and close
     * errors are swallowed.
     */
    public static void closeSocket(Peer peer, String reason) {
        WebSocketClient socket = peer.socket;
        peer.socket = null;
        peer.generation++;
        if (socket != null) {
            try {
                socket.close(1000, reason);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * True only when nothing is queued, nothing plays, no replay waits, and either playback is
     * shut down or no incoming stream remains.
     */
    public final synchronized boolean isIdle() {
        boolean empty = this.playback.pending.isEmpty();
        boolean idle = false;
        if (empty) {
            AudioDecoder pb = this.playback;
            if (pb.currentStream == null && pendingReplay == null && (pb.stopped || incoming.sessions.isEmpty())) {
                idle = true;
            }
        }
        return idle;
    }

    /**
     * Decides, once, whether a stored stream that has gone quiet is skipped rather than played. A
     * stream already closed and skipped returns true at once. A stored stream still open closes
     * when it is complete and silent for 1300 ms, or silent longer than its idleTimeout. At that
     * moment skipped is fixed for good. Live streams always return false here.
     */
    public final boolean shouldSkip(JitterBuffer stream, long now) {
        boolean closed = stream.closed;
        if (!closed || !stream.skipped) {
            if (stream.stored) {
                if (!closed) {
                    if (stream.hasEnd() && now - stream.lastArrival >= 1300L || now - stream.lastArrival > stream.idleTimeout()) {
                        stream.closed = true;
                        long sentAt = stream.sentAt;
                        long serverNow = this.host.service.network.apiClient.now();
                        ArrayList sessions = incoming.sessions;
                        int index = sessions.indexOf(stream);
                        // Counts other stored streams with a header that are newer than this one:
                        // by sentAt when both have one, else by list position. Example: this
                        // stream at index 1 with no sentAt, and headered stored streams at indexes
                        // 2, 3 and 4, gives newer = 3, so it is skipped.
                        int newer;
                        if (index < 0) {
                            newer = 0;
                        } else {
                            newer = 0;
                            for (int i = 0; i < sessions.size(); i++) {
                                JitterBuffer other = (JitterBuffer) sessions.get(i);
                                if (other != stream && other.stored && other.hasHeader) {
                                    long otherSent = other.sentAt;
                                    long ownSent;
                                    if (otherSent > 0L && (ownSent = stream.sentAt) > 0L) {
                                        if (otherSent <= ownSent) {
                                            continue;
                                        }
                                    } else if (i <= index) {
                                        continue;
                                    }
                                    newer++;
                                }
                            }
                        }
                        // A stored message is skipped once three newer ones wait or it is over two minutes old.
                        boolean skip;
                        if (newer >= 3 || sentAt > 0L && serverNow > 0L && serverNow - sentAt > 120000L) {
                            skip = true;
                        } else {
                            skip = false;
                        }
                        stream.skipped = skip;
                        if (skip) {
                            skippedCount++;
                        }
                    }
                }
                if (stream.closed && stream.skipped) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing before start. Peers in state 0 get any pending reconnect cancelled and an
     * immediate ConnectionTask with code 2; peers in state 2 get a ping; peers in state 1 are left
     * alone.
     */
    public final synchronized void checkConnections() {
        if (!started) {
            return;
        }
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            if (peer.removed) {
                continue;
            }
            byte peerState = peer.state;
            if (peerState == 0) {
                ConnectionTask reconnect = peer.reconnectTask;
                if (reconnect != null) {
                    host.cancel(reconnect);
                    peer.reconnectTask = null;
                }
                host.postDelayed(0L, new ConnectionTask(this, peer, (byte) 2));
                continue;
            }
            if (peerState == 2) {
                sendPing(peer);
            }
        }
    }

    /**
     * Priority is sending (pressed and the talk not released), then the busy window, then
     * receiving. lookupStream is evaluated before these checks, so this call can drain streams as
     * a side effect.
     */
    public final int computeState(long now) {
        TalkRequest current;
        boolean sending;
        if (pressTracker.pressed && (current = talk) != null && !current.released) {
            sending = true;
        } else {
            sending = false;
        }
        long until = this.busyUntil;
        boolean receiving = playback.currentStream != null || lookupStream(now) != null;
        if (sending) {
            return 1;
        }
        if (until > now) {
            return 3;
        }
        if (receiving) {
            return 2;
        }
        return 0;
    }

    /**
     * Parses, decrypts and files one incoming frame. Frames outside 16 to 2048 bytes, with the
     * wrong prefix or version, or with kind outside 1 to 3, are dropped without counting. A header
     * frame (kind 1) must have seq 0. An audio frame (kind 2) needs seq of at least 1 and 1 to 5
     * chunks. Kind 3 is the end frame.
     */
    public final void onBinary(Peer peer, byte[] data) {
        FrameHeader header;
        // Header: "RV", version 1, kind, 8-byte message id, 16-bit sequence, flags, chunk count.
        if (data != null && data.length >= 16 && data.length <= 2048 && data[0] == 82 && data[1] == 86 && data[2] == 1) {
            header = new FrameHeader();
            int kind = data[3] & 0xff;
            header.kind = kind;
            if (kind >= 1 && kind <= 3) {
                long id = 0L;
                // The message id is read big-endian from bytes 4 to 11, and seq from bytes 12 and
                // 13; for example bytes 0x01 0x02 give seq 258.
                for (int i = 0; i < 8; i++) {
                    id = id << 8 | data[i + 4] & 0xff;
                }
                header.msgId = id;
                int seq = (data[12] & 0xff) << 8 | data[13] & 0xff;
                header.seq = seq;
                header.flags = data[14] & 0xff;
                int chunks = data[15] & 0xff;
                header.chunks = chunks;
                int headerKind = header.kind;
                if (headerKind == 2 && (chunks < 1 || chunks > 5 || seq < 1) || headerKind == 1 && seq != 0) {
                    header = null;
                }
            } else {
                header = null;
            }
        } else {
            header = null;
        }
        if (header != null) {
            // Counts every well-formed frame, including ones later queued or rejected by
            // decryption.
            peer.bytesReceived += (long) data.length;
            byte[] plain;
            if (peer instanceof GroupPeer) {
                GroupPeer group = (GroupPeer) peer;
                if (!group.store.isReady()) {
                    // No group key yet: hold the frame for up to five seconds.
                    long uptimeMillis = SystemClock.uptimeMillis();
                    ArrayDeque deque;
                    while (true) {
                        deque = group.pendingQueue;
                        // Evicts from the front while the queue holds 200 entries or its oldest
                        // entry is more than five seconds old, so it never holds more than 200
                        // after the add. Each entry is {uptime, raw frame}, and gkey handling in
                        // onGroupMessage replays the entries.
                        if (deque.isEmpty() || deque.size() < 200
                                && uptimeMillis - (Long) ((Object[]) deque.peekFirst())[0] <= 5000L) {
                            break;
                        }
                        deque.pollFirst();
                        group.queueDropCount++;
                        groupDropCount++;
                    }
                    deque.addLast(new Object[]{uptimeMillis, data});
                    group.queuedCount++;
                    return;
                }
                LongKeyedCache cache = group.senders;
                GroupSession keys = group.store;
                long uptimeMillis = SystemClock.uptimeMillis();
                byte[] result;
                // Yields the plaintext, or null. Once a message id is mapped to a
                // sender box, only that box's key is tried, and a failure is counted as a miss
                // without searching the other keys.
                decrypt: {
                    synchronized (cache) {
                        if (keys != null && keys.isReady()) {
                            String box = (String) cache.boxes.get(header.msgId);
                            if (box != null) {
                                byte[] key = keys.decryptFor(box);
                                byte[] decrypted;
                                if (key == null) {
                                    decrypted = null;
                                } else {
                                    decrypted = Protocol.decryptFrame(key, data, header);
                                }
                                if (decrypted == null) {
                                    cache.misses += 1L;
                                }
                                result = decrypted;
                                break decrypt;
                            }
                            Long failedAt = (Long) cache.failedAt.get(header.msgId);
                            // A failed search is stamped per id. For two seconds afterwards, audio
                            // and end frames of that id skip the search, while header frames
                            // always retry. Example: failure at uptime 10000; a frame at 11500 is
                            // dropped untried, and one at 12000 searches again.
                            if (failedAt == null || header.kind == 1 || uptimeMillis - failedAt >= 2000L) {
                                // Try every other member's key and remember the one that works.
                                ArrayList members = keys.getMembers();
                                int size = members.size();
                                int i = 0;
                                while (i < size) {
                                    Object o = members.get(i);
                                    i++;
                                    GroupMember member = (GroupMember) o;
                                    // The group's own box is never tried.
                                    if (member.id.equals(keys.selfId)) {
                                        continue;
                                    }
                                    byte[] key = keys.decryptFor(member.id);
                                    if (key == null) {
                                        continue;
                                    }
                                    cache.attempts += 1L;
                                    byte[] decrypted = Protocol.decryptFrame(key, data, header);
                                    if (decrypted != null) {
                                        cache.boxes.put(header.msgId, member.id);
                                        cache.failedAt.remove(Long.valueOf(header.msgId));
                                        result = decrypted;
                                        break decrypt;
                                    }
                                }
                                // Reached only when no member key decrypted the frame.
                                cache.failedAt.put(header.msgId, uptimeMillis);
                            }
                        }
                    }
                    // Also reached when the group has no key, or when the search was skipped
                    // inside the two-second window.
                    result = null;
                }
                if (result == null) {
                    group.undecryptedCount++;
                    groupDropCount++;
                    return;
                }
                group.decryptedCount++;
                plain = result;
            } else {
                // Direct peers decrypt with the second element of the key tuple, while pressTalk
                // encrypts with the first.
                plain = Protocol.decryptFrame((byte[]) ((PairPeer) peer).keys.holder, data, header);
                if (plain == null) {
                    decryptFailCount++;
                    return;
                }
            }
            if (header.kind == 1) {
                String json = new String(plain, TalkUtils.UTF_8);
                // The header payload is JSON. It must contain the quoted token rv1 past the first
                // character and a rate of 16000, matching the header pressTalk sends.
                if (json.indexOf("\"rv1\"") <= 0 || TalkUtils.intField(json, "rate") != 16000) {
                    invalidCount++;
                    return;
                }
                long serverNow = this.host.service.network.apiClient.now();
                long sentAt = TalkUtils.timestampField(json);
                // 93600000 ms is 26 hours; a missing send time (0 or less) never expires. An
                // expired header is not played. A stream for the id that has no header and is
                // unclaimed is removed. The id is then marked finished, and either a heard receipt
                // goes out (direct) or the id is remembered in expiredGroupIds (group). A claimed or
                // headered stream leaves the frame ignored.
                if (sentAt > 0L && serverNow - sentAt > 93600000L) {
                    expiredCount++;
                    boolean known;
                    if (this.incoming.findById(header.msgId) != null) {
                        known = true;
                    } else {
                        known = false;
                    }
                    if (known) {
                        SessionList list = this.incoming;
                        JitterBuffer stale = list.findById(header.msgId);
                        if (stale != null && !stale.hasHeader && !stale.claimed) {
                            list.sessions.remove(stale);
                            list.removedCount++;
                            known = false;
                        }
                    }
                    if (!known) {
                        this.incoming.rememberId(header.msgId);
                        if (!peer.isGroup()) {
                            sendHeard(peer, header.msgId);
                        } else {
                            expiredGroupIds.add(header.msgId);
                            while (expiredGroupIds.size() > 256) {
                                AbstractCollection collection = expiredGroupIds;
                                collection.remove(collection.iterator().next());
                            }
                        }
                        this.host.handleCommand(8, null);
                        return;
                    }
                    return;
                }
            }
            // An audio frame must hold exactly as many codec frames as the header's chunk count
            // says.
            if (header.kind == 2 && AudioMath.countFrames(plain) != header.chunks) {
                invalidCount++;
                return;
            }
            SessionList list = this.incoming;
            String tag = peer.name;
            long uptimeMillis = SystemClock.uptimeMillis();
            ArrayList sessions = list.sessions;
            // 0 accepted, 1 duplicate, 2 already finished, 3 new stream, 4 no room
            int outcome;
            add: {
                // Finished ids are checked first, so late frames cannot bring back a played
                // stream. At 32 streams a new id is refused and counted in removed.
                if (list.seenIds.contains(header.msgId)) {
                    outcome = 2;
                } else {
                    JitterBuffer stream = list.findById(header.msgId);
                    boolean created;
                    if (stream == null) {
                        if (sessions.size() >= 32) {
                            list.removedCount++;
                            outcome = 4;
                            break add;
                        }
                        stream = new JitterBuffer(header.msgId, tag);
                        // The stored flag is taken from flags bit value 2 when the stream is
                        // created. A later frame without that bit turns a still-open stored stream
                        // into a live one, marked closed and not skipped.
                        stream.stored = (header.flags & 2) != 0;
                        sessions.add(stream);
                        created = true;
                    } else {
                        created = false;
                    }
                    if ((header.flags & 2) != 0) {
                        if (created) {
                            stream.stored = true;
                        }
                    } else if (stream.stored && !stream.closed) {
                        stream.stored = false;
                        stream.closed = true;
                        stream.skipped = false;
                    }
                    int kind = header.kind;
                    int seq = header.seq;
                    // startTime and lastArrival start negative, and the first frame stamps both.
                    if (stream.startTime < 0L) {
                        stream.startTime = uptimeMillis;
                        stream.lastArrival = uptimeMillis;
                    }
                    TreeMap frames = stream.packets;
                    boolean accepted;
                    // Header and end frames are each accepted once. Audio frames are accepted only
                    // at or past nextPlay, the next seq to play, before endSeq once that is known, and when not already
                    // held. Anything else is a duplicate, giving outcome 1.
                    if (kind == 1) {
                        if (!stream.hasHeader) {
                            stream.hasHeader = true;
                            stream.recordPacket(plain);
                            accepted = true;
                        } else {
                            accepted = false;
                        }
                    } else if (kind == 3) {
                        if (stream.endSeq < 0) {
                            stream.endSeq = seq;
                            // A negative dur_ms leaves durationMs as it was.
                            int duration = TalkUtils.intField(new String(plain, TalkUtils.UTF_8), "dur_ms");
                            if (duration >= 0) {
                                stream.durationMs = duration;
                            }
                            stream.recordPacket(plain);
                            accepted = true;
                        } else {
                            accepted = false;
                        }
                    } else if (seq >= stream.nextPlay) {
                        int end = stream.endSeq;
                        if ((end < 0 || seq < end) && !frames.containsKey(seq)) {
                            if (stream.firstFrameAt < 0L) {
                                stream.firstFrameAt = uptimeMillis;
                            }
                            frames.put(seq, plain);
                            stream.recordPacket(plain);
                            accepted = true;
                        } else {
                            accepted = false;
                        }
                    } else {
                        accepted = false;
                    }
                    if (accepted) {
                        stream.lastArrival = uptimeMillis;
                    }
                    if (created) {
                        outcome = 3;
                    } else if (accepted) {
                        outcome = 0;
                    } else {
                        outcome = 1;
                    }
                }
            }
            // Only the first accepted header sets sentAt, because sentAt stays negative until
            // then.
            if (header.kind == 1 && (outcome == 3 || outcome == 0)) {
                JitterBuffer stream = this.incoming.findById(header.msgId);
                if (stream != null && stream.sentAt < 0L) {
                    stream.sentAt = TalkUtils.timestampField(new String(plain, TalkUtils.UTF_8));
                }
            }
            // Outcome 2 means the id already finished. That path only re-sends a receipt, and only
            // for its end frame.
            if (outcome != 2) {
                if (outcome == 3) {
                    this.incomingCount++;
                    peer.receivedCount++;
                    this.host.handleCommand(5, (header.flags & 2) != 0);
                }
                // Example: the user chose a peer five minutes ago, so a live header from another
                // peer leaves the target alone. Once ten minutes have passed, the new sender
                // becomes preferredPeer.
                if (header.kind == 1 && (outcome == 3 || outcome == 0) && this.peers.size() > 1) {
                    boolean stored = (header.flags & 2) != 0;
                    boolean sending = talk != null;
                    long selectedAt = lastSelectTime;
                    long now = SystemClock.uptimeMillis();
                    // A live message from another contact becomes the talk target unless the user picked one recently.
                    if (!stored && !sending && ((selectedAt <= 0L || now - selectedAt >= 600000L) && !peer.name.equals(preferredPeer))) {
                        preferredPeer = peer.name;
                    }
                }
                if (outcome == 3) {
                    publishStatus();
                }
                // With playback shut down, streams are drained instead of played.
                if (this.playback.stopped) {
                    drainStreams();
                    return;
                }
                this.host.handleCommand(6, null);
                return;
            }
            // For a finished id, the end frame triggers a receipt unless history still marks the
            // message unheard or a group already has the id in expiredGroupIds.
            if (header.kind == 3 && !isUnheard(peer, header.msgId) && (!peer.isGroup() || !expiredGroupIds.contains(header.msgId))) {
                sendHeard(peer, header.msgId);
            }
        }
    }

    /**
     * Resets the peer to state 0, cancels its timers, discards its unclaimed empty streams, fails
     * an outgoing talk to it, and then acts on the close code. For a group, 4010 or 4011 ends the
     * group; anything else reconnects, resetting backoff after 4003 or a drop from state 2. For a
     * direct peer, 4001 or reason unpaired ends the pairing. 4002 starts backoff at attempt 3,
     * which is 8 s. Other codes reconnect, resetting backoff if the link had been up.
     */
    public final void onClosed(Peer peer, int code, String reason) {
        peer.socket = null;
        String name = peer.name;
        peer.generation++;
        cancelTimers(peer);
        byte previous = peer.state;
        peer.state = 0;
        // Reads as the code alone, or as the code, a space and the reason.
        peer.lastClose = new StringBuilder().append(code).append(reason.length() > 0 ? " ".concat(reason) : "").toString();
        if (previous == 2) {
            peer.dropCount++;
        }
        if (peer instanceof PairPeer) {
            ((PairPeer) peer).peerOnline = false;
        }
        SessionList list = this.incoming;
        // Streams from this peer that already hold frames or are claimed stay, so received audio
        // can still play.
        list.failByPeer(name);
        ArrayList sessions = list.sessions;
        int removedStreams;
        if (name == null) {
            removedStreams = 0;
        } else {
            removedStreams = 0;
            for (int i = sessions.size() - 1; i >= 0; i--) {
                JitterBuffer stream = (JitterBuffer) sessions.get(i);
                if (name.equals(stream.tag) && !stream.claimed && stream.isEmpty()) {
                    sessions.remove(i);
                    removedStreams++;
                }
            }
        }
        if (removedStreams > 0) {
            purgedCount++;
        }
        TalkRequest current = talk;
        if (current != null && current.peer == peer && !current.released && !current.cancelled) {
            failTalk(current, "offline");
        }
        publishStatus();
        if (peer.isGroup()) {
            if (code != 4010 && code != 4011) {
                if (code == 4003 || previous == 2) {
                    peer.retryCount = 0;
                }
                scheduleReconnect(peer);
                return;
            }
            onGroupGone((GroupPeer) peer, code == 4010 ? "removed" : "deleted");
            return;
        }
        if (code != 4001 && !"unpaired".equals(reason)) {
            if (code == 4002) {
                peer.retryCount = 3;
                scheduleReconnect(peer);
                return;
            }
            if (previous == 2) {
                peer.retryCount = 0;
            }
            scheduleReconnect(peer);
            return;
        }
        onUnpaired((PairPeer) peer, "closed");
    }

    /**
     * setState must come before the sends, because sendText refuses unless the state is 2. The 15
     * s keep task is re-armed, keep-alive is announced, and a flagged direct peer is asked once to
     * resend. Receipts that waited for the link are flushed last.
     */
    public final void onOpen(Peer peer) {
        peer.openCount++;
        TalkController scheduler = this.host;
        setState(peer, 2);
        ConnectionTask keep = peer.keepTask;
        if (keep != null) {
            scheduler.cancel(keep);
        }
        ConnectionTask task = new ConnectionTask(this, peer, (byte) 4);
        scheduler.postDelayed(15000L, task);
        peer.keepTask = task;
        if (keepAlive && sendText(peer, "{\"t\":\"keep\"}")) {
            peer.keepCount++;
        }
        if (peer.resendRequested && !peer.isGroup()) {
            peer.resendRequested = false;
            sendText(peer, "{\"t\":\"resend\"}");
        }
        flushPendingHeard(peer);
    }

    /**
     * Texts over 64 KiB are ignored. Apart from pong, ping and ghello, messages must fit in 4096
     * characters.
     */
    public final void onText(Peer peer, String text) {
        if (text.length() <= 65536) {
            Map map = CryptoUtil.parseJson(text);
            String type = CryptoUtil.getString(map, "t");
            if (type != null) {
                if (type.equals("pong")) {
                    TalkController scheduler = this.host;
                    ConnectionTask timeout = peer.pingTimeoutTask;
                    if (timeout != null) {
                        scheduler.cancel(timeout);
                        peer.pingTimeoutTask = null;
                    }
                    // Round-trip time is measured from our last ping. pingSentAt returns to 0 so
                    // that a second pong does not overwrite it.
                    if (peer.pingSentAt != 0L) {
                        peer.rttMs = SystemClock.uptimeMillis() - peer.pingSentAt;
                        peer.pingSentAt = 0L;
                    }
                    ConnectionTask keep = peer.keepTask;
                    if (keep != null) {
                        scheduler.cancel(keep);
                    }
                    ConnectionTask task = new ConnectionTask(this, peer, (byte) 4);
                    scheduler.postDelayed(15000L, task);
                    peer.keepTask = task;
                    return;
                }
                boolean isPing = type.equals("ping");
                boolean runNow = true;
                // A ping is answered by sending our own ping, but only when none is outstanding.
                // If that fails or the socket is gone, the host gets command 12.
                if (isPing) {
                    peer.pingCount++;
                    this.host.handleCommand(9, null);
                    boolean answered;
                    if (peer.pingTimeoutTask == null) {
                        peer.pingSentAt = SystemClock.uptimeMillis();
                        answered = sendText(peer, "{\"t\":\"ping\"}");
                    } else {
                        answered = false;
                    }
                    WebSocketClient socket = peer.socket;
                    if (!answered || socket == null) {
                        this.host.handleCommand(12, null);
                        return;
                    }
                    TalkManagerTask flushed;
                    try {
                        flushed = new TalkManagerTask(this, (byte) 3);
                        // Run once the socket has written out what is queued.
                        synchronized (socket.frameQueue) {
                            // When the send queue is empty, stopped, or has no writer, the task
                            // runs right away on this thread instead of waiting.
                            if (!socket.frameQueue.isEmpty() && !socket.stopping && socket.writerThread != null) {
                                runNow = false;
                            }
                            if (!runNow) {
                                socket.pendingTasks.add(flushed);
                            }
                        }
                    } catch (Throwable e) {
                        this.host.handleCommand(12, null);
                        return;
                    }
                    if (runNow) {
                        try {
                            flushed.run();
                        } catch (Throwable ignored) {}
                    }
                } else if (text.length() <= 4096 || type.equals("ghello")) {
                    if (peer instanceof GroupPeer) {
                        onGroupMessage((GroupPeer) peer, type, map);
                        return;
                    }
                    PairPeer direct = (PairPeer) peer;
                    String idText = CryptoUtil.getString(map, "msg_id");
                    // Ids arrive as hex and are lowercased first. ours is true only for a non-zero
                    // id that matches the current talk to this same peer.
                    long msgId = TalkUtils.parseHex(idText == null ? null : idText.toLowerCase(Locale.ROOT));
                    TalkRequest current = talk;
                    boolean ours;
                    if (current != null && current.peer == peer && msgId != 0L && current.msgId == msgId) {
                        ours = true;
                    } else {
                        ours = false;
                    }
                    if (type.equals("hello")) {
                        // A hello resets reconnect backoff and trims the partner's name to 40
                        // characters.
                        peer.retryCount = 0;
                        direct.peerOnline = CryptoUtil.getBoolean(map, "peer_online");
                        String name = CryptoUtil.getString(map, "peer_name");
                        if (name != null && name.length() > 0) {
                            direct.peerName = name.length() > 40 ? name.substring(0, 40) : name;
                        }
                    } else if (type.equals("peer")) {
                        // A peer reported offline has its streams dropped through failByPeer.
                        if (!(direct.peerOnline = CryptoUtil.getBoolean(map, "online"))) {
                            incoming.failByPeer(direct.contactId);
                        }
                    } else if (type.equals("floor")) {
                        if (ours && !CryptoUtil.getBoolean(map, "ok")) {
                            onFloorDenied(current, CryptoUtil.getString(map, "why"), null);
                        }
                    } else if (type.equals("stored")) {
                        updateDelivery(peer, msgId, 2);
                    } else if (type.equals("heard")) {
                        updateDelivery(peer, msgId, 3);
                    } else if (type.equals("cut")) {
                        onCut(current, ours, msgId, CryptoUtil.getString(map, "why"), peer);
                    } else if (type.equals("unpaired")) {
                        onUnpaired(direct, "unpaired");
                        return;
                    }
                    publishStatus();
                    return;
                }
            }
        }
    }

    /**
     * Marks the peer removed, so scheduleReconnect, scheduleConnect and checkConnections no longer
     * act on it. It stays in the map, and the host receives its contact id with command 4.
     */
    public final void onUnpaired(PairPeer peer, String reason) {
        peer.removed = true;
        cancelTimers(peer);
        closeSocket(peer, "gone");
        peer.state = 0;
        peer.goneReason = "gone ".concat(reason);
        TalkRequest current = talk;
        if (current != null && current.peer == peer && !current.released && !current.cancelled) {
            failTalk(current, "offline");
        }
        publishStatus();
        String contactId = peer.contactId;
        this.host.handleCommand(4, contactId);
    }

    public final synchronized String getPeerName(String id) {
        Peer peer = (Peer) this.peers.get(id);
        return peer instanceof PairPeer ? ((PairPeer) peer).peerName : null;
    }

    /**
     * Returns a copy, and an empty list for null or unknown ids.
     */
    public final synchronized ArrayList getPendingHeard(String id) {
        Peer peer;
        if (id == null) {
            peer = null;
        } else {
            peer = (Peer) this.peers.get(id);
        }
        return peer == null ? new ArrayList<>() : new ArrayList<>(peer.pendingHeard);
    }

    /**
     * Returns the preferred peer when it is present and not removed, otherwise the first such peer
     * in insertion order, or null when there is none.
     */
    public final String pickPeer() {
        ArrayList names = new ArrayList<>();
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            if (!peer.removed) {
                names.add(peer.name);
            }
        }
        String preferred = this.preferredPeer;
        if (names.isEmpty()) {
            return null;
        }
        if (preferred != null && names.contains(preferred)) {
            return preferred;
        }
        return (String) names.get(0);
    }

    public final synchronized boolean isPlaying() {
        return playback.currentStream != null;
    }

    /**
     * Only a known id is recorded as the user's choice; pressTalk runs either way.
     */
    public final synchronized int startTalkTo(String peerId) {
        if (peerId != null && peers.containsKey(peerId)) {
            this.preferredPeer = peerId;
            lastSelectTime = SystemClock.uptimeMillis();
        }
        return pressTalk(peerId);
    }

    /**
     * Records an explicit choice of a known peer without pressing talk.
     */
    public final synchronized void selectPeer(String peerId) {
        if (peerId != null && peers.containsKey(peerId)) {
            this.preferredPeer = peerId;
            lastSelectTime = SystemClock.uptimeMillis();
        }
    }

    /**
     * Handles one press. A refusal reason is worked out first. The press tracker then yields an
     * action, and the action is carried out. Every press ends with the poll task posted if none is
     * pending, and a status update.
     */
    public final int pressTalk(String peerId) {
        TalkController scheduler = this.host;
        TalkService service = scheduler.service;
        long uptimeMillis = SystemClock.uptimeMillis();
        String target = peerId != null ? peerId : pickPeer();
        LinkedHashMap map = this.peers;
        Peer peer = (Peer) map.get(target);
        PressTracker press = this.pressTracker;
        boolean talking = press.pressed;
        String fallback = "busy";
        ArrayDeque starts = startTimes;
        String refusal;
        check: {
            // The checks apply only when not already talking. The peer must exist, not be removed
            // and be connected. A group needs a key for its own box. Nothing incoming may be
            // active, and no talk may be in flight.
            if (!talking) {
                if (peer == null || peer.removed || peer.state != 2) {
                    refusal = "offline";
                } else {
                    if (peer.isGroup()) {
                        byte[] key;
                        if (peer instanceof PairPeer) {
                            key = (byte[]) ((PairPeer) peer).keys.payload;
                        } else {
                            GroupSession keys = ((GroupPeer) peer).store;
                            key = keys.decryptFor(keys.selfId);
                        }
                        if (key == null) {
                            refusal = "no_key";
                            break check;
                        }
                    }
                    if (incoming.findDue(uptimeMillis) != null || talk != null) {
                        refusal = "busy";
                    } else {
                        // At most six talks within ten seconds.
                        while (!starts.isEmpty() && uptimeMillis - (Long) starts.peekFirst() >= 10000L) {
                            starts.pollFirst();
                        }
                        if (starts.size() >= 6) {
                            refusal = "slow";
                        } else {
                            refusal = null;
                        }
                    }
                }
            } else {
                refusal = null;
            }
        }
        boolean allowed = refusal == null;
        // 0 ignored, 1 talk started, 2 talk ended, 3 refused
        int action;
        // A press while the tracker is pressed is ignored. A press while talking ends the talk,
        // and a refused press marks the tracker consumed.
        if (press.armed) {
            action = 0;
        } else {
            press.armed = true;
            press.lastTime = uptimeMillis;
            if (press.pressed) {
                press.pressed = false;
                press.released = false;
                press.doubleTap = true;
                action = 2;
            } else if (!allowed) {
                press.doubleTap = true;
                action = 3;
            } else {
                press.pressed = true;
                press.released = false;
                press.allowDouble = tapLock;
                press.talkStartedAt = uptimeMillis;
                action = 1;
            }
        }
        AudioDecoder pb = this.playback;
        if (action == 1) {
            // The start is recorded before any sending, so even talks that fail count toward the
            // rate limit.
            starts.addLast(uptimeMillis);
            FrameSource current = pb.currentStream;
            if (current != null) {
                current.close();
            }
            pendingReplay = null;
            long msgId;
            // Zero is excluded because the text handlers treat id 0 as absent.
            do {
                msgId = service.random.nextLong();
            } while (msgId == 0L);
            long currentTimeMillis = System.currentTimeMillis();
            byte[] key;
            if (peer instanceof PairPeer) {
                key = (byte[]) ((PairPeer) peer).keys.payload;
            } else {
                GroupSession keys = ((GroupPeer) peer).store;
                key = keys.decryptFor(keys.selfId);
            }
            TalkRequest request = new TalkRequest(msgId, currentTimeMillis, peer, key);
            talk = request;
            talkCount++;
            peer.sentCount++;
            if (map.size() > 1) {
                scheduler.handleCommand(11, peer.name);
            }
            try {
                byte[] frame;
                if (key == null) {
                    frame = null;
                } else {
                    long serverNow = service.network.apiClient.now();
                    // The header frame uses kind 1, seq 0, flags 0 and 0 chunks, with the rate and
                    // codec that onBinary checks on incoming headers. ts is server time, clamped
                    // at 0.
                    frame = Protocol.encryptFrame(key, 1, msgId, 0, 0, 0,
                            ("{\"rate\":16000,\"codec\":\"rv1\",\"frame_ms\":20,\"ts\":" + Math.max(0L, serverNow) + "}")
                            .getBytes(TalkUtils.UTF_8));
                }
                if (frame != null && sendBinary(peer, frame)) {
                    request.bytesSent += (long) frame.length;
                } else {
                    failTalk(request, "offline");
                }
            } catch (Exception e) {
                failTalk(request, "failed");
            }
            pb.addCue(0);
            scheduler.handleCommand(6, null);
            // If the header failed, failTalk has already ended the request, so talk is cleared.
            // Otherwise capture starts. If it cannot start, the server is told to cancel and the
            // talk fails with no_mic.
            if (request.ended) {
                talk = null;
            } else {
                boolean capturing = false;
                try {
                    capturing = scheduler.startCapture(new PairStore(this, request, (byte) 3));
                } catch (Throwable ignored) {}
                if (!capturing && talk == request && !request.ended) {
                    sendCancel(request);
                    failTalk(request, "no_mic");
                    talk = null;
                }
            }
        } else if (action == 2) {
            endTalk();
        } else if (action == 3) {
            pb.addCue(2);
            scheduler.handleCommand(3, refusal != null ? refusal : fallback);
            scheduler.handleCommand(6, null);
        }
        if (pollTask == null) {
            TalkManagerTask task = pollRunnable;
            scheduler.postDelayed(200L, task);
            pollTask = task;
        }
        publishStatus();
        return action;
    }

    /**
     * The talk ends when release returns 2 or the tracker still reads talking. Otherwise it ends
     * only if the request is still live. With tap lock on, the finger-up of a short tap that
     * started the talk leaves it on until the next press or toggle.
     */
    public final synchronized void releaseTalk() {
        PressTracker press = this.pressTracker;
        boolean fingerUp = press.armed;
        int tap = press.consumeTap(SystemClock.uptimeMillis());
        if (fingerUp && tap != 2 && press.pressed) {
            // latched by tap lock
        } else if (tap != 2 && !this.pressTracker.pressed) {
            TalkRequest current = talk;
            if (current != null && !current.released && !current.cancelled && !current.ended) {
                endTalk();
            }
        } else {
            endTalk();
        }
        publishStatus();
    }

    public final synchronized void feedAudio(long timestamp, int count, ArrayList frames) {
        playback.fillBuffers(timestamp, count, frames);
    }

    /**
     * Discards streams that must not play, for at most 64 passes. Each pass takes the due stream.
     * It stops at the stream now playing, or at one that is neither shut-down playback nor
     * skipped. Otherwise it pulls every frame into a scratch clip. Pull results 1 and 2 keep
     * looping, and 3 completes the stream. Any other result leaves the stream for later, with its
     * played flag kept in playedById.
     */
    public final void drainStreams() {
        long uptimeMillis = SystemClock.uptimeMillis();
        PacketBuffer scratch = new PacketBuffer();
        int passes = 0;
        while (true) {
            int next = passes + 1;
            if (passes >= 64) {
                break;
            }
            JitterBuffer stream = incoming.pollExpired(uptimeMillis);
            flushExpired();
            if (stream == null) {
                break;
            }
            AudioDecoder pb = this.playback;
            if (pb.currentStream == stream || !pb.stopped && !shouldSkip(stream, uptimeMillis)) {
                break;
            }
            stream.claimed = true;
            boolean played = Boolean.TRUE.equals(playedById.get(stream.sessionId));
            int steps = 0;
            int result;
            while (true) {
                result = stream.nextFrame(uptimeMillis, 0, scratch);
                if (result != 1 && result != 2) {
                    break;
                }
                // 4000 pulls cap one stream, so a stream that keeps yielding cannot hold the lock
                // forever.
                if (++steps > 4000) {
                    played = true;
                    break;
                }
                played = true;
            }
            HashMap results = playedById;
            long msgId = stream.sessionId;
            if (result != 3) {
                results.put(msgId, played);
                break;
            }
            results.remove(Long.valueOf(msgId));
            // While draining is set, onStreamDone treats a played stream as deferred. It keeps the
            // message unheard in history instead of acknowledging it.
            this.playback.draining = true;
            onStreamDone(stream, played);
            this.playback.draining = false;
            passes = next;
        }
        // If streams remain, a rescan is posted 100 ms later when playback is shut down, or when
        // some stream is closed and skipped, or stored and still open. No rescan is posted while
        // one is already pending.
        if (!incoming.sessions.isEmpty()) {
            if (!this.playback.stopped) {
                ArrayList sessions = incoming.sessions;
                int size = sessions.size();
                int i = 0;
                JitterBuffer stream;
                boolean closed;
                do {
                    if (i >= size) {
                        return;
                    }
                    Object o = sessions.get(i);
                    i++;
                    stream = (JitterBuffer) o;
                    closed = stream.closed;
                } while ((!closed || !stream.skipped) && (!stream.stored || closed));
            }
            if (scanTask == null) {
                TalkController scheduler = this.host;
                TalkManagerTask task = new TalkManagerTask(this, (byte) 0);
                scheduler.postDelayed(100L, task);
                scanTask = task;
            }
        }
    }

    /**
     * Replaces a direct peer with a fresh one under new keys. The name, device type, history and pending
     * receipts carry over, and resendRequested is set so onOpen asks for a resend. The old object
     * is retired first so its socket and unclaimed streams go. Ids that are not direct peers are
     * ignored.
     */
    public final synchronized void rekeyPeer(String contactId, PairStore keys, String pairCode) {
        Peer old = (Peer) this.peers.get(contactId);
        if (old instanceof PairPeer) {
            PairPeer previous = (PairPeer) old;
            ArrayList history = new ArrayList<>(previous.history);
            ArrayList heard = new ArrayList<>(previous.pendingHeard);
            retirePeer(previous, "rekeyed");
            this.peers.remove(contactId);
            PairPeer peer = new PairPeer(contactId, keys, previous.peerName);
            peer.deviceType = previous.deviceType;
            peer.pairCode = pairCode;
            peer.resendRequested = true;
            peer.history.addAll(history);
            peer.pendingHeard.addAll(heard);
            this.peers.put(contactId, peer);
            if (started) {
                scheduleConnect(peer);
            }
            publishStatus();
        }
    }

    /**
     * Retires the peer and forgets it. preferredPeer is cleared when it pointed here.
     */
    public final synchronized void removePeer(String id) {
        Peer peer = (Peer) this.peers.get(id);
        if (peer == null) {
            return;
        }
        retirePeer(peer, "removed");
        this.peers.remove(id);
        if (id.equals(preferredPeer)) {
            preferredPeer = null;
        }
        publishStatus();
    }

    /**
     * Null or empty audio is ignored. Otherwise current playback stops, and the clip waits in
     * pendingReplay for the host.
     */
    public final synchronized void replay(String peerId, long msgId, byte[] audio) {
        if (audio != null && audio.length != 0) {
            FrameSource current = this.playback.currentStream;
            if (current != null) {
                current.close();
            }
            replayClip = pendingReplay = new PacketBuffer(audio, (byte) 2);
            replayPeer = peerId;
            replayMsgId = msgId;
            host.handleCommand(6, null);
        }
    }

    public final synchronized void requestResend(String id) {
        Peer peer = (Peer) this.peers.get(id);
        if (peer != null) {
            peer.resendRequested = true;
        }
    }

    /**
     * Example: retryCount 0 to 5 gives delays of 1, 2, 4, 8, 16 and 32 s, and 60 s from the
     * seventh try on. Negative counts act as 0, and any pending reconnect is replaced.
     */
    public final void scheduleReconnect(Peer peer) {
        if (started && !peer.removed) {
            int attempt = peer.retryCount;
            peer.retryCount = attempt + 1;
            if (attempt < 0) {
                attempt = 0;
            }
            // Back off from one second, doubling up to a minute.
            long delay = 60000L;
            if (attempt < 6) {
                delay = Math.min(60000L, 1000L << attempt);
            }
            ConnectionTask reconnect = peer.reconnectTask;
            TalkController scheduler = this.host;
            if (reconnect != null) {
                scheduler.cancel(reconnect);
            }
            ConnectionTask task = new ConnectionTask(this, peer, (byte) 3);
            scheduler.postDelayed(delay, task);
            peer.reconnectTask = task;
        }
    }

    /**
     * When the finished source is still a listed incoming stream, it is marked closed and skipped so
     * it never plays again. Its heard flag is saved, and drainStreams completes it. Other sources go
     * straight to onStreamDone as not played. With no source at all, the decoder is finished.
     */
    public final void onPlaybackDone() {
        synchronized (this) {
            AudioDecoder pb = this.playback;
            FrameSource current = pb.currentStream;
            pb.currentStream = null;
            boolean heard = pb.heardAny;
            if (current instanceof JitterBuffer && incoming.sessions.contains(current)) {
                JitterBuffer stream = (JitterBuffer) current;
                stream.closed = true;
                stream.skipped = true;
                playedById.put(stream.sessionId, heard);
                drainStreams();
            } else if (current != null) {
                this.playback.pending.clear();
                onStreamDone(current, false);
            } else {
                this.playback.finish(true);
            }
            this.playback.pending.clear();
            pendingReplay = null;
            host.handleCommand(6, null);
            publishStatus();
        }
    }

    /**
     * Timestamps older than ten seconds are dropped first.
     */
    public final void sendHeard(Peer peer, long msgId) {
        TalkController scheduler = this.host;
        long uptimeMillis = SystemClock.uptimeMillis();
        ArrayDeque sentTimes;
        ArrayList pendingHeard;
        while (true) {
            sentTimes = peer.heardSentTimes;
            pendingHeard = peer.pendingHeard;
            if (sentTimes.isEmpty() || uptimeMillis - (Long) sentTimes.peekFirst() < 10000L) {
                break;
            }
            sentTimes.pollFirst();
        }
        String message = new StringBuilder("{\"t\":\"").append(peer.isGroup() ? "gheard" : "heard").append("\",\"msg_id\":\"")
                .append(TalkUtils.toHex16(msgId)).append("\"}").toString();
        // At most twenty receipts per ten seconds; the rest wait for a later flush.
        if (peer.state == 2 && sentTimes.size() < 20 && sendText(peer, message)) {
            sentTimes.addLast(uptimeMillis);
            return;
        }
        // A receipt that cannot go now joins pendingHeard, with no duplicates and at most 40
        // entries. While connected, a ConnectionTask with code 0 is posted ten seconds out, but only
        // when heardRetryScheduled is not already set.
        if (!pendingHeard.contains(msgId) && pendingHeard.size() < 40) {
            pendingHeard.add(Long.valueOf(msgId));
            scheduler.handleCommand(8, null);
        }
        if (!peer.heardRetryScheduled && peer.state == 2) {
            peer.heardRetryScheduled = true;
            scheduler.postDelayed(10000L, new ConnectionTask(this, peer, (byte) 0));
        }
    }

    /**
     * Inserts the entry newest-first, after removing any older entry with the same id and
     * direction, and then trims the history.
     */
    public final void addHistory(Peer peer, Snapshot entry) {
        boolean outgoing = entry.outgoing;
        long msgId = entry.msgId;
        ArrayList history = peer.history;
        for (int i = 0; i < history.size(); i++) {
            if (((Snapshot) history.get(i)).msgId == msgId && ((Snapshot) history.get(i)).outgoing == outgoing) {
                history.remove(i);
                break;
            }
        }
        // A receipt that arrived before this outgoing entry existed, as kept by updateDelivery, is
        // merged now and cleared.
        byte early = peer.deliveryState;
        if (early != 0 && peer.deliveryMsgId == msgId && outgoing) {
            entry.delivery = TalkUtils.mergeDelivery(entry.delivery, early);
            peer.deliveryState = 0;
            peer.deliveryMsgId = 0L;
        }
        if (outgoing && peer instanceof GroupPeer) {
            Set heard = (Set) ((GroupPeer) peer).heardBy.get(msgId);
            if (heard != null) {
                entry.heardCount = heard.size();
            }
        }
        history.add(0, entry);
        // Only the five newest messages stay unheard; older ones are acknowledged.
        int size = history.size();
        // Example: with seven unheard entries, the sixth and seventh newest lose the flag, are
        // marked autoAcked and are acknowledged.
        int unheard = 0;
        int i = 0;
        while (i < size) {
            Object o = history.get(i);
            i++;
            Snapshot item = (Snapshot) o;
            if (item.unheard && ++unheard > 5) {
                item.unheard = false;
                item.autoAcked = true;
                sendHeard(peer, item.msgId);
            }
        }
        // Audio is kept for the ten newest messages.
        int size1 = history.size();
        int withAudio = 0;
        int j = 0;
        while (j < size1) {
            Object o = history.get(j);
            j++;
            Snapshot item = (Snapshot) o;
            if (item.hasAudio && ++withAudio > 10) {
                item.audio = null;
                item.hasAudio = false;
                if (item.unheard) {
                    item.unheard = false;
                    sendHeard(peer, item.msgId);
                }
            }
        }
        // History holds at most 20 entries, and an unheard entry is acknowledged before it is
        // dropped.
        while (history.size() > 20) {
            Snapshot item = (Snapshot) history.remove(history.size() - 1);
            if (item.unheard) {
                sendHeard(peer, item.msgId);
            }
        }
        String name = peer.name;
        this.host.handleCommand(2, name);
    }

    /**
     * Only one ping is outstanding at a time. If the send fails, the socket is closed with 4000
     * and onClosed runs directly, which schedules a reconnect. On success a ConnectionTask with code 5
     * is armed ten seconds out.
     */
    public final void sendPing(Peer peer) {
        if (peer.state == 2 && peer.pingTimeoutTask == null) {
            TalkController scheduler = this.host;
            peer.pingSentAt = SystemClock.uptimeMillis();
            if (!sendText(peer, "{\"t\":\"ping\"}")) {
                WebSocketClient socket = peer.socket;
                if (socket != null) {
                    try {
                        socket.close(4000, "ping send");
                    } catch (Throwable ignored) {}
                }
                onClosed(peer, 4000, "ping send");
                return;
            }
            ConnectionTask task = new ConnectionTask(this, peer, (byte) 5);
            scheduler.postDelayed(10000L, task);
            peer.pingTimeoutTask = task;
        }
    }

    /**
     * Null or known ids are ignored. history must not be null, since it goes to addAll, while
     * pendingHeard may be null. The map key is peer.name, while the check uses contactId.
     */
    public final synchronized void addPeer(String contactId, PairStore keys, String name, String deviceType, List history, List pendingHeard, String pairCode) {
        if (contactId != null && !peers.containsKey(contactId)) {
            PairPeer peer = new PairPeer(contactId, keys, name);
            peer.pairCode = pairCode;
            if (deviceType != null) {
                peer.deviceType = deviceType;
            }
            peer.history.addAll(history);
            if (pendingHeard != null) {
                peer.pendingHeard.addAll(pendingHeard);
            }
            peers.put(peer.name, peer);
            if (started) {
                scheduleConnect(peer);
            }
            publishStatus();
        }
    }

    /**
     * Adds a group as a peer under g: plus its id, the way addPeer adds a pair. Known groups are
     * ignored.
     */
    public final synchronized void addGroup(String groupId, GroupSession keys, List history, List pendingHeard) {
        GroupPeer group = new GroupPeer(groupId, keys);
        if (groupId != null && !peers.containsKey(group.name)) {
            if (history != null) {
                group.history.addAll(history);
            }
            if (pendingHeard != null) {
                group.pendingHeard.addAll(pendingHeard);
            }
            peers.put(group.name, group);
            if (started) {
                scheduleConnect(group);
            }
            publishStatus();
        }
    }

    /**
     * Ticks are posted every 500 ms while streams exist, something plays, or the last state was
     * receiving.
     */
    public final void scheduleTick() {
        if (tickTask == null && (!incoming.sessions.isEmpty() || playback.currentStream != null || state == 2)) {
            TalkManagerTask task = new TalkManagerTask(this, (byte) 2);
            host.postDelayed(500L, task);
            tickTask = task;
        }
    }

    /**
     * Only connected peers hear the change. The others get keep-alive from onOpen when they
     * connect, and only if it is on.
     */
    public final synchronized void setKeepAlive(boolean keepAlive) {
        if (this.keepAlive == keepAlive) {
            return;
        }
        this.keepAlive = keepAlive;
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            if (peer.state == 2 && sendText(peer, keepAlive ? "{\"t\":\"keep\"}" : "{\"t\":\"keep\",\"on\":false}")) {
                peer.keepCount++;
            }
        }
    }

    /**
     * Returns the due stream to play, or null. A closed and skipped stream triggers a drain
     * instead. The stream already playing is returned as is. A stored stream is held back until it
     * closes and shouldSkip rules on it, and meanwhile a drain runs if no rescan is pending. With
     * playback shut down nothing is returned.
     */
    public final JitterBuffer lookupStream(long now) {
        if (!this.playback.stopped) {
            JitterBuffer stream = incoming.pollExpired(now);
            flushExpired();
            if (stream != null && this.playback.currentStream != stream && stream.closed && stream.skipped) {
                drainStreams();
                return null;
            }
            if (stream != null) {
                if (this.playback.currentStream == stream) {
                    return stream;
                }
                if (stream.stored) {
                    if (shouldSkip(stream, now)) {
                        drainStreams();
                        return null;
                    }
                    if (!stream.closed) {
                        if (scanTask == null) {
                            drainStreams();
                        }
                        return null;
                    }
                }
            }
            return stream;
        }
        return null;
    }

    /**
     * Publishes only on a real change.
     */
    public final void setState(Peer peer, int newState) {
        if (peer.state != newState) {
            peer.state = (byte) newState;
            publishStatus();
        }
    }

    /**
     * Marks the request cancelled, stops and detaches capture, tells the server, and resets the
     * press tracker. The request stays in talk with cancelled set.
     */
    public final synchronized void cancelTalk() {
        TalkRequest current = talk;
        if (current != null && !current.cancelled) {
            current.cancelled = true;
            TalkService service = this.host.service;
            MicRecorder capture = service.recorder;
            service.recorder = null;
            if (capture != null) {
                capture.cancelled = true;
                capture.running = false;
            }
            sendCancel(current);
            pressTracker.reset();
            publishStatus();
        }
    }

    /**
     * Turning playback back on clears the saved played flags.
     */
    public final synchronized void setPlaybackShutdown(boolean shutdown) {
        playback.stopped = shutdown;
        if (shutdown) {
            drainStreams();
        } else {
            playedById.clear();
            host.handleCommand(6, null);
        }
    }

    public final void cancelTimers(Peer peer) {
        ConnectionTask reconnect = peer.reconnectTask;
        TalkController scheduler = this.host;
        if (reconnect != null) {
            scheduler.cancel(reconnect);
            peer.reconnectTask = null;
        }
        ConnectionTask keep = peer.keepTask;
        if (keep != null) {
            scheduler.cancel(keep);
            peer.keepTask = null;
        }
        ConnectionTask timeout = peer.pingTimeoutTask;
        if (timeout != null) {
            scheduler.cancel(timeout);
            peer.pingTimeoutTask = null;
        }
    }

    /**
     * Prefers a claimed stream that is not both closed and skipped as the incoming one, and falls
     * back to findDue. The talk time in seconds is clamped to 0 through 60.
     */
    public final synchronized EngineStatus buildStatus() {
        long uptimeMillis = SystemClock.uptimeMillis();
        JitterBuffer stream = null;
        int currentState = computeState(uptimeMillis);
        PressTracker press = this.pressTracker;
        boolean talking = press.pressed;
        int i = 0;
        int seconds = !talking ? 0 : (int) Math.max(0L, Math.min(60L, (uptimeMillis - press.talkStartedAt) / 1000L));
        boolean floorReleased = this.pressTracker.released;
        EngineStatus status = new EngineStatus(currentState, seconds, floorReleased);
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            status.contacts.add(peer.toContact());
        }
        TalkRequest current = talk;
        status.target = current != null ? current.peer.name : null;
        ArrayList sessions = incoming.sessions;
        int size = sessions.size();
        while (i < size) {
            Object o = sessions.get(i);
            i++;
            JitterBuffer candidate = (JitterBuffer) o;
            if (candidate.claimed && (!candidate.closed || !candidate.skipped)) {
                stream = candidate;
                break;
            }
        }
        if (stream == null) {
            stream = incoming.findDue(uptimeMillis);
        }
        if (stream != null) {
            Peer peer = (Peer) this.peers.get(stream.tag);
            status.incomingPeer = stream.tag;
            String name;
            if (peer == null) {
                name = "";
            } else {
                long msgId = stream.sessionId;
                if (peer instanceof PairPeer) {
                    name = ((PairPeer) peer).peerName;
                } else {
                    GroupPeer group = (GroupPeer) peer;
                    name = group.nameOf(group.senders.lookup(msgId));
                }
            }
            status.speakerName = name;
            if (stream.stored) {
                long sentAt;
                if (stream.sentAt > 0L) {
                    // Local send time, rounded down to the minute.
                    sentAt = (System.currentTimeMillis() - Math.max(0L, this.host.service.network.apiClient.now() - stream.sentAt)) / 60000L * 60000L;
                } else {
                    sentAt = -1L;
                }
                status.sentAt = sentAt;
            }
        }
        return status;
    }

    public final synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            scheduleConnect(peer);
        }
    }

    /**
     * The checks and the generation bump happen under the lock. The ConnectTask runs on the worker
     * when there is one, and inline on the caller's thread otherwise. Peers that are removed, not
     * idle, or no longer the mapped object are skipped.
     */
    public final void connect(Peer peer) {
        int generation;
        synchronized (this) {
            if (!started || peer.removed || peer.state != 0 || this.peers.get(peer.name) != peer) {
                return;
            }
            generation = ++peer.generation;
            setState(peer, 1);
        }
        TalkController scheduler = this.host;
        ConnectTask task = new ConnectTask(generation, peer, this);
        TaskQueue worker = scheduler.service.ticketQueue;
        if (worker != null) {
            worker.post(task);
            return;
        }
        task.run();
    }

    /**
     * Connection is posted, not run inline, so callers holding the lock return first.
     */
    public final void scheduleConnect(Peer peer) {
        if (peer.removed) {
            return;
        }
        ConnectionTask task = new ConnectionTask(this, peer, (byte) 1);
        host.postDelayed(0L, task);
    }

    public final synchronized void playAlertCue() {
        playback.addCue(4);
        host.handleCommand(6, null);
    }

    /**
     * Closes every socket and marks every peer idle. A talk in flight is cancelled and cleared.
     * Playback, queued and incoming streams, and saved results are all dropped, while peers and
     * history stay.
     */
    public final synchronized void stop() {
        started = false;
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            cancelTimers(peer);
            closeSocket(peer, "stop");
            peer.state = 0;
        }
        TalkRequest current = talk;
        if (current != null) {
            current.cancelled = true;
            TalkService service = this.host.service;
            MicRecorder capture = service.recorder;
            service.recorder = null;
            if (capture != null) {
                capture.cancelled = true;
                capture.running = false;
            }
            talk = null;
            pressTracker.reset();
        }
        AudioDecoder pb = this.playback;
        pb.currentStream = null;
        pb.pending.clear();
        pendingReplay = null;
        SessionList list = this.incoming;
        list.sessions.clear();
        list.expired.clear();
        playedById.clear();
        this.host.handleCommand(6, null);
        publishStatus();
    }

    /**
     * For our own talk, the reason and packet count go into cutReason, peer_full, cut or cut_srv
     * is reported, and the talk ends; limit and full are not counted as server cuts. For another
     * message, cancelled cancels a claimed stream or removes an unclaimed one. Any other reason
     * cancels the stream. If the stream is gone and finished, the reason stored sends a receipt.
     */
    public final void onCut(TalkRequest request, boolean ours, long msgId, String reason, Peer peer) {
        if (ours) {
            if (!request.released && !request.cancelled && !request.ended) {
                boolean limit = "limit".equals(reason);
                if (!limit && !"full".equals(reason)) {
                    serverCutCount++;
                }
                cutReason = new StringBuilder("talk cut by the server (").append(reason != null && reason.length() != 0 ? reason : "-")
                        .append(") after ").append(request.packets).append(" pkts").toString();
                String event = "full".equals(reason) ? "peer_full" : limit ? "cut" : "cut_srv";
                host.handleCommand(3, event);
                endTalk();
                return;
            }
        } else if (msgId != 0L) {
            boolean cancelled = "cancelled".equals(reason);
            SessionList list = this.incoming;
            if (cancelled) {
                JitterBuffer stream = list.findById(msgId);
                if (stream != null) {
                    if (stream.claimed) {
                        stream.markEnd();
                        return;
                    }
                    list.sessions.remove(stream);
                    return;
                }
            } else {
                JitterBuffer stream = list.findById(msgId);
                if (stream == null) {
                    if ("stored".equals(reason) && peer != null && list.seenIds.contains(msgId) && !isUnheard(peer, msgId)
                            && (!peer.isGroup() || !expiredGroupIds.contains(msgId))) {
                        sendHeard(peer, msgId);
                        return;
                    }
                } else {
                    stream.markEnd();
                }
            }
        }
    }

    /**
     * Resets the press tracker even without a talk. A live request is released and capture is set
     * inactive but left attached, unlike cancelTalk. Cue 1 then plays.
     */
    public final void endTalk() {
        TalkRequest current = talk;
        pressTracker.reset();
        if (current != null && !current.released) {
            current.released = true;
            MicRecorder capture = host.service.recorder;
            if (capture != null) {
                capture.running = false;
            }
            playback.addCue(1);
            host.handleCommand(6, null);
            publishStatus();
            return;
        }
        publishStatus();
    }

    /**
     * Removes a finished incoming stream, marks it finished when it held data, and decides on a
     * receipt. It then writes lastIncoming and, when played, adds a history entry with the recorded
     * audio. For the replay clip it acknowledges the matching unheard entry instead.
     */
    public final void onStreamDone(FrameSource source, boolean played) {
        boolean isStream = source instanceof JitterBuffer;
        LinkedHashMap map = this.peers;
        TalkController scheduler = this.host;
        if (isStream) {
            JitterBuffer stream = (JitterBuffer) source;
            long msgId = stream.sessionId;
            SessionList list = this.incoming;
            list.sessions.remove(stream);
            if (!stream.isEmpty()) {
                list.rememberId(msgId);
            }
            Peer peer = (Peer) map.get(stream.tag);
            if (stream.isEmpty()) {
                this.purgedCount++;
                publishStatus();
                return;
            }
            if (peer != null) {
                boolean deferred;
                if (this.playback.draining && played) {
                    deferred = true;
                } else {
                    deferred = false;
                }
                // interrupted means playback began but the stream was incomplete and nothing was
                // played. Such a stream, and a deferred one, gets no immediate receipt.
                boolean interrupted = stream.begun && !played && !stream.hasEnd();
                if ((stream.hasEnd() || stream.begun || stream.playedCount > 0) && !deferred && !interrupted) {
                    sendHeard(peer, msgId);
                }
                StringBuilder builder = new StringBuilder();
                int duration = stream.durationMs;
                // Example: with no known duration and 150 frames, 150 × 20 = 3000 ms shows as 3 s.
                lastIncoming = builder.append((duration < 0 ? stream.outputCount * 20 : duration) / 1000).append(" s \u00b7 ").append(stream.receivedCount)
                        .append(" pkts \u00b7 ").append(stream.bytesReceived).append(" B \u00b7 played ").append(stream.playedCount).append(" lost ")
                        .append(stream.lostCount).append(stream.stored ? " (stored)" : "").toString();
                if (played) {
                    long entryId = stream.sessionId;
                    long currentTimeMillis = System.currentTimeMillis();
                    int knownDuration = stream.durationMs;
                    // The start time is estimated backwards from now by the duration, using 20 ms
                    // per frame when the duration is unknown.
                    long startedAt = currentTimeMillis - (knownDuration >= 0 ? knownDuration : stream.outputCount * 20);
                    int length = knownDuration < 0 ? stream.outputCount * 20 : knownDuration;
                    String name;
                    if (peer instanceof PairPeer) {
                        name = ((PairPeer) peer).peerName;
                    } else {
                        GroupPeer group = (GroupPeer) peer;
                        name = group.nameOf(group.senders.lookup(msgId));
                    }
                    Snapshot entry = new Snapshot(entryId, false, startedAt, length, 3, name);
                    boolean hasAudio;
                    if ((entry.audio = stream.output.toByteArray()).length > 0) {
                        hasAudio = true;
                    } else {
                        hasAudio = false;
                    }
                    entry.hasAudio = hasAudio;
                    // A deferred stream with audio stays unheard for the user to replay. Without
                    // audio it is acknowledged at once.
                    entry.unheard = deferred && hasAudio;
                    if (deferred && !hasAudio) {
                        sendHeard(peer, msgId);
                    }
                    addHistory(peer, entry);
                    scheduler.handleCommand(7, msgId);
                }
            }
            scheduler.handleCommand(8, null);
        } else if (source != null && source == replayClip) {
            Peer peer = (Peer) map.get(replayPeer);
            long msgId = replayMsgId;
            replayClip = null;
            replayPeer = null;
            replayMsgId = 0L;
            if (peer != null && played) {
                ArrayList history = peer.history;
                int size = history.size();
                int i = 0;
                Snapshot entry;
                do {
                    if (i >= size) {
                        publishStatus();
                        return;
                    }
                    Object o = history.get(i);
                    i++;
                    entry = (Snapshot) o;
                } while (entry.msgId != msgId || entry.outgoing || !entry.unheard);
                entry.unheard = false;
                sendHeard(peer, msgId);
                scheduler.handleCommand(2, peer.name);
            }
        }
        publishStatus();
    }

    /**
     * Runs once: requests already ended or cancelled are left alone. It records an outgoing
     * history entry with delivery 4 and a length of frames × 20 ms, reports the reason, and plays
     * cue 2.
     */
    public final void failTalk(TalkRequest request, String reason) {
        TalkController scheduler = this.host;
        if (!request.ended && !request.cancelled) {
            request.ended = true;
            TalkService service = scheduler.service;
            MicRecorder capture = service.recorder;
            service.recorder = null;
            if (capture != null) {
                capture.cancelled = true;
                capture.running = false;
            }
            pressTracker.reset();
            addHistory(request.peer, new Snapshot(request.msgId, true, request.startedAt, Math.max(0, request.frames * 20), 4, null));
            scheduler.handleCommand(3, reason);
            this.playback.addCue(2);
            scheduler.handleCommand(6, null);
            publishStatus();
        }
    }

    public final synchronized long[] getFinishedIds() {
        AbstractCollection finished = incoming.seenIds;
        long[] ids = new long[finished.size()];
        Iterator iterator = finished.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            ids[i] = (Long) iterator.next();
            i++;
        }
        return ids;
    }

    public final synchronized boolean isTalking() {
        return talk != null;
    }

    /**
     * Marks the peer removed, stops its timers and socket, and drops its unclaimed streams.
     * Claimed streams keep playing. An outgoing talk to it fails as offline.
     */
    public final void retirePeer(Peer peer, String reason) {
        peer.removed = true;
        cancelTimers(peer);
        closeSocket(peer, reason);
        peer.state = 0;
        String name = peer.name;
        ArrayList sessions = incoming.sessions;
        for (int i = sessions.size() - 1; i >= 0; i--) {
            if (((JitterBuffer) sessions.get(i)).tag.equals(name) && !((JitterBuffer) sessions.get(i)).claimed) {
                sessions.remove(i);
            }
        }
        TalkRequest current = talk;
        if (current != null && current.peer == peer && !current.released && !current.cancelled) {
            failTalk(current, "offline");
        }
    }

    /**
     * Group peers are looked up under g: plus the group id. An unknown group or box falls back to
     * TalkUtils.deviceType.
     */
    public final synchronized String memberType(String groupId, String box) {
        Peer peer = (Peer) this.peers.get("g:".concat(groupId));
        String type;
        if (peer instanceof GroupPeer) {
            type = (String) ((GroupPeer) peer).deviceTypes.get(box);
        } else {
            type = null;
        }
        return type == null ? TalkUtils.deviceType(box, null) : type;
    }

    public final synchronized void clearQueue() {
        playback.pending.clear();
    }

    public final synchronized int countUnheard() {
        int count = 0;
        for (Peer peer : (Collection<Peer>) this.peers.values()) {
            ArrayList history = peer.history;
            int size = history.size();
            int i = 0;
            while (i < size) {
                Object o = history.get(i);
                i++;
                if (((Snapshot) o).unheard) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Mirrors the snapshot into fields, hands it to the host, and keeps ticks running while there
     * is activity.
     */
    public final void publishStatus() {
        EngineStatus status = buildStatus();
        state = status.state;
        statusPeerId = status.incomingPeer;
        statusPeerName = status.speakerName;
        statusSentAt = status.sentAt;
        host.handleCommand(1, status);
        scheduleTick();
    }

    /**
     * startedAt is wall-clock time from pressTalk. Without a live request, the press tracker is
     * reset, so a refused press does not block the next one.
     */
    public final synchronized void stopTalk() {
        TalkRequest current = talk;
        if (current != null && !current.released && !current.cancelled && !current.ended) {
            // A press shorter than 400 ms cancels instead of sending.
            if (System.currentTimeMillis() - current.startedAt < 400L) {
                shortTapCount++;
                cancelTalk();
            } else {
                endTalk();
            }
            return;
        }
        PressTracker press = this.pressTracker;
        press.reset();
    }

    /**
     * Cancels the request, detaches capture, and opens a 1.5 s busy window. A TalkManagerTask with code
     * 4 is posted at 1520 ms, just past that window. The host is told peer_full, busy_by with the
     * speaker, or busy.
     */
    public final void onFloorDenied(TalkRequest request, String reason, String speaker) {
        request.denied = true;
        request.cancelled = true;
        TalkController scheduler = this.host;
        TalkService service = scheduler.service;
        MicRecorder capture = service.recorder;
        service.recorder = null;
        if (capture != null) {
            capture.cancelled = true;
            capture.running = false;
        }
        pressTracker.reset();
        busyUntil = SystemClock.uptimeMillis() + 1500L;
        scheduler.postDelayed(1520L, new TalkManagerTask(this, (byte) 4));
        this.playback.addCue(2);
        if ("full".equals(reason)) {
            scheduler.handleCommand(3, "peer_full");
        } else if (speaker != null && speaker.length() > 0) {
            scheduler.handleCommand(3, "busy_by|".concat(speaker));
        } else {
            scheduler.handleCommand(3, "busy");
        }
        scheduler.handleCommand(6, null);
    }

    /**
     * The list is copied and cleared before the walk, so nothing added during it is lost or walked
     * twice. Each stream is marked finished and acknowledged, except group ids already in expiredGroupIds.
     */
    public final void flushExpired() {
        SessionList list = this.incoming;
        ArrayList expired = list.expired;
        if (expired.isEmpty()) {
            return;
        }
        ArrayList copy = new ArrayList<>(expired);
        expired.clear();
        int size = copy.size();
        int i = 0;
        while (i < size) {
            Object o = copy.get(i);
            i++;
            JitterBuffer stream = (JitterBuffer) o;
            long msgId = stream.sessionId;
            list.rememberId(msgId);
            Peer peer = (Peer) this.peers.get(stream.tag);
            if (peer != null && (!peer.isGroup() || !expiredGroupIds.contains(msgId))) {
                sendHeard(peer, msgId);
            }
        }
        this.host.handleCommand(8, null);
    }

    /**
     * The list is cleared before resending, because sendHeard puts back any receipt it still
     * cannot send.
     */
    public final void flushPendingHeard(Peer peer) {
        ArrayList copy = new ArrayList<>(peer.pendingHeard);
        peer.pendingHeard.clear();
        int size = copy.size();
        int i = 0;
        while (i < size) {
            Object o = copy.get(i);
            i++;
            sendHeard(peer, (Long) o);
        }
    }

    /**
     * Marks the group removed, closes it and clears its keys. An outgoing talk to it fails, and
     * the controller and host are told.
     */
    public final void onGroupGone(GroupPeer group, String reason) {
        group.removed = true;
        cancelTimers(group);
        closeSocket(group, "gone");
        group.state = 0;
        group.goneReason = "gone ".concat(reason);
        group.store.close();
        TalkRequest current = talk;
        if (current != null && current.peer == group && !current.released && !current.cancelled) {
            failTalk(current, "offline");
        }
        publishStatus();
        GroupSyncManager controller = this.groupController;
        if (controller != null) {
            String groupId = group.groupId;
            controller.post(new GroupGoneTask(controller, reason, groupId, (byte) 1));
        }
        host.handleCommand(10, group.groupId);
    }

    /**
     * ghello resets backoff and replaces the member list with up to 500 members that have a box,
     * with role defaulting to member. gmember raises the epoch only when keys are unlocked,
     * cancels an offline member's stalled live streams, and ends the group if we were removed.
     * gkey applies a key wrap and, on success, replays queued frames. Other types handle floor,
     * delivery, receipts and cuts.
     */
    public final void onGroupMessage(GroupPeer group, String type, Map map) {
        GroupSession keys = group.store;
        GroupSyncManager controller = this.groupController;
        boolean isHello = type.equals("ghello");
        List members = null;
        if (isHello) {
            group.retryCount = 0;
            long epoch = CryptoUtil.getLong(map, "epoch", 0L);
            Object value;
            if (map == null) {
                value = null;
            } else {
                value = map.get("members");
            }
            if (value instanceof List) {
                members = (List) value;
            }
            ArrayList parsed = new ArrayList<>();
            if (members != null) {
                for (Object item : members) {
                    if (!(item instanceof Map)) {
                        continue;
                    }
                    Map member = (Map) item;
                    String box = CryptoUtil.getString(member, "box");
                    if (box != null && box.length() != 0) {
                        String role = CryptoUtil.getString(member, "role");
                        parsed.add(new GroupMember(box, CryptoUtil.getString(member, "name"), role == null ? "member" : role,
                                CryptoUtil.getString(member, "pub"), CryptoUtil.getBoolean(member, "online")));
                        if (parsed.size() >= 500) {
                            break;
                        }
                    }
                }
            }
            keys.replaceMembers(epoch, parsed);
            if (controller != null) {
                String groupId = group.groupId;
                controller.post(new GroupActionTask(controller, groupId, (byte) 3));
            }
        } else if (type.equals("gmember")) {
            if (map.containsKey("epoch")) {
                long epoch = CryptoUtil.getLong(map, "epoch", 0L);
                synchronized (keys) {
                    if (!keys.closed && epoch > keys.version) {
                        keys.version = epoch;
                    }
                }
            }
            String box = CryptoUtil.getString(map, "box");
            if (box != null && box.length() > 0) {
                boolean removed = CryptoUtil.getBoolean(map, "removed");
                if (!removed && !CryptoUtil.getBoolean(map, "online")) {
                    // The member went offline: drop its live streams that never got going.
                    ArrayList copy = new ArrayList<>(incoming.sessions);
                    int size = copy.size();
                    int i = 0;
                    while (i < size) {
                        Object o = copy.get(i);
                        i++;
                        JitterBuffer stream = (JitterBuffer) o;
                        // Only live streams that are incomplete, not begun, and whose sender box
                        // maps to this member are cancelled.
                        if (group.name.equals(stream.tag) && !stream.stored && !stream.hasEnd() && !stream.begun
                                && box.equals(group.senders.lookup(stream.sessionId))) {
                            stream.markEnd();
                        }
                    }
                }
                keys.updateMember(box, CryptoUtil.getString(map, "name"), CryptoUtil.getString(map, "role"), CryptoUtil.getString(map, "pub"),
                        CryptoUtil.getBoolean(map, "online"), removed);
            }
            if (keys.isClosed()) {
                onGroupGone(group, "removed");
                return;
            }
            if (controller != null) {
                String groupId = group.groupId;
                controller.post(new GroupActionTask(controller, groupId, (byte) 3));
            }
        } else if (type.equals("gkey")) {
            GroupMember owner = keys.findOwnerMember();
            String ownerPub = owner == null ? null : owner.pub;
            boolean applied = keys.acceptKey(CryptoUtil.getLong(map, "epoch", 0L), CryptoUtil.getString(map, "wrap"));
            if (applied) {
                group.keyUpdates++;
            } else {
                group.keyFailures++;
            }
            if (controller != null) {
                String groupId = group.groupId;
                String pub = applied ? ownerPub : null;
                controller.post(new ActionTask(controller, groupId, applied, pub));
            }
            if (applied) {
                // Replay frames that arrived before the key, dropping those older than five seconds.
                long uptimeMillis = SystemClock.uptimeMillis();
                ArrayList queued = new ArrayList<>(group.pendingQueue);
                group.pendingQueue.clear();
                int size = queued.size();
                int i = 0;
                while (i < size) {
                    Object o = queued.get(i);
                    i++;
                    Object[] entry = (Object[]) o;
                    // Each queued frame goes back through onBinary, which can now decrypt it with
                    // the new key.
                    if (uptimeMillis - (Long) entry[0] > 5000L) {
                        group.queueDropCount++;
                        continue;
                    }
                    onBinary(group, (byte[]) entry[1]);
                }
            }
        } else {
            if (type.equals("gremoved")) {
                onGroupGone(group, "removed");
                return;
            }
            String idText = CryptoUtil.getString(map, "msg_id");
            long msgId = TalkUtils.parseHex(idText != null ? idText.toLowerCase(Locale.ROOT) : null);
            TalkRequest current = talk;
            boolean ours;
            if (current != null && current.peer == group && msgId != 0L && current.msgId == msgId) {
                ours = true;
            } else {
                ours = false;
            }
            if (type.equals("gfloor")) {
                if (ours && !CryptoUtil.getBoolean(map, "ok")) {
                    group.floorDeniedCount++;
                    onFloorDenied(current, CryptoUtil.getString(map, "why"), group.nameOf(CryptoUtil.getString(map, "speaker")));
                }
            } else if (type.equals("gstored")) {
                updateDelivery(group, msgId, 2);
            } else if (type.equals("gheard")) {
                String box = CryptoUtil.getString(map, "box");
                if (msgId != 0L && box != null && box.length() != 0) {
                    // Heard sets are kept for the 64 most recently added ids, oldest evicted
                    // first.
                    LinkedHashMap heardBy = group.heardBy;
                    Set heard = (Set) heardBy.get(msgId);
                    if (heard == null) {
                        heard = new HashSet<>();
                        heardBy.put(msgId, heard);
                        while (heardBy.size() > 64) {
                            heardBy.remove(heardBy.keySet().iterator().next());
                        }
                    }
                    // Only a box not seen before updates the count, so repeated receipts are
                    // ignored.
                    if (heard.add(box)) {
                        ArrayList history = group.history;
                        int size = history.size();
                        int i = 0;
                        while (i < size) {
                            Object o = history.get(i);
                            i++;
                            Snapshot entry = (Snapshot) o;
                            if (entry.msgId == msgId && entry.outgoing) {
                                entry.heardCount = heard.size();
                                break;
                            }
                        }
                        updateDelivery(group, msgId, 3);
                        host.handleCommand(2, group.name);
                    }
                }
            } else if (type.equals("gcut")) {
                onCut(current, ours, msgId, CryptoUtil.getString(map, "why"), group);
            }
        }
        publishStatus();
    }

    public final synchronized boolean hasPeer(String id) {
        return id != null && peers.containsKey(id);
    }

    /**
     * lookupStream can drain streams as a side effect of this check.
     */
    public final synchronized boolean isBusy(long now) {
        return !playback.pending.isEmpty() || playback.currentStream != null || pendingReplay != null || lookupStream(now) != null;
    }

    /**
     * Returns copies, so callers cannot change the live history.
     */
    public final synchronized ArrayList getHistory(String id) {
        Peer peer;
        if (id == null) {
            peer = null;
        } else {
            peer = (Peer) this.peers.get(id);
        }
        ArrayList list = new ArrayList<>();
        if (peer != null) {
            ArrayList history = peer.history;
            int size = history.size();
            int i = 0;
            while (i < size) {
                Object o = history.get(i);
                i++;
                list.add(((Snapshot) o).copy());
            }
        }
        return list;
    }

    /**
     * Applies a delivery state (2 for stored, 3 for heard) to the outgoing history entry.
     * mergeDelivery decides the result, and the host is told only when the entry changes. Id 0 is
     * ignored.
     */
    public final void updateDelivery(Peer peer, long msgId, int delivery) {
        if (msgId != 0L) {
            ArrayList history = peer.history;
            int size = history.size();
            int i = 0;
            Snapshot entry;
            do {
                if (i >= size) {
                    if (delivery != 3 && delivery != 2) {
                        return;
                    }
                    // Keep the receipt until the history entry for this message is added.
                    int merged = peer.deliveryMsgId == msgId && peer.deliveryState == 3 ? 3 : delivery;
                    peer.deliveryMsgId = msgId;
                    peer.deliveryState = (byte) merged;
                    return;
                }
                Object o = history.get(i);
                i++;
                entry = (Snapshot) o;
            } while (entry.msgId != msgId || !entry.outgoing);
            int merged = TalkUtils.mergeDelivery(entry.delivery, delivery);
            if (merged != entry.delivery) {
                entry.delivery = merged;
                host.handleCommand(2, peer.name);
            }
        }
    }
}
