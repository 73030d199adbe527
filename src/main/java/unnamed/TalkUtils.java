/*
 * Small static helpers shared across the app: UTF-8, server ids (22-char base64url), display names,
 * message ids as 16 hex digits, the few fields read from frame JSON, delivery states, device types,
 * the diagnostics report, the learned talk key and its key predicates, and the talk-key counters.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class TalkUtils {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
    /** Talk-key counters for the diagnostics report: the last trigger source, toggles, short taps. */
    public static volatile String lastTrigger = "";
    public static int triggerCount;
    public static int tapCount;
    /** Talks started by the talk key, for the same report. */
    public static int talkCount;

    /** A server pair or group id: exactly 22 characters of [A-Za-z0-9_-]. */
    public static boolean isValidId22(String id) {
        if (id == null || id.length() != 22) return false;
        for (int i = 0; i < 22; i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_')) return false;
        }
        return true;
    }

    /** The trimmed name without control characters, at most 40 characters; null when empty. */
    public static String sanitizeDisplayName(String name) {
        if (name == null) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) if (!Character.isISOControl(name.charAt(i))) sb.append(name.charAt(i));
        String s = sb.toString().trim();
        if (s.length() > 40) s = s.substring(0, 40).trim();
        return s.isEmpty() ? null : s;
    }

    /** The 6 digits of a text that is exactly 6 digits, spaces and dashes aside; else null. */
    public static String extractSixDigitCode(String text) {
        String s = CryptoUtil.normalizeCode(text);
        return s != null && s.length() == 6 ? s : null;
    }

    public static String toHex16(long v) {
        return String.format("%016x", v);
    }

    /** A message id from hex; 0 (absent) when null, empty, longer than 16 digits or not hex. */
    public static long parseHex(String s) {
        if (s == null || s.isEmpty() || s.length() > 16) return 0;
        try {
            return Long.parseUnsignedLong(s, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The integer field key of a JSON text, -1 when missing or not a number. */
    public static int intField(String json, String key) {
        Object v = jsonField(json, key);
        return v instanceof Long ? (int) (long) (Long) v : -1;
    }

    /** The "ts" field of a JSON text, 0 when missing. */
    public static long timestampField(String json) {
        Object v = jsonField(json, "ts");
        return v instanceof Long ? (Long) v : 0L;
    }

    public static Object jsonField(String json, String key) {
        Map<String, Object> m = CryptoUtil.parseJson(json);
        return m == null ? null : m.get(key);
    }

    public static String formatDurationJson(int durMs, int frames) {
        return "{\"dur_ms\":" + durMs + ",\"frames\":" + frames + "}";
    }

    /** Delivery states 0 sent, 2 stored, 3 heard, 4 not sent: heard wins, stored replaces what is below heard. */
    public static int mergeDelivery(int old, int incoming) {
        if (incoming == 3) return 3;
        if (incoming == 2 && old < 3) return 2;
        return old;
    }

    /** The device type: type when given, else from the id ("ph_" ids are phones). */
    public static String deviceType(String box, String type) {
        if (type != null && !type.isEmpty()) return type;
        return box != null && box.startsWith("ph_") ? "phone" : "box";
    }

    /** The first 8 characters of an id, for reports. */
    public static String shortId(String id) {
        if (id == null) return "-";
        return id.length() > 8 ? id.substring(0, 8) : id;
    }

    /** The non-null parts, one per line. */
    public static String buildReport(String summary, String engine, String groups, String service) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {summary, engine, groups, service}) {
            if (part == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(part);
        }
        return sb.toString();
    }

    /** The learned talk key ("ptt_key", saved as a counter), 0 = none. */
    public static int learnedKey(PairStore store) {
        return (int) store.getCounter("ptt_key");
    }

    public static boolean isMediaKey(int key) {
        return key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_MEDIA_PLAY
                || key == KeyEvent.KEYCODE_MEDIA_PAUSE || key == KeyEvent.KEYCODE_MEDIA_NEXT || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || key == KeyEvent.KEYCODE_MEDIA_STOP;
    }

    public static boolean isVolumeKey(int key) {
        return key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN;
    }

    /** Keys the system keeps for itself and that are never bound as the talk key. */
    public static boolean isDisallowed(int key) {
        return key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_HOME || key == KeyEvent.KEYCODE_POWER
                || key == KeyEvent.KEYCODE_APP_SWITCH || key == KeyEvent.KEYCODE_ENDCALL;
    }

    /** A key the accessibility service may take as the talk key. */
    public static boolean isTalkKey(int key) {
        return key != 0 && !isDisallowed(key);
    }

    /** The play/pause forms a headset may send for one button count as one key. */
    public static int normalizeKeyCode(int key) {
        if (key == KeyEvent.KEYCODE_HEADSETHOOK || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        }
        return key;
    }

    public static String keyLabel(Context context, int key) {
        String s = KeyEvent.keyCodeToString(key);
        return (s.startsWith("KEYCODE_") ? s.substring(8) : s).replace('_', ' ');
    }
}
