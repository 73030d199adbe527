/* Talking between two paired phones through the stand-in server: phone A (this JVM) and phone B
 * (PhoneB, a child JVM with the same class path), each with its running TalkService and engine.
 * A held talk reaches B, which plays it and answers with a heard receipt; a talk while B is offline
 * is stored and played when B is back; a press while A's socket is down is refused as offline, and
 * one while B talks as busy; once the socket has reconnected, or B's talk has ended, the next press
 * talks again. A's conversation rows tell a heard talk from a stored one; B's incoming screen plays
 * the latest talk again. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PairingTest.phone;
import static unnamed.PairingTest.put;
import static unnamed.PairingTest.take;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkIncomingActivity;
import app.britetro.talk.TalkService;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class TalkTest {

    @Test
    public void talkIsPlayedHeardStoredWhileOfflineAndRefusedWhileDownOrBusy() throws Exception {
        Process b = PairingTest.phoneB("talk", PhoneB.class, false);
        try {
            TalkActivity a = phone("Alice");
            String pair = pair(a, "Alice", true);
            TalkManager e = startEngine(a);
            speak(440);
            a.openConversation(pair);

            // 1: a held talk; B plays it and its heard receipt marks A's entry heard (3).
            online(e, pair, true);
            talk(e, pair);
            await(() -> delivery(e, pair) == 3 ? "" : null);
            await(() -> newestRow(a).endsWith(a.getString(R.string.conv_d_heard)) ? "" : null);
            assertEquals("played", take("played1"));

            // 2: B goes offline; the talk is stored (2), then played and heard (3) when B is back.
            put("off", "");
            online(e, pair, false);
            speak(1200);
            talk(e, pair);
            await(() -> delivery(e, pair) == 2 ? "" : null);
            await(() -> newestRow(a).endsWith(a.getString(R.string.conv_d_stored)) ? "" : null);
            put("on", "");
            await(() -> delivery(e, pair) == 3 ? "" : null);
            await(() -> newestRow(a).endsWith(a.getString(R.string.conv_d_heard)) ? "" : null);
            assertEquals("played", take("played2"));

            // 3: the socket drops: a key press meanwhile is refused as offline and told to the
            // screen; after the reconnect the next key press talks.
            int opens = peer(e, pair).openCount;
            peer(e, pair).socket.rawSocket.close();
            await(() -> peer(e, pair).state != 2 ? "" : null);
            assertEquals(3, e.startTalkTo(null));
            e.stopTalk();
            await(() -> a.errorText("offline").equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
            await(() -> peer(e, pair).state == 2 ? "" : null);
            assertEquals(opens + 1, peer(e, pair).openCount);
            assertEquals(1, e.startTalkTo(null));
            e.stopTalk();

            // 4: B talks: a press meanwhile is refused as busy and told to the screen; once B's talk
            // has reached A, the next press talks.
            put("talk", "");
            await(() -> e.state == 2 ? "" : null);
            assertEquals(3, e.startTalkTo(null));
            e.stopTalk();
            await(() -> a.errorText("busy").equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
            put("release", "");
            await(() -> ((Snapshot) e.getHistory(pair).get(0)).outgoing ? null : "");
            talk(e, pair);
            put("done", "");
            assertEquals(0, b.waitFor());
        } finally {
            b.destroy();
        }
    }

    /** Phone B: run by the child JVM only. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PcmTrackShadow.class)
    public static class PhoneB {
        @Test
        public void listens() throws Exception {
            PairingTest.dir = new File(System.getProperty("pair.dir"));
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
            TalkActivity b = phone("Bob");
            String pair = pair(b, "Bob", false);
            ServiceController<TalkService> c = service(b);
            TalkManager e = await(() -> c.get().engine);
            heard(e, pair, 1);
            put("played1", "played");
            take("off");
            c.destroy();
            take("on");
            ServiceController<TalkService> back = service(b);
            TalkManager again = await(() -> back.get().engine);
            heard(again, pair, 2);
            // Once saved, "Again" on the incoming screen plays the latest talk (A's 1200 Hz tone) once more.
            await(() -> TalkNetwork.getInstance(b).settings.getHistory(pair).size() == 2 ? "" : null);
            int from = PcmTrackShadow.written.length;
            TalkIncomingActivity in = Robolectric.buildActivity(TalkIncomingActivity.class, new Intent().putExtra("cid", pair)).setup().get();
            for (View v : PairingTest.views(in.getWindow().getDecorView()))
                if (v instanceof TextView && in.getString(R.string.in_again).equals(((TextView) v).getText().toString())) ((View) v.getParent()).performClick();
            await(() -> PcmTrackShadow.written.length > from + 12000 ? "" : null);
            int crossings = 0;
            for (int i = from + 4001; i < from + 12000; i++) if ((PcmTrackShadow.written[i - 1] < 0) != (PcmTrackShadow.written[i] < 0)) crossings++;
            assertTrue(crossings + " sign changes in 0.5 s", crossings > 800);
            put("played2", "played");
            take("talk");
            speak(440);
            assertEquals(1, again.startTalkTo(pair));
            TalkRequest t = again.talk;
            take("release");
            // A may ask for the release as soon as the talk starts: B holds it until 1 s of audio went out.
            await(() -> t.packets >= 25 ? "" : null);
            again.releaseTalk();
            take("done");
        }

        /** Waits for the n-th incoming entry: played from recorded audio, which the track got. */
        static void heard(TalkManager e, String pair, int n) throws Exception {
            int written = PcmTrackShadow.written.length;
            await(() -> {
                List h = e.getHistory(pair);
                return h.size() == n && !((Snapshot) h.get(0)).outgoing && ((Snapshot) h.get(0)).hasAudio ? "" : null;
            });
            assertTrue(PcmTrackShadow.written.length > written);
            assertFalse(((Snapshot) e.getHistory(pair).get(0)).unheard);
        }
    }

    static Map call(TalkApiClient api, String path, Object... kv) throws Exception {
        return api.sendRequest("/api/talk/pair/" + path, CryptoUtil.mapOf(kv), true);
    }

    /**
     * Pairs the phones through the server's pairing calls (A starts, B joins; the SAS check is the
     * pairing job's) and stores the pair as pairing does: my key pair and the peer's public key.
     */
    static String pair(Context c, String name, boolean a) throws Exception {
        TalkApiClient api = TalkNetwork.getInstance(c).initSigningKey();
        api.register(name);
        PairingIdentity k = CryptoUtil.newIdentity();
        String code, peerPub, pairId;
        if (a) {
            code = CryptoUtil.getString(call(api, "start", "pub", k.id, "name", name), "pair_code");
            put("code", code + " " + k.id);
            peerPub = take("joined");
            call(api, "commit", "pair_code", code, "commit", "c");
            put("committed", "");
            take("nonce");
            call(api, "reveal", "pair_code", code, "nonce", "r");
            call(api, "confirm", "pair_code", code, "accept", true);
            put("revealed", "");
            pairId = take("pair");
        } else {
            String[] got = take("code").split(" ");
            code = got[0];
            peerPub = got[1];
            String session = CryptoUtil.getString(api.sendRequest("/api/talk/join",
                    CryptoUtil.mapOf("pair_code", code, "pub", k.id, "name", name), true), "session");
            put("joined", k.id);
            take("committed");
            call(api, "nonce", "pair_code", code, "session", session, "nonce", "n");
            put("nonce", "");
            take("revealed");
            pairId = CryptoUtil.getString(call(api, "confirm", "pair_code", code, "session", session, "accept", true), "pair_id");
            put("pair", pairId);
        }
        TalkNetwork.getInstance(c).settings.savePair(new PairRecord(pairId, a ? "Bob" : "Alice", peerPub, k.id, k.name, (String) k.key,
                System.currentTimeMillis()));
        return pairId;
    }

    static ServiceController<TalkService> service(Context c) {
        return Robolectric.buildService(TalkService.class, new Intent(c, TalkService.class).setAction("app.britetro.talk.FG"))
                .create().startCommand(0, 1);
    }

    static TalkManager startEngine(Context c) throws Exception {
        ServiceController<TalkService> s = service(c);
        return await(() -> s.get().engine);
    }

    /** Holds a talk until 25 packets (1 s) went out, then lets go. */
    static void talk(TalkManager e, String pair) throws Exception {
        assertEquals(1, e.startTalkTo(pair));
        TalkRequest t = e.talk;
        await(() -> t.packets >= 25 ? "" : null);
        e.releaseTalk();
        await(() -> e.talk == null ? "" : null);
    }

    /** Runs the main looper and lets the clock go on, in step with real time, until the check gives a value. */
    static <T> T await(Callable<T> check) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = check.call();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }

    /** The text of the newest row of the open conversation (its rows run oldest first). */
    static String newestRow(TalkActivity a) {
        ViewGroup list = (ViewGroup) a.content.findViewWithTag("history");
        View row = list.getChildAt(list.getChildCount() - 1);
        return row instanceof ViewGroup ? ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString() : "";
    }

    /** The microphone: a steady tone of this pitch, 20 ms per frame. */
    static void speak(double hz) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                for (int i = 0; i < len; i++, at++) b[off + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * at / 16000));
                SystemClock.sleep(20);
                return len;
            }
        });
    }

    static PairPeer peer(TalkManager e, String pair) {
        synchronized (e) {
            return (PairPeer) e.peers.get(pair);
        }
    }

    /** Waits until A's link is open and the server says whether B is online. */
    static void online(TalkManager e, String pair, boolean on) throws Exception {
        await(() -> peer(e, pair) != null && peer(e, pair).state == 2 && peer(e, pair).peerOnline == on ? "" : null);
    }

    /** Delivery of the newest outgoing entry (-1 while there is none). */
    static int delivery(TalkManager e, String pair) {
        for (Object o : e.getHistory(pair)) if (((Snapshot) o).outgoing) return ((Snapshot) o).delivery;
        return -1;
    }
}
