/*
 * Base64 in its standard padded form and URL-safe for names in links, and the JSON codecs of the
 * preference store ("talk"): pairs, histories, heard and seen times, the done message ids, the
 * outbox of pending pairings, stored groups and pending group joins, the move of the old
 * single-pair keys, and small display formats (codes, durations, the fit of two buttons in a row).
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the app's records to and from JSON built from maps and lists through CryptoUtil, without
 * keeping any state of its own. Each array is read through parseList, and each parse method drops
 * entries that are not maps or whose ids fail validation, so a damaged store gives shorter lists
 * rather than exceptions. Message ids are written as hex strings and read back through
 * TalkUtils.parseHex, where 0 means no id. migrateLegacy builds the multi-pair values from the old
 * keys using the same encoders and parsers.
 */
public final class Base64Util {

    /**
     * A null input gives null, just as decode gives null for text it cannot read.
     */
    public static String encode(byte[] data) {
        return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
    }

    /** null when text is null or not Base64. */
    public static byte[] decode(String text) {
        if (text == null) return null;
        // The standard decoder throws IllegalArgumentException on characters outside the alphabet
        // or on bad padding, and that case becomes null.
        try {
            return java.util.Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** URL-safe unpadded Base64 of the UTF-8 text. */
    public static String encodeShort(String text) {
        // Null text is encoded as the empty string. The URL alphabet uses '-' and '_' in place of
        // '+' and '/', and no '=' is added, so the result can sit in a link as it is.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString((text == null ? "" : text).getBytes(TalkUtils.UTF_8));
    }

    public static List<Object> list(Object v) {
        // The cast is unchecked. Anything that is not a List, null included, becomes a new empty
        // list that is not attached to its source, so callers can loop without a null check.
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>();
    }

    public static List<Object> parseList(String json) {
        // parseJson yields a map, so the array is wrapped as an object and read back: "[1,2]"
        // becomes {"l":[1,2]}. A null map, or a missing "l", gives an empty list.
        Map<String, Object> m = CryptoUtil.parseJson(json == null ? null : "{\"l\":" + json + "}");
        return list(m == null ? null : m.get("l"));
    }

    public static String encodePairs(ArrayList<PairRecord> pairs) {
        ArrayList<Object> out = new ArrayList<>();
        for (PairRecord p : pairs) {
            out.add(CryptoUtil.mapOf("pair_id", p.pairId, "peer_name", p.peerName, "peer_pub", p.peerPub, "my_pub", p.myPub,
                    "priv", p.priv, "kmode", p.kmode, "at", p.createdAt, "type", p.type));
        }
        return CryptoUtil.toJson(out);
    }

    public static ArrayList<PairRecord> parsePairs(String json) {
        ArrayList<PairRecord> out = new ArrayList<>();
        for (Object o : parseList(json)) {
            // Entries that are not maps, or that PairRecord.fromMap turns into null, are left out.
            PairRecord p = o instanceof Map ? PairRecord.fromMap((Map<?, ?>) o) : null;
            if (p != null) out.add(p);
        }
        return out;
    }

    public static String encodeHistories(LinkedHashMap<String, ArrayList<Snapshot>> all) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<Snapshot>> e : all.entrySet()) {
            ArrayList<Object> list = new ArrayList<>();
            for (Snapshot s : e.getValue()) {
                // The message id is stored as the hex string of toHex16. The other fields use the
                // short keys that toHistoryList reads.
                list.add(CryptoUtil.mapOf("id", TalkUtils.toHex16(s.msgId), "out", s.outgoing, "at", s.startedAt, "ms", s.lengthMs,
                        "d", s.delivery, "name", s.name, "audio", s.hasAudio, "new", s.unheard, "auto", s.autoAcked, "heard", s.heardCount));
            }
            out.put(e.getKey(), list);
        }
        return CryptoUtil.toJson(out);
    }

    public static ArrayList<Snapshot> toHistoryList(Object value) {
        ArrayList<Snapshot> out = new ArrayList<>();
        for (Object o : list(value)) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            long id = TalkUtils.parseHex(CryptoUtil.getString(m, "id"));
            // An id that parses to 0 is skipped, so no history entry carries id 0. Missing numbers
            // read as 0, and the int fields are narrowed from long by a cast.
            if (id == 0) continue;
            Snapshot s = new Snapshot(id, CryptoUtil.getBoolean(m, "out"), CryptoUtil.getLong(m, "at", 0L), (int) CryptoUtil.getLong(m, "ms", 0L),
                    (int) CryptoUtil.getLong(m, "d", 0L), CryptoUtil.getString(m, "name"));
            s.hasAudio = CryptoUtil.getBoolean(m, "audio");
            s.unheard = CryptoUtil.getBoolean(m, "new");
            s.autoAcked = CryptoUtil.getBoolean(m, "auto");
            s.heardCount = (int) CryptoUtil.getLong(m, "heard", 0L);
            out.add(s);
        }
        return out;
    }

    /** A contact key: a pair id, or "g:" and a group id (the engine's name of a group). */
    public static boolean isValidId(String key) {
        // A bare id must pass isValidId22 as it stands. A group key must be "g:" followed by an id
        // that passes it.
        return TalkUtils.isValidId22(key) || key != null && key.startsWith("g:") && TalkUtils.isValidId22(key.substring(2));
    }

    /** Per contact, the message ids whose heard receipt is still to be sent, as hex lists. */
    public static String encodePheard(Map<String, ?> map) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            ArrayList<String> ids = new ArrayList<>();
            // A value that is not a List gives an empty id list. Its elements are cast to Long,
            // which is what parsePheard stores.
            if (e.getValue() instanceof List) for (Object id : (List<?>) e.getValue()) ids.add(TalkUtils.toHex16((Long) id));
            out.put(e.getKey(), ids);
        }
        return CryptoUtil.toJson(out);
    }

    public static String encodeSeen(LinkedHashMap<String, Long> map) {
        return CryptoUtil.toJson(map);
    }

    /** The lists of encodePheard; the values are ArrayLists of message ids. */
    public static LinkedHashMap parsePheard(String json) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> m = CryptoUtil.parseJson(json);
        if (m != null) for (String k : m.keySet()) {
            // Keys that fail isValidId are dropped. Inside a list, elements that are not strings,
            // or that parse to 0, are dropped.
            if (!isValidId(k)) continue;
            ArrayList<Long> ids = new ArrayList<>();
            for (Object o : list(m.get(k))) if (o instanceof String && TalkUtils.parseHex((String) o) != 0) ids.add(TalkUtils.parseHex((String) o));
            out.put(k, ids);
        }
        return out;
    }

    public static String encodeDone(ArrayList<String> done) {
        return CryptoUtil.toJson(done);
    }

    /** The message ids stored by encodeDone, at most max of them. */
    public static long[] decodeLongs(int max, String json) {
        List<Object> l = parseList(json);
        // The array is sized to the smaller of max and the list length, then trimmed to the n ids
        // kept. With max 3 and entries id1, a zero, id2, id3, id4, the result is id1, id2, id3.
        long[] out = new long[Math.min(max, l.size())];
        int n = 0;
        for (Object o : l) {
            long v = o instanceof String ? TalkUtils.parseHex((String) o) : 0;
            if (v != 0 && n < out.length) out[n++] = v;
        }
        return java.util.Arrays.copyOf(out, n);
    }

    public static String encodePending(ArrayList<PendingPair> list) {
        ArrayList<Object> out = new ArrayList<>();
        for (PendingPair e : list) {
            // The keys do not follow the field names: peerPub goes under "kind", myPub under
            // "title" and so on. parsePending reads "kind", "title", "subtitle", "detail", "text"
            // and "at" into the constructor in that order, so a key changed here must be changed
            // there too.
            out.add(CryptoUtil.mapOf("kind", e.peerPub, "title", e.myPub, "subtitle", e.priv, "detail", e.kmode, "text", e.peerName,
                    "at", e.timestamp, "note", e.peerKind));
        }
        return CryptoUtil.toJson(out);
    }

    public static ArrayList<PendingPair> parsePending(String json) {
        ArrayList<PendingPair> out = new ArrayList<>();
        for (Object o : parseList(json)) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            PendingPair e = new PendingPair(CryptoUtil.getString(m, "kind"), CryptoUtil.getString(m, "title"), CryptoUtil.getString(m, "subtitle"),
                    CryptoUtil.getString(m, "detail"), CryptoUtil.getString(m, "text"), CryptoUtil.getLong(m, "at", 0L));
            String note = CryptoUtil.getString(m, "note");
            // A missing note becomes "" rather than null.
            e.peerKind = note == null ? "" : note;
            out.add(e);
        }
        return out;
    }

    public static String encodeGroups(ArrayList<GroupRecord> groups) {
        ArrayList<Object> out = new ArrayList<>();
        for (GroupRecord g : groups) {
            out.add(CryptoUtil.mapOf("id", g.id, "me", g.myPub, "kind", g.keyKind, "token", g.privateKey, "name", g.name, "owner_pub", g.ownerPub,
                    "owner", g.isOwner, "at", g.createdAt, "joined", g.joinedAt, "closed", g.closed, "confirmed", g.confirmed,
                    "pubs", g.pubByMember, "boxes", g.pinnedByMember));
        }
        return CryptoUtil.toJson(out);
    }

    public static ArrayList<GroupRecord> parseGroups(String json) {
        ArrayList<GroupRecord> out = new ArrayList<>();
        for (Object o : parseList(json)) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            String id = CryptoUtil.getString(m, "id");
            // A group whose id fails isValidId22 is dropped. A missing name or owner key becomes
            // "", and missing times become 0.
            if (!TalkUtils.isValidId22(id)) continue;
            GroupRecord g = new GroupRecord(id, CryptoUtil.getString(m, "me"), CryptoUtil.getString(m, "kind"), CryptoUtil.getString(m, "token"));
            String name = CryptoUtil.getString(m, "name");
            g.name = name == null ? "" : name;
            String ownerPub = CryptoUtil.getString(m, "owner_pub");
            g.ownerPub = ownerPub == null ? "" : ownerPub;
            g.isOwner = CryptoUtil.getBoolean(m, "owner");
            g.createdAt = CryptoUtil.getLong(m, "at", 0L);
            g.joinedAt = CryptoUtil.getLong(m, "joined", 0L);
            g.closed = CryptoUtil.getBoolean(m, "closed");
            g.confirmed = CryptoUtil.getBoolean(m, "confirmed");
            // Member keys are added to the maps the GroupRecord already holds.
            stringMap(CryptoUtil.getMap(m, "pubs"), g.pubByMember);
            stringMap(CryptoUtil.getMap(m, "boxes"), g.pinnedByMember);
            out.add(g);
        }
        return out;
    }

    public static void stringMap(Map<String, Object> from, HashMap<String, String> to) {
        // Values that are not strings are skipped. The target is not cleared, so an existing key
        // is overwritten.
        if (from != null) for (String k : from.keySet()) if (from.get(k) instanceof String) to.put(k, (String) from.get(k));
    }

    public static String encodePendingGroups(ArrayList<PendingInvite> list) {
        ArrayList<Object> out = new ArrayList<>();
        for (PendingInvite p : list) {
            out.add(CryptoUtil.mapOf("id", p.groupId, "name", p.name, "me", p.myPub, "kind", p.keyKind, "token", p.privateKey, "owner_pub", p.ownerPub,
                    "at", p.createdAt, "owner_name", p.ownerName, "nonce", p.nonce, "sas2", p.sas2, "shown", p.sasShown));
        }
        return CryptoUtil.toJson(out);
    }

    /** The stored group joins still waiting, without those older than 7 days at now. */
    public static ArrayList<PendingInvite> parsePendingGroups(long now, String json) {
        ArrayList<PendingInvite> out = new ArrayList<>();
        for (Object o : parseList(json)) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> m = (Map<?, ?>) o;
            String id = CryptoUtil.getString(m, "id");
            long at = CryptoUtil.getLong(m, "at", 0L);
            // Seven days is 604800000 ms. A missing "at" reads as 0, so with a current clock the
            // entry counts as expired. An "at" later than now gives a negative age and is kept.
            if (!TalkUtils.isValidId22(id) || now - at > 7L * 86400000L) continue;
            PendingInvite p = new PendingInvite(id, CryptoUtil.getString(m, "name"), CryptoUtil.getString(m, "me"), CryptoUtil.getString(m, "kind"),
                    CryptoUtil.getString(m, "token"), CryptoUtil.getString(m, "owner_pub"), at);
            // When "owner_name" or "nonce" is absent, the value set by the constructor stays.
            if (CryptoUtil.getString(m, "owner_name") != null) p.ownerName = CryptoUtil.getString(m, "owner_name");
            if (CryptoUtil.getString(m, "nonce") != null) p.nonce = CryptoUtil.getString(m, "nonce");
            p.sas2 = CryptoUtil.getBoolean(m, "sas2");
            p.sasShown = CryptoUtil.getBoolean(m, "shown");
            out.add(p);
        }
        return out;
    }

    /**
     * Moves the old single-pair keys ("pair", "hist", "pheard") to the multi-pair form. null when
     * there is nothing to move; failed = true when the old pair cannot be read. Otherwise pairs,
     * hists, pheard and seen hold the new "pairs", "hists", "pheard_m" and "seen" values.
     */
    public static LegacyMigration migrateLegacy(String pair, String hist, String pheard, String pairs) {
        // There is nothing to move when no old pair exists, or when "pairs" is already stored
        // because the move has happened before.
        if (pair == null || pairs != null) return null;
        LegacyMigration c = new LegacyMigration();
        PairRecord p = PairRecord.fromMap(CryptoUtil.parseJson(pair));
        if (p == null) {
            // failed lets the caller tell an unreadable old pair apart from the null result for
            // nothing to move.
            c.failed = true;
            return c;
        }
        ArrayList<PairRecord> list = new ArrayList<>();
        list.add(p);
        c.pairs = encodePairs(list);
        LinkedHashMap<String, Object> h = new LinkedHashMap<>();
        // The old history array is copied unchanged under the pair id.
        h.put(p.pairId, parseList(hist));
        c.hists = CryptoUtil.toJson(h);
        LinkedHashMap<String, Object> heard = new LinkedHashMap<>();
        // The old array is wrapped as a one-key object so that parsePheard filters the ids. If the
        // pair id fails isValidId, get returns null, and encodePheard then writes an empty list
        // for that id.
        heard.put(p.pairId, parsePheard("{\"" + p.pairId + "\":" + (pheard == null ? "[]" : pheard) + "}").get(p.pairId));
        c.pheard = encodePheard(heard);
        // The old form kept no seen times, so the new map starts empty.
        c.seen = "{}";
        return c;
    }

    /** A pair or group code in groups of 3 or 4 digits, e.g. "123 456", "1234 5678". */
    public static String formatCode(String code) {
        if (code == null) return "";
        // Only codes of length 6 or 8 are split in half: "12345678" gives half 4 and becomes "1234
        // 5678". Any other length is returned unchanged.
        int half = code.length() == 6 || code.length() == 8 ? code.length() / 2 : 0;
        return half == 0 ? code : code.substring(0, half) + " " + code.substring(half);
    }

    /** Seconds as m:ss. */
    public static String formatDuration(int seconds) {
        int s = Math.max(0, seconds);
        // 125 gives "2:05". A negative value is clamped to 0 and gives "0:00".
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    /** Whether two button labels fit side by side in widthDp at the font scale (about 9 dp a character plus padding). */
    public static boolean fitsInRow(String a, String b, float fontScale, int widthDp) {
        // "Yes" and "Cancel" at scale 1 need 9 × 9 + 96 = 177, so they fit when widthDp is at
        // least 177. Both labels must be non-null.
        float need = (a.length() + b.length()) * 9f * fontScale + 2 * 48f;
        return need <= widthDp;
    }
}
