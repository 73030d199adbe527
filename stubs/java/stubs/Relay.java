/*
 * Stand-in for the talk server's WSS relay (the real server can't be had), started by TalkServer,
 * whose state it shares and locks. Built on Java-WebSocket's WebSocketServer with its SSL server
 * factory, on localhost. A socket opens with a ticket from /api/talk/ticket, for one pair or one
 * group. It sends hello / ghello and presence (peer, gmember), answers ping with pong, relays the
 * binary frames to the pair's other phone or the group's other members, grants or refuses the
 * floor, keeps frames for a phone that is offline and replays them with the stored flag (until it
 * sends heard, or on resend), forwards heard / gheard to the sender and cancel / gcancel as cut /
 * gcut to the receivers, and closes with 4001 (unpaired), 4010 (removed) and 4011 (group deleted).
 */
package stubs;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Relay extends WebSocketServer {
    /** One open socket: its device and the pair or group id it was issued for. */
    static final class Conn {
        TalkServer.Device dev;
        String channel;
        boolean group;
    }

    final TalkServer server;
    final CountDownLatch started = new CountDownLatch(1);
    /** channel id -> device id -> its open socket */
    final Map<String, Map<String, WebSocket>> online = new HashMap<>();
    /** channel id + "|" + device id -> frames kept for that phone while it was offline */
    final Map<String, List<byte[]>> stored = new HashMap<>();
    /** channel id + "|" + msg id -> the device that sent it (the newest 10000) */
    final Map<String, String> senders = new LinkedHashMap<String, String>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) { return size() > 10000; }
    };
    /** channel id -> device id + "|" + msg id of the talk holding the floor */
    final Map<String, String> floor = new HashMap<>();

    Relay(TalkServer server, SSLContext ssl) {
        super(new InetSocketAddress("localhost", 0));
        this.server = server;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket ws, Exception e) {
        System.err.println("relay: " + e);
    }

    @Override
    public void onOpen(WebSocket ws, ClientHandshake hs) {
        synchronized (server) {
            String res = hs.getResourceDescriptor();
            int i = res.indexOf("ticket=");
            TalkServer.Ticket t = i < 0 ? null : server.tickets.remove(res.substring(i + 7));
            if (t == null || t.expires < System.currentTimeMillis()) {
                ws.close(1008, "ticket");
                return;
            }
            Conn c = new Conn();
            c.dev = t.dev;
            c.channel = t.channel;
            c.group = t.group;
            if (!member(c)) {
                ws.close(!c.group ? 4001 : server.groups.containsKey(t.channel) ? 4010 : 4011, "gone");
                return;
            }
            ws.setAttachment(c);
            WebSocket old = online.computeIfAbsent(c.channel, k -> new HashMap<>()).put(c.dev.id, ws);
            if (old != null) old.close(1000, "replaced");
            if (c.group) {
                TalkServer.Group g = server.groups.get(c.channel);
                JSONArray members = new JSONArray();
                for (TalkServer.Member m : g.members.values()) members.put(memberJson(g, m));
                send(ws, json("t", "ghello", "epoch", g.epoch, "members", members));
                TalkServer.Member me = g.members.get(c.dev.id);
                if (me.wrap != null) sendKey(g, me);
                memberChanged(g, me, false);
            } else {
                TalkServer.Device other = other(c);
                send(ws, json("t", "hello", "peer_online", socket(c.channel, other.id) != null, "peer_name", other.name));
                text(c.channel, other.id, json("t", "peer", "online", true));
            }
            replay(c, ws);
        }
    }

    @Override
    public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        synchronized (server) {
            Conn c = ws.getAttachment();
            Map<String, WebSocket> m = c == null ? null : online.get(c.channel);
            if (m == null || m.get(c.dev.id) != ws) return;
            m.remove(c.dev.id);
            String talk = floor.get(c.channel);
            if (talk != null && talk.startsWith(c.dev.id + "|")) floor.remove(c.channel);
            if (!member(c)) return;
            if (c.group) {
                TalkServer.Group g = server.groups.get(c.channel);
                memberChanged(g, g.members.get(c.dev.id), false);
            } else {
                text(c.channel, other(c).id, json("t", "peer", "online", false));
            }
        }
    }

    @Override
    public void onMessage(WebSocket ws, String text) {
        synchronized (server) {
            Conn c = ws.getAttachment();
            JSONObject o;
            try {
                o = new JSONObject(text);
            } catch (JSONException e) {
                return;
            }
            if (c == null || !member(c)) return;
            String t = TalkServer.str(o, "t"), msg = TalkServer.str(o, "msg_id");
            msg = msg == null ? "" : msg.toLowerCase();
            String key = c.channel + "|" + msg;
            switch (t == null ? "" : t) {
                case "ping":
                    send(ws, json("t", "pong"));
                    break;
                case "resend":
                    replay(c, ws);
                    break;
                case "heard":
                case "gheard": {
                    drop(c.channel + "|" + c.dev.id, msg);
                    String from = senders.get(key);
                    if (from != null && !from.equals(c.dev.id)) {
                        text(c.channel, from, c.group ? json("t", "gheard", "msg_id", msg, "box", c.dev.id) : json("t", "heard", "msg_id", msg));
                    }
                    break;
                }
                case "cancel":
                case "gcancel":
                    if (!c.dev.id.equals(senders.get(key))) break;
                    floor.remove(c.channel, c.dev.id + "|" + msg);
                    for (String to : recipients(c)) {
                        drop(c.channel + "|" + to, msg);
                        text(c.channel, to, json("t", c.group ? "gcut" : "cut", "msg_id", msg, "why", "cancelled"));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /** One frame: 'R','V',1, kind, msg id (8 bytes), seq (2), flags, chunks, then the sealed payload. */
    @Override
    public void onMessage(WebSocket ws, ByteBuffer buf) {
        byte[] f = new byte[buf.remaining()];
        buf.get(f);
        synchronized (server) {
            Conn c = ws.getAttachment();
            if (c == null || !member(c) || f.length < 16 || f.length > 2048 || f[0] != 'R' || f[1] != 'V' || f[2] != 1) return;
            int kind = f[3], flags = f[14];
            String msg = msgId(f), key = c.channel + "|" + msg, me = c.dev.id + "|" + msg;
            if (kind == 1) {
                String talk = floor.get(c.channel);
                if (talk != null && !talk.startsWith(c.dev.id + "|")) {
                    String speaker = talk.substring(0, talk.indexOf('|'));
                    send(ws, c.group ? json("t", "gfloor", "msg_id", msg, "ok", false, "why", "busy", "speaker", speaker)
                            : json("t", "floor", "msg_id", msg, "ok", false, "why", "busy"));
                    return;
                }
                floor.put(c.channel, me);
                senders.put(key, c.dev.id);
                send(ws, json("t", c.group ? "gfloor" : "floor", "msg_id", msg, "ok", true));
            } else if (!c.dev.id.equals(senders.get(key))) {
                return;
            }
            boolean kept = false;
            for (String to : recipients(c)) {
                WebSocket w = socket(c.channel, to);
                if (w != null) {
                    w.send(f);
                } else {
                    byte[] copy = f.clone();
                    copy[14] |= 2;
                    List<byte[]> list = stored.computeIfAbsent(c.channel + "|" + to, k -> new ArrayList<>());
                    if (list.size() >= 3000) list.remove(0);
                    list.add(copy);
                    kept = true;
                }
            }
            if (kind == 3 || (flags & 1) != 0) floor.remove(c.channel, me);
            if (kind == 3 && kept) send(ws, json("t", c.group ? "gstored" : "stored", "msg_id", msg));
        }
    }

    /** The pair is gone: both its sockets get unpaired and close with 4001. */
    void unpaired(TalkServer.Pair q) {
        for (TalkServer.Device d : new TalkServer.Device[] {q.a, q.b}) {
            stored.remove(q.id + "|" + d.id);
            WebSocket w = socket(q.id, d.id);
            if (w == null) continue;
            send(w, json("t", "unpaired"));
            w.close(4001, "unpaired");
        }
    }

    /** A member left (code 1000) or was removed (4010, after gremoved); the others get gmember removed. */
    void removed(TalkServer.Group g, TalkServer.Member m, int code) {
        stored.remove(g.id + "|" + m.dev.id);
        WebSocket w = socket(g.id, m.dev.id);
        if (w != null) {
            if (code == 4010) send(w, json("t", "gremoved"));
            w.close(code, code == 4010 ? "removed" : "left");
        }
        memberChanged(g, m, true);
    }

    void groupDeleted(TalkServer.Group g) {
        Map<String, WebSocket> m = online.get(g.id);
        if (m == null) return;
        for (WebSocket w : new ArrayList<>(m.values())) w.close(4011, "deleted");
        for (String id : g.members.keySet()) stored.remove(g.id + "|" + id);
    }

    void sendKey(TalkServer.Group g, TalkServer.Member m) {
        text(g.id, m.dev.id, json("t", "gkey", "epoch", m.epoch, "wrap", m.wrap));
    }

    /** Tells the group's other online members about m (joined, online, offline or removed). */
    void memberChanged(TalkServer.Group g, TalkServer.Member m, boolean removed) {
        JSONObject o = memberJson(g, m);
        try {
            o.put("t", "gmember").put("epoch", g.epoch).put("removed", removed);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Map<String, WebSocket> all = online.get(g.id);
        if (all == null) return;
        for (String id : new ArrayList<>(all.keySet())) if (!id.equals(m.dev.id)) text(g.id, id, o);
    }

    JSONObject memberJson(TalkServer.Group g, TalkServer.Member m) {
        return json("box", m.dev.id, "pub", m.pub, "name", m.name, "type", "phone", "role", m.role,
                "online", socket(g.id, m.dev.id) != null);
    }

    boolean member(Conn c) {
        if (c.group) {
            TalkServer.Group g = server.groups.get(c.channel);
            return g != null && g.members.containsKey(c.dev.id);
        }
        return server.pairs.containsKey(c.channel);
    }

    TalkServer.Device other(Conn c) {
        TalkServer.Pair q = server.pairs.get(c.channel);
        return q.a == c.dev ? q.b : q.a;
    }

    /** The other phone of the pair, or the group's other members. */
    List<String> recipients(Conn c) {
        List<String> to = new ArrayList<>();
        if (!c.group) {
            to.add(other(c).id);
            return to;
        }
        for (String id : server.groups.get(c.channel).members.keySet()) if (!id.equals(c.dev.id)) to.add(id);
        return to;
    }

    WebSocket socket(String channel, String device) {
        Map<String, WebSocket> m = online.get(channel);
        WebSocket w = m == null ? null : m.get(device);
        return w != null && w.isOpen() ? w : null;
    }

    void replay(Conn c, WebSocket ws) {
        List<byte[]> list = stored.get(c.channel + "|" + c.dev.id);
        if (list != null) for (byte[] f : list) ws.send(f);
    }

    /** Forgets the kept frames of one message for one phone (it heard it, or the sender cancelled). */
    void drop(String key, String msg) {
        List<byte[]> list = stored.get(key);
        if (list != null) list.removeIf(f -> msgId(f).equals(msg));
    }

    void text(String channel, String device, JSONObject o) {
        WebSocket w = socket(channel, device);
        if (w != null) send(w, o);
    }

    static void send(WebSocket w, JSONObject o) {
        w.send(o.toString());
    }

    static String msgId(byte[] f) {
        StringBuilder s = new StringBuilder();
        for (int i = 4; i < 12; i++) s.append(String.format("%02x", f[i] & 0xff));
        return s.toString();
    }

    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
