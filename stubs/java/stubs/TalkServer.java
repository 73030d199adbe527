/*
 * Stand-in for the talk server, which can't be had: a small working replacement written from the
 * app's own calls (TalkApiClient, the pairing and group tasks, ConnectTask, TalkManager's socket
 * handling). This file is the HTTPS JSON API (the JDK's HttpsServer) and the state it keeps in
 * memory: devices known by their signing key, pairing exchanges, pairs, groups, invites, key wraps
 * and socket tickets. Relay.java is the WSS side. Both listen on localhost only.
 *   java -cp <test class path> stubs.TalkServer <port> <data dir>
 * The data dir gets server.p12 (made by keytool at the first start) and trust.p12 (its certificate;
 * password "changeit" for both; trust.p12 is the trust store for the app's JVM) and may hold version.txt
 * (version_code=, version_name=, apk=<file in the dir>) for /api/talk/app/latest.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TalkServer implements HttpHandler {
    static final String PASS = "changeit";
    static final long CODE_MS = 600000L;

    /** A phone, known by its signing key; id is "ph_" + 22 chars of base64url(SHA-256(key)), as PairingIdentity makes it. */
    static final class Device { String id, name; }
    /** One pairing exchange: side a started it, side b joined with its code. */
    static final class Pairing {
        String code, token, session, state = "waiting", aPub, aName, bPub, bName, commit, nonce, reveal, pairId;
        Device a, b;
        long expiresAt;
        boolean acceptA, acceptB;
        Pair repair;
    }
    static final class Pair { String id, aPub, bPub; Device a, b; }
    static final class Member {
        Device dev;
        String pub, name, role, commit, nonce, reveal, wrap;
        long at, epoch;
    }
    static final class Group {
        String id, name, invite;
        long epoch, inviteExpires;
        final LinkedHashMap<String, Member> members = new LinkedHashMap<>();
        final LinkedHashMap<String, Member> pending = new LinkedHashMap<>();
    }
    static final class Ticket { Device dev; String channel; boolean group; long expires; }
    static final class Fail extends Exception {
        final int status;
        Fail(int status, String reason) { super(reason); this.status = status; }
    }

    final File dir;
    final int port;
    final SecureRandom random = new SecureRandom();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, Pairing> pairings = new HashMap<>();
    final Map<String, Pair> pairs = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Group> invites = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    Relay relay;

    TalkServer(File dir, int port) { this.dir = dir; this.port = port; }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "talk-server");
        dir.mkdirs();
        File keys = new File(dir, "server.p12");
        if (!keys.exists()) {
            keytool(dir, "-genkeypair", "-alias", "talk", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-validity", "3650", "-keystore", "server.p12", "-storetype", "PKCS12",
                    "-storepass", PASS, "-keypass", PASS);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("talk", ks.getCertificate("talk"));
        try (OutputStream out = new FileOutputStream(new File(dir, "trust.p12"))) { trust.store(out, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        TalkServer server = new TalkServer(dir, port);
        server.relay = new Relay(server, ssl);
        server.relay.start();
        server.relay.started.await();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server);
        https.start();
        System.out.println("talk server listening on https://localhost:" + port + " (wss port " + server.relay.getPort() + ")");
    }

    static void keytool(File dir, String... args) throws Exception {
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(java.util.Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + cmd);
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String path = x.getRequestURI().getPath();
            if ("GET".equals(x.getRequestMethod())) {
                get(x, path);
                return;
            }
            byte[] body = x.getRequestBody().readNBytes(262145);
            if (body.length > 262144) throw new Fail(413, "too_large");
            synchronized (this) {
                Device d = verify(x, path, body);
                out = call(path, d, new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)));
            }
            if (!out.has("ok")) out.put("ok", true);
        } catch (Fail f) {
            status = f.status;
            out = new JSONObject();
            try { out.put("ok", false).put("error", f.getMessage()); } catch (JSONException ignored) {}
        } catch (Exception e) {
            status = 400;
            out = new JSONObject();
            try { out.put("ok", false).put("error", "bad_request"); } catch (JSONException ignored) {}
        }
        System.out.println(x.getRequestURI().getPath() + " " + status + " " + out);
        send(x, status, out.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** GET: app/latest from version.txt, and the apk file it names. */
    void get(HttpExchange x, String path) throws Exception {
        Properties v = new Properties();
        File f = new File(dir, "version.txt");
        if (f.exists()) try (InputStream in = new FileInputStream(f)) { v.load(in); }
        String apk = v.getProperty("apk");
        if (apk == null || apk.contains("/") || !new File(dir, apk).isFile()) throw new Fail(404, "not_found");
        byte[] bytes = Files.readAllBytes(new File(dir, apk).toPath());
        if (path.equals("/app/" + apk)) {
            send(x, 200, bytes, "application/vnd.android.package-archive");
            return;
        }
        if (!path.equals("/api/talk/app/latest")) throw new Fail(404, "not_found");
        JSONObject o = new JSONObject().put("version_code", Integer.parseInt(v.getProperty("version_code").trim()))
                .put("version_name", v.getProperty("version_name", "")).put("url", "https://localhost:" + port + "/app/" + apk)
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        send(x, 200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    /**
     * Checks the signature the client makes (CryptoUtil.signRequest): X-Talk-Key is the Base64 SPKI
     * of the signing key, X-Talk-Time its clock in ms, X-Talk-Sig the ECDSA signature of
     * "POST\n" + path + "\n" + time + "\n" + hex(SHA-256(body)). Returns the device of that key.
     */
    Device verify(HttpExchange x, String path, byte[] body) throws Fail {
        String key = x.getRequestHeaders().getFirst("X-Talk-Key");
        String time = x.getRequestHeaders().getFirst("X-Talk-Time");
        String sig = x.getRequestHeaders().getFirst("X-Talk-Sig");
        if (key == null || time == null || sig == null) throw new Fail(401, "unsigned");
        String id;
        try {
            if (Math.abs(Long.parseLong(time) - System.currentTimeMillis()) > 300000L) throw new Fail(401, "bad_time");
            byte[] spki = Base64.getDecoder().decode(key);
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            String text = "POST\n" + path + "\n" + time + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body));
            s.update(text.getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(sig))) throw new Fail(401, "bad_sig");
            byte[] h = MessageDigest.getInstance("SHA-256").digest(spki);
            id = "ph_" + Base64.getUrlEncoder().withoutPadding().encodeToString(h).substring(0, 22);
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Fail(401, "bad_sig");
        }
        Device d = devices.get(id);
        // An unknown phone gets 409 not_registered (the client registers and retries, as on 401
        // unknown_phone, whose body a JVM's HttpURLConnection drops for a streamed POST); a ticket
        // gets 401 unknown_phone, which drops the peer.
        if (d == null && path.equals("/api/talk/ticket")) throw new Fail(401, "unknown_phone");
        // A join carries the register fields (name, app, sig_pub): the joiner needs no register first.
        if (d == null && !path.equals("/api/talk/register") && !path.equals("/api/talk/join")) throw new Fail(409, "not_registered");
        if (d == null) {
            d = new Device();
            d.id = id;
            devices.put(id, d);
        }
        return d;
    }

    JSONObject call(String path, Device d, JSONObject in) throws Exception {
        JSONObject out = new JSONObject();
        long now = System.currentTimeMillis();
        switch (path.startsWith("/api/talk/") ? path.substring(10) : path) {
            case "register":
                d.name = str(in, "name");
                return out;
            case "name":
                d.name = str(in, "name");
                return out;
            case "pair/start": {
                Pairing p = new Pairing();
                p.a = d;
                p.aPub = need(in, "pub");
                p.aName = str(in, "name");
                do p.code = String.format("%06d", random.nextInt(1000000)); while (pairings.containsKey(p.code));
                p.token = token(18);
                p.expiresAt = now + CODE_MS;
                pairings.put(p.code, p);
                return out.put("pair_code", p.code).put("expires_at", p.expiresAt)
                        .put("invite_url", "https://relay.example/talk#c=" + p.code + "&t=" + p.token);
            }
            case "join": {
                Pairing p = pairings.get(need(in, "pair_code"));
                if (p == null) throw new Fail(404, "bad_code");
                if (p.b != null || !"waiting".equals(state(p, now))) throw new Fail(404, "expired");
                String tok = str(in, "token");
                if (tok != null && !tok.equals(p.token)) throw new Fail(400, "bad_token");
                if (p.a == d) throw new Fail(400, "own_code");
                for (Pair q : pairs.values()) if (q.a == p.a && q.b == d || q.a == d && q.b == p.a) p.repair = q;
                if (p.repair != null && !bool(in, "multi")) return out.put("ok", false).put("error", "already_paired");
                p.b = d;
                p.bPub = need(in, "pub");
                p.bName = str(in, "name");
                if (d.name == null) d.name = p.bName;
                p.session = token(18);
                p.state = "joined";
                return out.put("session", p.session).put("role", "b").put("repair", p.repair != null).put("peer", peer(p.aPub, p.aName));
            }
            case "pair/status": {
                Pairing p = pairing(in, d);
                boolean a = p.a == d;
                out.put("state", state(p, now)).put("role", a ? "a" : "b").put("pair_id", p.pairId);
                if (p.b != null) out.put("peer", a ? peer(p.bPub, p.bName) : peer(p.aPub, p.aName));
                return a ? out.put("peer_nonce", p.nonce) : out.put("peer_commit", p.commit).put("peer_reveal", p.reveal);
            }
            case "pair/commit": {
                Pairing p = pairing(in, d);
                if (p.a != d || !"joined".equals(p.state)) throw new Fail(409, "out_of_order");
                p.commit = need(in, "commit");
                return out;
            }
            case "pair/nonce": {
                Pairing p = pairing(in, d);
                if (p.b != d || p.commit == null) throw new Fail(409, "out_of_order");
                if (p.nonce != null) throw new Fail(409, "already_set");
                p.nonce = need(in, "nonce");
                return out;
            }
            case "pair/reveal": {
                Pairing p = pairing(in, d);
                if (p.a != d || p.nonce == null) throw new Fail(409, "out_of_order");
                p.reveal = need(in, "nonce");
                return out;
            }
            case "pair/confirm": {
                Pairing p = pairing(in, d);
                if ("joined".equals(state(p, now))) {
                    if (!bool(in, "accept")) {
                        p.state = "cancelled";
                    } else if (p.reveal == null) {
                        throw new Fail(409, "out_of_order");
                    } else {
                        if (p.a == d) p.acceptA = true; else p.acceptB = true;
                        if (p.acceptA && p.acceptB) {
                            Pair q = p.repair != null ? p.repair : new Pair();
                            if (q.id == null) q.id = token(16);
                            q.a = p.a; q.b = p.b; q.aPub = p.aPub; q.bPub = p.bPub;
                            pairs.put(q.id, q);
                            p.pairId = q.id;
                            p.state = "confirmed";
                        }
                    }
                }
                return out.put("state", state(p, now)).put("pair_id", p.pairId);
            }
            case "pair/cancel": {
                Pairing p = pairing(in, d);
                if (!"confirmed".equals(p.state)) p.state = "cancelled";
                return out;
            }
            case "pairs": {
                JSONArray list = new JSONArray();
                for (Pair q : pairs.values()) {
                    if (q.a != d && q.b != d) continue;
                    Device other = q.a == d ? q.b : q.a;
                    list.put(new JSONObject().put("pair_id", q.id).put("peer_pub", q.a == d ? q.bPub : q.aPub)
                            .put("peer_name", other.name).put("peer_kind", "phone").put("peer_type", "phone"));
                }
                return out.put("pairs", list);
            }
            case "unpair": {
                Pair q = pairs.get(need(in, "pair_id"));
                if (q == null || q.a != d && q.b != d) throw new Fail(404, "not_found");
                pairs.remove(q.id);
                relay.unpaired(q);
                return out;
            }
            case "ticket": {
                Ticket t = new Ticket();
                t.dev = d;
                t.expires = now + 60000L;
                String pid = str(in, "pair_id"), gid = str(in, "group_id");
                Pair q = pid == null ? null : pairs.get(pid);
                Group g = gid == null ? null : groups.get(gid);
                if (q != null && (q.a == d || q.b == d)) t.channel = q.id;
                else if (g != null && g.members.containsKey(d.id)) { t.channel = g.id; t.group = true; }
                else throw new Fail(404, "not_found");
                String ticket = token(18);
                tickets.values().removeIf(old -> old.expires < now);
                tickets.put(ticket, t);
                return out.put("ws_url", "wss://localhost:" + relay.getPort() + "/ws?ticket=" + ticket);
            }
            case "group/create": {
                Group g = new Group();
                g.id = token(16);
                g.name = need(in, "name");
                Member m = member(d, need(in, "pub"), d.name, "owner", now);
                g.members.put(d.id, m);
                groups.put(g.id, g);
                return out.put("group_id", g.id).put("name", g.name);
            }
            case "group/list": {
                JSONArray list = new JSONArray();
                for (Group g : groups.values()) {
                    Member me = g.members.get(d.id);
                    if (me == null) continue;
                    JSONArray members = new JSONArray(), pending = new JSONArray();
                    for (Member m : g.members.values()) members.put(relay.memberJson(g, m));
                    JSONObject row = new JSONObject().put("group_id", g.id).put("name", g.name).put("role", me.role).put("members", members);
                    if ("owner".equals(me.role)) {
                        for (Member m : g.pending.values()) {
                            pending.put(new JSONObject().put("box", m.dev.id).put("pub", m.pub).put("name", m.name).put("type", "phone")
                                    .put("at", m.at).put("sas2", true).put("commit_set", m.commit != null).put("peer_nonce", m.nonce));
                        }
                        row.put("pending", pending);
                    }
                    list.put(row);
                }
                return out.put("groups", list);
            }
            case "group/invite": {
                Group g = owned(in, d);
                invites.remove(g.invite);
                do g.invite = String.format("%08d", random.nextInt(100000000)); while (invites.containsKey(g.invite));
                g.inviteExpires = now + CODE_MS;
                invites.put(g.invite, g);
                return out.put("code", g.invite).put("expires_at", g.inviteExpires);
            }
            case "group/join": {
                Group g = invites.get(need(in, "invite_code"));
                if (g == null || !groups.containsKey(g.id)) throw new Fail(404, "bad_code");
                if (now > g.inviteExpires) throw new Fail(404, "expired");
                if (!g.members.containsKey(d.id)) g.pending.put(d.id, member(d, need(in, "pub"), str(in, "name"), "member", now));
                Member owner = owner(g);
                return out.put("group_id", g.id).put("owner_pub", owner.pub).put("group_name", g.name)
                        .put("owner_name", owner.name).put("sas2", true);
            }
            case "group/jstatus": {
                Group g = groups.get(need(in, "group_id"));
                if (g != null && g.members.containsKey(d.id)) return out.put("state", "member");
                Member m = g == null ? null : g.pending.get(d.id);
                if (m == null) throw new Fail(404, "not_found");
                return out.put("state", "pending").put("peer_commit", m.commit).put("peer_reveal", m.reveal);
            }
            case "group/jnonce": {
                Group g = groups.get(need(in, "group_id"));
                Member m = g == null ? null : g.pending.get(d.id);
                if (m == null) throw new Fail(404, "not_found");
                if (m.commit == null) throw new Fail(409, "out_of_order");
                if (m.nonce != null) throw new Fail(409, "already_set");
                m.nonce = need(in, "nonce");
                return out;
            }
            case "group/jcommit":
                joiner(owned(in, d), in).commit = need(in, "commit");
                return out;
            case "group/jreveal": {
                Member m = joiner(owned(in, d), in);
                if (m.nonce == null) throw new Fail(409, "out_of_order");
                m.reveal = need(in, "nonce");
                return out;
            }
            case "group/approve": {
                Group g = owned(in, d);
                Member m = joiner(g, in);
                g.pending.remove(m.dev.id);
                if (bool(in, "accept")) {
                    g.members.put(m.dev.id, m);
                    relay.memberChanged(g, m, false);
                }
                return out.put("pub", m.pub);
            }
            case "group/wrap": {
                Group g = owned(in, d);
                long epoch = in.getLong("epoch");
                JSONArray wraps = in.getJSONArray("wraps"), results = new JSONArray();
                g.epoch = Math.max(g.epoch, epoch);
                for (int i = 0; i < wraps.length(); i++) {
                    JSONObject w = wraps.getJSONObject(i);
                    Member m = g.members.get(str(w, "box"));
                    String wrap = str(w, "wrap");
                    if (m != null && wrap != null) {
                        m.wrap = wrap;
                        m.epoch = epoch;
                        relay.sendKey(g, m);
                    }
                    results.put(new JSONObject().put("ok", m != null && wrap != null));
                }
                return out.put("results", results);
            }
            case "group/leave": {
                Group g = groups.get(need(in, "group_id"));
                if (g == null || g.members.get(d.id) == null && g.pending.remove(d.id) == null) throw new Fail(404, "not_found");
                if (g.members.containsKey(d.id)) {
                    // The group stays for the others. A member's leave moves it to a new epoch, whose key
                    // the owner's phone makes; once the owner has left, nobody can approve or make keys.
                    if ("owner".equals(g.members.get(d.id).role)) invites.remove(g.invite);
                    else g.epoch++;
                    relay.removed(g, g.members.remove(d.id), 1000);
                }
                return out;
            }
            case "group/delete": {
                Group g = owned(in, d);
                groups.remove(g.id);
                invites.remove(g.invite);
                relay.groupDeleted(g);
                return out;
            }
            case "group/remove": {
                Group g = owned(in, d);
                Member m = g.members.get(need(in, "box"));
                if (m == null || m.dev == d) throw new Fail(404, "not_found");
                g.members.remove(m.dev.id);
                g.epoch++;
                relay.removed(g, m, 4010);
                return out;
            }
            default:
                throw new Fail(404, "not_found");
        }
    }

    /** The exchange named by pair_code, with the caller as side a (its device) or side b (its session). */
    Pairing pairing(JSONObject in, Device d) throws Fail {
        Pairing p = pairings.get(str(in, "pair_code"));
        if (p == null || !(p.a == d || p.b == d && p.session.equals(str(in, "session")))) throw new Fail(404, "not_found");
        return p;
    }

    static String state(Pairing p, long now) {
        if ("waiting".equals(p.state) && now > p.expiresAt) p.state = "expired";
        return p.state;
    }

    Group owned(JSONObject in, Device d) throws Fail {
        Group g = groups.get(str(in, "group_id"));
        if (g == null) throw new Fail(404, "not_found");
        if (owner(g).dev != d) throw new Fail(403, "not_owner");
        return g;
    }

    static Member owner(Group g) {
        for (Member m : g.members.values()) if ("owner".equals(m.role)) return m;
        return null;
    }

    static Member joiner(Group g, JSONObject in) throws Fail {
        Member m = g.pending.get(str(in, "box"));
        if (m == null) throw new Fail(404, "not_found");
        return m;
    }

    static Member member(Device d, String pub, String name, String role, long now) {
        Member m = new Member();
        m.dev = d;
        m.pub = pub;
        m.name = name != null ? name : d.name;
        m.role = role;
        m.at = now;
        return m;
    }

    static JSONObject peer(String pub, String name) throws JSONException {
        return new JSONObject().put("pub", pub).put("name", name).put("kind", "phone").put("type", "phone");
    }

    static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v instanceof String ? (String) v : null;
    }

    static String need(JSONObject o, String key) throws Fail {
        String v = str(o, key);
        if (v == null || v.isEmpty()) throw new Fail(400, "missing_" + key);
        return v;
    }

    static boolean bool(JSONObject o, String key) {
        return Boolean.TRUE.equals(o.opt(key));
    }

    /** Random base64url text: 16 bytes give the 22-character pair and group ids, 18 the 24-character tokens. */
    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }
}
