/*
 * Streams 16 kHz mono 16-bit PCM from the current TalkManager session to an AudioTrack on a
 * dedicated daemon thread. run repeatedly calls playStep, which first applies focusState: it
 * pauses the track, lowers the volume or releases it. It then opens a track when the session is
 * busy, pulls frames with feedAudio and pushes them through writeSamples. checkStall and the idle
 * timers release the track when the playback head stops moving or playback goes quiet. Every
 * release goes through releaseTrack, which also abandons audio focus and the service wake lock.
 * Retries are gated by retryAt backoffs.
 */
package unnamed;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import app.britetro.talk.TalkService;

import java.util.ArrayList;
import java.util.Arrays;

public final class TalkPlayer extends Thread {
    public final AudioManager audioManager;
    public final TalkService service;
    public final Object lock = new Object();
    /**
     * Set on thread interrupt or externally; ends the run loop and aborts writeSamples mid-chunk.
     */
    public volatile boolean stopped;
    public volatile TalkManager session;
    public AudioTrack track;
    /**
     * Frames queued since the last startTrack, compared against the unsigned 32-bit playback head
     * to estimate how much audio is still buffered.
     */
    public long framesWritten;
    /**
     * Uptime when the session was first seen not busy while a track existed; 0 means not idle.
     */
    public long idleSince;
    public final FocusState focusState = new FocusState();
    public boolean paused;
    public float volume = 1f;
    public final AudioFocusListener focusListener = new AudioFocusListener(this);
    public Object focusRequest;
    /**
     * Process-wide counters, only incremented here: on stall releases, on negative write results,
     * and on forced stream stops.
     */
    public static volatile int stallCount;
    public static volatile int writeErrorCount;
    public static volatile int resetCount;
    public int errorCount;
    public int failCount;
    /**
     * Uptime before which no new track is opened; set by write errors, stalls, preemption and
     * start failures.
     */
    public long retryAt;
    public int stallStrikes;
    public long strikeWindowStart;
    /**
     * Uptime since which the session has had a playing stream but no track; 0 when not in that
     * state.
     */
    public long silentSince;
    /**
     * position holds the last sampled head position, with Long.MIN_VALUE meaning no sample yet;
     * seenAt is when that sample was taken; moved records that the head has advanced at least
     * once.
     */
    public final Stamp stallWatch = new Stamp();
    /**
     * Reused on every playStep to collect chunks from feedAudio, avoiding a new list per step.
     */
    public final ArrayList<short[]> pending = new ArrayList<short[]>();

    public TalkPlayer(AudioManager audioManager, TalkService service) {
        super("talk-play");
        // Marks the stall watch as having no head sample, so the first checkStall only records a
        // baseline.
        this.stallWatch.position = Long.MIN_VALUE;
        this.audioManager = audioManager;
        this.service = service;
        setDaemon(true);
    }

    /**
     * Estimates queued audio as frames ahead of the head divided by 16 frames per ms. For example,
     * 24000 written against a head of 16000 gives 8000 frames, which is 500 ms. Returns 0 with no
     * track, on a query failure or when the head has caught up.
     */
    public final int bufferedMillis() {
        AudioTrack t = track;
        if (t == null) return 0;
        int head;
        try {
            head = t.getPlaybackHeadPosition();
        } catch (Throwable x) {
            return 0;
        }
        // The head position is a 32-bit counter; masking reads it as unsigned so it stays
        // comparable to the long frame count after it wraps.
        long ahead = framesWritten - (head & 0xFFFFFFFFL);
        if (ahead <= 0) return 0;
        return (int) (ahead * 1000L / 16000L);
    }

    public final void releaseTrack() {
        AudioTrack t = track;
        if (t == null) return;
        // The field is cleared before stop and release so that later readers in this class see no
        // track even if stop or release throws.
        track = null;
        try {
            t.stop();
        }
        catch (Throwable ignored) {
        }
        try {
            t.release();
        }
        catch (Throwable ignored) {
        }
        // Focus and the play lock are released only here when a track existed; startTrack's own
        // failure path releases them when no track was stored.
        abandonFocus();
        service.onPlaybackDone();
    }

    /**
     * Returns true only with a playing track stored in the field. A refused focus request returns
     * false before the wake lock is taken. Any failure after the lock is taken undoes the focus
     * request and the lock.
     */
    public final boolean startTrack() {
        synchronized (focusState) {
            focusState.paused = false;
            focusState.ducked = false;
            focusState.lost = false;
        }
        try {
            int result;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26+ the request object is kept only when granted, because abandonFocus
                // needs that same object later.
                AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
                result = audioManager.requestAudioFocus(request);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) focusRequest = request;
            } else {
                result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return false;
        }
        catch (Throwable ignored) {
        }
        service.playing = true;
        PowerManager.WakeLock lk = service.playLock;
        // The timeout bounds how long the lock is held if releaseTrack is never reached.
        if (lk != null) lk.acquire(120_000L);
        service.handler.post(new ServiceJob(service, (byte) 4));
        try {
            int min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) min = 0;
            // At least 6400 bytes, which is 3200 frames or 200 ms of 16 kHz 16-bit mono. A larger
            // platform minimum wins.
            int buf = Math.max(min, 6400);
            AudioTrack t = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(buf).setTransferMode(AudioTrack.MODE_STREAM).build();
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                t.release();
                throw new IllegalStateException("track");
            }
            paused = false;
            volume = 1f;
            t.play();
            track = t;
            framesWritten = 0;
            // A fresh track restarts frame counting at zero, so the stall baseline must be reset
            // to match.
            stallWatch.position = Long.MIN_VALUE;
            stallWatch.moved = false;
            return true;
        }
        catch (Throwable x) {
            abandonFocus();
            service.onPlaybackDone();
            return false;
        }
    }

    public final void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * Waits on the shared lock until wakeUp notifies or the timeout passes. The floor of 1 ms
     * prevents wait(0), which would block until notified. An interrupt is turned into a stop
     * request.
     */
    public final void waitMillis(long ms) {
        synchronized (lock) {
            try {
                lock.wait(Math.max(1, ms));
            }
            catch (InterruptedException x) {
                stopped = true;
            }
        }
    }

    public final void abandonFocus() {
        int sdk;
        try {
            sdk = Build.VERSION.SDK_INT;
        }
        catch (Throwable ignored) {
            // Without a readable SDK level neither abandon path can be chosen, so only the stored
            // request is dropped.
            focusRequest = null;
            return;
        }
        try {
            if (sdk >= Build.VERSION_CODES.O) {
                Object req = focusRequest;
                if (req != null) {
                    SystemHelper.abandonAudioFocus(audioManager, (AudioFocusRequest) req);
                }
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        catch (Throwable ignored) {
        }
        // Cleared unconditionally so a stale request is never abandoned twice.
        focusRequest = null;
    }

    // Non-blocking write; a zero-length write means the track buffer is full.
    public final boolean writeSamples(short[] data, TalkManager s) {
        AudioTrack t = track;
        if (t == null || data == null) return t != null;
        int written = 0;
        while (written < data.length && !stopped) {
            int n;
            try {
                n = t.write(data, written, data.length - written, AudioTrack.WRITE_NON_BLOCKING);
            } catch (Throwable x) {
                n = -1;
            }
            // A negative result counts as a write error. Frames already accepted are still
            // recorded, the track is dropped and a new one may be opened after 150 ms.
            if (n < 0) {
                writeErrorCount++;
                framesWritten += written;
                releaseTrack();
                retryAt = SystemClock.uptimeMillis() + 150L;
                return false;
            }
            if (n == 0) {
                framesWritten += written;
                // Committed frames are trimmed off so written stays an index into the remaining
                // data and framesWritten stays exact.
                data = Arrays.copyOfRange(data, written, data.length);
                written = 0;
                boolean focusPaused;
                synchronized (focusState) {
                    focusPaused = focusState.paused;
                }
                // While focusState.paused is set the track is paused, so the buffer will not
                // drain. The rest of the chunk is dropped and the stall watch is reset, so the
                // pause is not counted as a stall.
                if (focusPaused) {
                    stallWatch.position = Long.MIN_VALUE;
                    stallWatch.moved = false;
                    return false;
                }
                if (checkStall(s, SystemClock.uptimeMillis())) return false;
                waitMillis(5);
                continue;
            }
            written += n;
        }
        framesWritten += written;
        return track != null;
    }

    // Releases the track when the playback head stops advancing while data is still queued.
    public final boolean checkStall(TalkManager s, long now) {
        AudioTrack t = track;
        if (t == null) return false;
        long head;
        try {
            head = t.getPlaybackHeadPosition() & 0xFFFFFFFFL;
        } catch (Throwable x) {
            // A failed head read yields -1, which cannot equal a real sample, so it is recorded as
            // a new baseline rather than counted as a stall.
            head = -1;
        }
        long ahead = framesWritten - head;
        if (stallWatch.position != Long.MIN_VALUE && head != stallWatch.position && head > 0) stallWatch.moved = true;
        if (ahead > 0 && head == stallWatch.position) {
            long limit = stallWatch.moved ? 1500L : 4000L;
            if (now - stallWatch.seenAt < limit) return false;
            stallCount++;
            releaseTrack();
            // Strikes are counted in a window that starts at the first stall after 10 s without
            // one. The third strike in that window stops the session's streaming and waits 1 s;
            // earlier strikes retry after 150 ms.
            if (now - strikeWindowStart > 10000L) {
                strikeWindowStart = now;
                stallStrikes = 0;
            }
            if (++stallStrikes >= 3) {
                stallStrikes = 0;
                try {
                    s.onPlaybackDone();
                }
                catch (Throwable ignored) {
                }
                retryAt = now + 1000L;
            } else {
                retryAt = now + 150L;
            }
            return true;
        }
        stallWatch.position = head;
        stallWatch.seenAt = now;
        return false;
    }

    /**
     * One pass of the playback loop. Each early return leads back to run, which calls it again.
     * Waits inside it bound the loop rate: 100 ms while paused, 20 ms while idle with a track, and
     * up to 30 s with nothing to do.
     */
    public final void playStep() {
        TalkManager s = session;
        long now = SystemClock.uptimeMillis();
        if (track != null) {
            boolean focusPaused;
            boolean longPreempt;
            boolean pausedTooLong;
            float wantedVol;
            synchronized (focusState) {
                focusPaused = focusState.paused;
                // longPreempt fires after focus has been lost for 3 s while paused.
                // pausedTooLong fires when paused has persisted 12 s past pausedSince. Either one
                // releases the track.
                longPreempt = focusState.lost && focusPaused && now - focusState.lostSince >= 3000L;
                pausedTooLong = focusPaused && now - focusState.pausedSince >= 12000L;
                // Volume drops to a quarter while focusState.ducked is set.
                wantedVol = focusState.ducked ? 0.25f : 1f;
            }
            AudioTrack t = track;
            if (longPreempt || pausedTooLong) {
                releaseTrack();
                retryAt = now + 1000L;
                if (pausedTooLong) {
                    resetCount++;
                    TalkManager holder = session;
                    if (holder != null) {
                        try {
                            holder.onPlaybackDone();
                        }
                        catch (Throwable ignored) {
                        }
                    }
                }
                return;
            }
            // paused mirrors the last state applied to the track, so pause or play is only called
            // on a change.
            if (focusPaused != paused) {
                paused = focusPaused;
                try {
                    if (focusPaused) t.pause();
                    else t.play();
                }
                catch (Throwable ignored) {
                }
            }
            if (wantedVol != volume) {
                volume = wantedVol;
                try {
                    t.setVolume(wantedVol);
                }
                catch (Throwable ignored) {
                }
            }
            // While paused, nothing is fed and the stall and idle timers are reset, so the track
            // is kept rather than treated as stuck or idle.
            if (focusPaused) {
                idleSince = 0;
                stallWatch.position = Long.MIN_VALUE;
                stallWatch.moved = false;
                waitMillis(100);
                return;
            }
        }

        if (s == null || !s.isBusy(now)) {
            if (track != null) {
                if (idleSince == 0) idleSince = now;
                int ahead = bufferedMillis();
                // An idle track is released once its buffer has drained and 600 ms have passed, or
                // after 3000 ms in any case.
                if ((ahead == 0 && now - idleSince > 600) || now - idleSince > 3000) releaseTrack();
                waitMillis(20);
            } else {
                // With no session or an idle one, the thread sleeps up to 30 s; wakeUp cuts that
                // short.
                waitMillis(s == null || s.isIdle() ? 30000 : 20);
            }
            return;
        }
        idleSince = 0;
        if (track == null && s.isPlaying()) {
            if (silentSince == 0) silentSince = now;
            else if (now - silentSince > 12000) {
                silentSince = 0;
                resetCount++;
                s.onPlaybackDone();
                return;
            }
        } else {
            silentSince = 0;
        }
        if (track == null) {
            // During the backoff the session's playback is cleared, and the wait is capped at 1 s
            // so state changes are rechecked.
            if (now < retryAt) {
                s.clearQueue();
                waitMillis(Math.min(1000, retryAt - now));
                return;
            }
            if (!startTrack()) {
                s.clearQueue();
                failCount++;
                long wait = 0;
                // Backoff doubles per consecutive start failure: 1 s, 2 s, 4 s, 8 s, then 15 s
                // from the fifth failure on.
                if (failCount > 0) wait = failCount < 5 ? Math.min(15000L, 1000L << (failCount - 1)) : 15000L;
                retryAt = SystemClock.uptimeMillis() + wait;
                return;
            }
            failCount = 0;
            retryAt = 0;
        }
        if (checkStall(s, now)) return;

        pending.clear();
        // The current buffered amount is passed so the session can decide how much more to supply.
        s.feedAudio(SystemClock.uptimeMillis(), bufferedMillis(), pending);
        if (pending.isEmpty()) {
            waitMillis(10);
            return;
        }
        for (int i = 0, n = pending.size(); i < n; i++) {
            short[] data = pending.get(i);
            // Stops at the first failed chunk; the rest of the chunks in pending are not written
            // this step.
            if (!writeSamples(data, s)) return;
        }
    }

    @Override
    public final void run() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }
        catch (Throwable ignored) {
        }
        try {
            while (!stopped) {
                try {
                    playStep();
                    errorCount = 0;
                } catch (Throwable x) {
                    errorCount++;
                    try {
                        releaseTrack();
                    }
                    catch (Throwable ignored) {
                    }
                    TalkManager holder = session;
                    if (holder != null) {
                        try {
                            synchronized (holder) {
                                holder.playback.finish(false);
                                holder.playback.pending.clear();
                                holder.pendingReplay = null;
                                holder.host.handleCommand(6, null);
                            }
                        }
                        catch (Throwable ignored) {
                        }
                    }
                    // The error backoff is 100 shifted by min(errorCount, 6), capped at 5000 ms:
                    // 200, 400, 800, 1600 and 3200 ms, then 5000 ms from the sixth error.
                    waitMillis(Math.min(5000, 100 << Math.min(errorCount, 6)));
                }
            }
        } finally {
            try {
                releaseTrack();
            }
            catch (Throwable ignored) {
            }
        }
    }
}
