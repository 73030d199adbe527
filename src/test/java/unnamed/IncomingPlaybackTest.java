/*
 * Incoming talk: speech coded by FrameEncoder arrives in 2-frame packets, one packet lost, and
 * TalkPlayer pulls it through the JitterBuffer and the decoder in AudioDecoder and writes it to the
 * AudioTrack: the incoming chime, the speech close to what was sent with the gap concealed, the
 * end chirp; its recording replays the same. The press-sound switch silences only the press cues.
 * Losing audio focus pauses the track, and a pause of 12 s cuts the stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import app.britetro.talk.TalkService;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class IncomingPlaybackTest {
    TalkService service;
    TalkManager engine;
    TalkPlayer player;

    /** Voiced speech-like PCM: a gliding pitch with falling harmonics in 4 Hz syllables. */
    static short[] speech(int frames) {
        short[] s = new short[frames * 320];
        double phase = 0;
        for (int i = 0; i < s.length; i++) {
            double t = i / 16000.0;
            phase += 2 * Math.PI * (140 + 30 * Math.sin(2 * Math.PI * 3 * t)) / 16000;
            double v = 0;
            for (int h = 1; h <= 20; h++) v += Math.sin(h * phase) / h;
            s[i] = (short) (5000 * (0.55 + 0.45 * Math.sin(2 * Math.PI * 4 * t)) * v);
        }
        return s;
    }

    static double energy(short[] s, int from, int to) {
        double e = 0;
        for (int i = from; i < to; i++) e += (double) s[i] * s[i];
        return e;
    }

    @Before
    public void setUp() {
        PcmTrackShadow.written = new short[0];
        service = Robolectric.buildService(TalkService.class).create().get();
        engine = new TalkManager(new TalkController(service));
        player = new TalkPlayer((AudioManager) service.getSystemService(Context.AUDIO_SERVICE), service);
        player.session = engine;
    }

    /** 2 s of speech plus the flush frame as 75 packets of 2 frames; packet `lost` never arrives. */
    JitterBuffer incoming(short[] voice, int lost) {
        FrameEncoder encoder = new FrameEncoder();
        JitterBuffer stream = new JitterBuffer(7L, "pair1");
        stream.hasHeader = true;
        for (int seq = 1; seq <= 75; seq++) {
            int f = (seq - 1) * 2 * 320;
            byte[] a = encoder.encodeFrame(Arrays.copyOfRange(voice, f, f + 320));
            byte[] b = encoder.encodeFrame(Arrays.copyOfRange(voice, f + 320, f + 640));
            byte[] packet = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, packet, a.length, b.length);
            if (seq != lost) stream.packets.put(seq, packet);
        }
        stream.endSeq = 76;
        engine.incoming.sessions.add(stream);
        return stream;
    }

    @Test
    public void incomingSpeechPlaysWithTheLostPacketConcealed() {
        short[] voice = speech(149);
        JitterBuffer stream = incoming(voice, 20);
        for (int step = 0; step < 400 && !engine.incoming.sessions.isEmpty(); step++) {
            player.playStep();
            SystemClock.sleep(10);
        }
        short[] out = PcmTrackShadow.written;
        short[] chime = Chirps.generate(3), end = Chirps.generate(1);
        assertEquals(chime.length + 150 * 320 + end.length, out.length);
        assertArrayEquals(chime, Arrays.copyOf(out, chime.length));
        assertArrayEquals(end, Arrays.copyOfRange(out, out.length - end.length, out.length));
        // Output frame k+1 is input frame k; frames 38 and 39 (packet 20) are concealed.
        double signal = 0, noise = 0;
        for (int k = 0; k < 149; k++) {
            if (k >= 37 && k <= 40) continue;
            int o = chime.length + (k + 1) * 320;
            for (int i = 0; i < 320; i++) {
                double d = voice[k * 320 + i] - out[o + i];
                signal += (double) voice[k * 320 + i] * voice[k * 320 + i];
                noise += d * d;
            }
        }
        assertTrue("SNR", 10 * Math.log10(signal / noise) > 10);
        int gap = chime.length + 39 * 320;
        assertTrue("concealed, not silent", energy(out, gap, gap + 640) > 0.05 * energy(voice, 38 * 320, 40 * 320));

        // Replayed from its recording, the message plays the same PCM again, without the chimes.
        engine.replay("pair1", 7L, stream.output.toByteArray());
        for (int step = 0; step < 400 && PcmTrackShadow.written.length < out.length + 150 * 320; step++) {
            player.playStep();
            SystemClock.sleep(10);
        }
        assertArrayEquals(Arrays.copyOfRange(out, chime.length, chime.length + 150 * 320),
                Arrays.copyOfRange(PcmTrackShadow.written, out.length, PcmTrackShadow.written.length));
    }

    @Test
    public void pressSoundsOffKeepsTheIncomingChime() {
        AudioDecoder.pressSoundsOn = false;
        try {
            engine.playback.addCue(0);
            assertTrue(engine.playback.pending.isEmpty());
            incoming(speech(149), 0);
            ArrayList<short[]> out = new ArrayList<>();
            engine.feedAudio(0L, 0, out);
            assertArrayEquals(Chirps.generate(3), out.get(0));
        } finally {
            AudioDecoder.pressSoundsOn = true;
        }
    }

    @Test
    public void focusLossPausesTheTrackAndALongPauseCutsTheStream() {
        incoming(speech(149), 0);
        player.playStep();
        int before = PcmTrackShadow.written.length;
        assertTrue(before > 0);
        int cuts = TalkPlayer.resetCount;
        shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
                .listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        player.playStep();
        SystemClock.sleep(5000);
        player.playStep();
        assertTrue(player.paused);
        assertEquals(before, PcmTrackShadow.written.length);
        SystemClock.sleep(7000);
        player.playStep();
        assertEquals(cuts + 1, TalkPlayer.resetCount);
        assertFalse(engine.isPlaying());
    }
}
