/*
 * Talking: while the talk is held, MicRecorder records what the microphone (a Robolectric
 * AudioRecord source) supplies, codes it and the talk sends it as encrypted packets after the
 * header and before the END frame; decoded, they carry the spoken tone. A microphone that stays
 * silent on every source ends the talk as mic_silent with the error cue.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.SystemClock;
import app.britetro.talk.TalkService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TalkCaptureTest {
    static final byte[] KEY = new byte[32];
    TalkService service;
    TalkManager engine;
    WebSocketClient socket;
    /**
     * Counts microphone reads across every record and source; talk() polls it to know when to let
     * go, and speak() uses it as the tone's phase.
     */
    final AtomicInteger reads = new AtomicInteger();

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(TalkService.class).create().get();
        // The engine gets a peer whose socket is only marked connected and whose state is 2, as a
        // link counts open in TalkTest; whatever the talk sends is read back from
        // socket.frameQueue.
        engine = new TalkManager(new TalkController(service));
        PairPeer peer = new PairPeer("pair1", new PairStore(KEY, KEY), "Bo");
        socket = new WebSocketClient("wss://localhost/ws", null, null, "test");
        socket.connected = true;
        peer.socket = socket;
        peer.state = 2;
        engine.peers.put("pair1", peer);
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** Holds the talk until the recorder has read `frames` frames, then lets go; returns the frames sent. */
    List<byte[]> talk(int frames) throws Exception {
        assertEquals(1, engine.startTalkTo("pair1"));
        while (reads.get() < frames && engine.talk != null) Thread.sleep(5);
        engine.releaseTalk();
        // Waits at most 2000 * 5 ms = 10 s for the talk to clear.
        for (int i = 0; i < 2000 && engine.talk != null; i++) Thread.sleep(5);
        assertNull(engine.talk);
        List<byte[]> sent = new ArrayList<>();
        synchronized (engine) { // onEnd clears the talk first and sends END within this lock
            for (Object m : socket.frameQueue) sent.add(((ByteMessage) m).data);
        }
        return sent;
    }

    /**
     * Reads the plain header bytes: byte 3 the kind, bytes 4 to 11 a big-endian msgId, bytes 12
     * and 13 an unsigned seq (0x01, 0x02 gives 258), byte 14 the flags and byte 15 the chunk
     * count.
     */
    static FrameHeader header(byte[] frame) {
        FrameHeader h = new FrameHeader();
        h.kind = frame[3];
        h.msgId = java.nio.ByteBuffer.wrap(frame, 4, 8).getLong();
        h.seq = ((frame[12] & 0xff) << 8) | (frame[13] & 0xff);
        h.flags = frame[14];
        h.chunks = frame[15];
        return h;
    }

    // Goertzel power of one frequency.
    static double power(short[] s, double hz) {
        // Goertzel filter at a 16000 Hz sample rate: for 440 Hz, k = 2cos(2π*440/16000) ≈ 1.970.
        // The return value is the squared magnitude at that frequency after the last sample.
        double k = 2 * Math.cos(2 * Math.PI * hz / 16000), a = 0, b = 0;
        for (short x : s) {
            double c = x + k * a - b;
            b = a;
            a = c;
        }
        return a * a + b * b - k * a * b;
    }

    /** A 440 Hz tone on every microphone source except `silentSource`, which gives silence. */
    void speak(int silentSource) {
        // Every record gets its own source, but all of them share reads, so the tone runs on
        // unbroken when the engine opens a new record.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] b, int off, int len, boolean blocking) {
                // Each read starts 320 samples after the last one (20 ms at 16 kHz), which keeps
                // the sine continuous. Passing -1 as silentSource matches no source, so every read
                // carries the tone.
                int at = reads.getAndIncrement() * 320;
                for (int i = 0; i < len; i++) {
                    b[off + i] = record.getAudioSource() == silentSource ? 0 : (short) (8000 * Math.sin(2 * Math.PI * 440 * (at + i) / 16000));
                }
                // The sleep paces reads like a real microphone, one frame per 20 ms.
                SystemClock.sleep(20);
                return len;
            }
        });
    }

    @Test
    public void heldTalkSendsTheRecordedVoiceBetweenHeaderAndEnd() throws Exception {
        speak(-1);
        List<byte[]> sent = talk(50);
        FrameHeader first = header(sent.get(0));
        assertEquals(1, first.kind);
        assertTrue(new String(Protocol.decryptFrame(KEY, sent.get(0), first)).contains("\"codec\":\"rv1\""));
        JitterBuffer stream = new JitterBuffer(first.msgId, "pair1");
        stream.hasHeader = true;
        int frames = 0;
        // Every frame between the header and the last one must be an audio packet numbered 1, 2, …
        // in order, whose chunk count matches the frames in its payload.
        for (int i = 1; i < sent.size() - 1; i++) {
            FrameHeader h = header(sent.get(i));
            byte[] plain = Protocol.decryptFrame(KEY, sent.get(i), h);
            assertEquals(2, h.kind);
            assertEquals(i, h.seq);
            assertEquals(h.chunks, AudioMath.countFrames(plain));
            frames += h.chunks;
            stream.packets.put(h.seq, plain);
        }
        FrameHeader end = header(sent.get(sent.size() - 1));
        assertEquals(3, end.kind);
        assertEquals(sent.size() - 1, end.seq);
        // The END frame's duration is (frames - 1) * 20 ms, so 50 frames give "dur_ms":980.
        assertTrue(new String(Protocol.decryptFrame(KEY, sent.get(sent.size() - 1), end)).contains("\"dur_ms\":" + (frames - 1) * 20));
        assertTrue(frames >= 50);

        // The press cues: start when the talk began, end when it was let go.
        assertArrayEquals(Chirps.generate(0), (short[]) engine.playback.pending.poll());
        assertArrayEquals(Chirps.generate(1), (short[]) engine.playback.pending.poll());
        stream.endSeq = end.seq;
        engine.incoming.sessions.add(stream);
        ArrayList<short[]> out = new ArrayList<>();
        // The sent packets are replayed as an incoming session, with the clock stepped 10 ms per
        // call until the session is removed or 200 calls have passed.
        for (int i = 0; i < 200 && !engine.incoming.sessions.isEmpty(); i++) engine.feedAudio(i * 10L, 0, out);
        short[] voice = new short[0];
        for (short[] pcm : out.subList(1, out.size() - 1)) {
            voice = Arrays.copyOf(voice, voice.length + pcm.length);
            System.arraycopy(pcm, 0, voice, voice.length - pcm.length, pcm.length);
        }
        // The decoded voice must carry at least 100 times more power at 440 Hz than at 1000 Hz.
        assertTrue(power(voice, 440) > 100 * power(voice, 1000));
    }

    @Test
    public void aSilentSourceIsSwappedForTheNextAndTheWorkingOneIsLearned() throws Exception {
        int switches = MicWatch.switches;
        // Only VOICE_COMMUNICATION is silent, so the engine switches source once, ends up on MIC
        // and stores MIC first in mic_src2.
        speak(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        List<byte[]> sent = talk(60);
        assertEquals(switches + 1, MicWatch.switches);
        assertEquals("MIC", MicWatch.lastSource);
        assertEquals(3, header(sent.get(sent.size() - 1)).kind);
        assertEquals("MIC,VOICE_COMMUNICATION,VOICE_RECOGNITION", service.network.settings.getSetting("mic_src2"));
    }

    @Test
    public void silentMicrophoneEndsTheTalkAsMicSilent() throws Exception {
        int silent = MicWatch.silentTalks;
        // Without speak() there is no tone, so only the talk ending by itself stops the loop.
        List<byte[]> sent = talk(Integer.MAX_VALUE);
        assertEquals(silent + 1, MicWatch.silentTalks);
        byte[] cancel = sent.get(sent.size() - 1);
        // The last frame is checked as raw bytes for a cancel message instead of an END frame.
        assertTrue(new String(cancel).contains("\"t\":\"cancel\""));
        short[] cue = null;
        // The loop keeps the last queued cue, which must be the error cue.
        for (Object c : engine.playback.pending) cue = (short[]) c;
        assertNotNull(cue);
        assertArrayEquals(Chirps.generate(2), cue);
    }
}
