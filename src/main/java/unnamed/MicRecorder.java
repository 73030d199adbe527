/*
 * Records one talk from the microphone on its own thread: 16 kHz mono 16-bit PCM from an
 * AudioRecord, read in 320-sample frames, levelled by a GainController and coded by a FrameEncoder.
 * Every two coded frames go to the listener as one packet (onAudio). The sources are tried in the
 * learned order of the mic_src2 setting, else VOICE_COMMUNICATION, MIC, VOICE_RECOGNITION; a source
 * that stays silent for its first 500 ms is swapped for the next one (onStatus 2), the first one
 * that gives sound is reported as the new learned order (onStatus 1 "learned"), and when all are
 * silent the talk is marked silent (onStatus 3) and ends. running false ends the talk normally: a
 * silent flush frame completes the last overlap and the rest is sent. cancelled stops at once and
 * sends nothing more. Either way the recorder is released and onEnd(frames, failed) always comes
 * last; failed means no source could be opened or a read failed.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import app.britetro.talk.TalkService;

import java.util.ArrayList;
import java.util.Arrays;

public final class MicRecorder extends Thread {
    static final String[] SOURCE_NAMES = {"VOICE_COMMUNICATION", "MIC", "VOICE_RECOGNITION"};
    static final int[] SOURCE_IDS = {MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_RECOGNITION};
    /** A source whose first 25 frames (500 ms) never pass this peak counts as silent. */
    static final int SILENT_PEAK = 2;
    static final int WATCH_FRAMES = 25;

    public final TalkService service;
    public final PairStore listener;
    /** True while the talk goes on; cleared when it ends normally. */
    public volatile boolean running = true;
    /** Set when the talk is aborted: nothing more is sent. */
    public volatile boolean cancelled;

    public MicRecorder(TalkService service, PairStore listener) {
        super("talk-mic");
        this.service = service;
        // The service-level wrapper saves a learned source order as mic_src2, then passes every
        // call on to the talk's callback.
        this.listener = new PairStore(service, listener, (byte) 4);
        setDaemon(true);
    }

    @Override
    public void run() {
        try {
            // On API 30+ the service must run as a microphone foreground service before recording.
            service.startForegroundNotification(null);
        } catch (Throwable ignored) {
        }
        ArrayList<String> order = new ArrayList<String>();
        for (String name : StringLists.split(service.network.settings.getSetting("mic_src2"))) {
            if (Arrays.asList(SOURCE_NAMES).contains(name) && !order.contains(name)) order.add(name);
        }
        for (String name : SOURCE_NAMES) if (!order.contains(name)) order.add(name);

        FrameEncoder encoder = new FrameEncoder();
        GainController gain = new GainController();
        AudioRecord record = null;
        int frames = 0;
        boolean failed = false;
        boolean silent = false;
        try {
            int index = -1;
            while (record == null && ++index < order.size()) record = open(order.get(index));
            if (record == null) {
                failed = true;
                return;
            }
            listener.onStatus(1, order.get(index), null);
            short[] pcm = new short[320];
            byte[] held = null;
            int watched = 0;
            boolean heard = false;
            while (running && !cancelled) {
                int got = 0;
                while (got < 320) {
                    int n = record.read(pcm, got, 320 - got);
                    if (n < 0) break;
                    got += n;
                }
                if (got < 320) {
                    failed = true;
                    break;
                }
                if (cancelled) break;
                if (!heard) {
                    int peak = 0;
                    for (short s : pcm) peak = Math.max(peak, Math.abs(s));
                    if (peak > SILENT_PEAK) {
                        heard = true;
                        if (index > 0) {
                            ArrayList<String> learned = new ArrayList<String>(order);
                            learned.add(0, learned.remove(index));
                            listener.onStatus(1, StringLists.join(learned), "learned");
                        }
                    } else if (++watched >= WATCH_FRAMES) {
                        String old = order.get(index);
                        release(record);
                        record = null;
                        while (record == null && ++index < order.size()) record = open(order.get(index));
                        if (record == null) {
                            MicWatch.silentTalks++;
                            silent = true;
                            listener.onStatus(3, old, "silent");
                            break;
                        }
                        MicWatch.switches++;
                        listener.onStatus(2, order.get(index), old + "\u2192" + order.get(index));
                        watched = 0;
                        continue;
                    }
                }
                gain.process(pcm);
                byte[] frame = encoder.encodeFrame(pcm);
                frames++;
                if (held == null) {
                    held = frame;
                } else {
                    listener.onAudio(2, concat(held, frame));
                    held = null;
                }
            }
            if (!cancelled && !failed && !silent) {
                // The decoder lags one frame behind, so a silent frame flushes the last overlap.
                byte[] flush = encoder.encodeFrame(new short[320]);
                frames++;
                listener.onAudio(held == null ? 1 : 2, held == null ? flush : concat(held, flush));
            }
        } finally {
            release(record);
            if (service.recorder == this || service.recorder == null) {
                service.recorder = null;
            }
            listener.onEnd(frames, failed);
        }
    }

    // An initialised and started recorder for the named source, or null.
    AudioRecord open(String name) {
        int source = SOURCE_IDS[Arrays.asList(SOURCE_NAMES).indexOf(name)];
        AudioRecord record = null;
        try {
            int min = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(source, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 6400));
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                record.startRecording();
                if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    MicWatch.lastSource = name;
                    return record;
                }
            }
        } catch (Throwable ignored) {
        }
        release(record);
        return null;
    }

    static void release(AudioRecord record) {
        if (record == null) return;
        try {
            record.stop();
        } catch (Throwable ignored) {
        }
        record.release();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
