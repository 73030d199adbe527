/*
 * Receives the audio focus changes of TalkPlayer's focus request and notes them in the player's
 * focusState, which playStep reads: a transient loss pauses (paused, since pausedSince), a
 * permanent loss also marks lost since lostSince so the track is let go after 3 s, a duckable
 * loss lowers the volume (ducked), and a gain clears all three. The player is then woken.
 */
package unnamed;

import android.media.AudioManager;
import android.os.SystemClock;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final TalkPlayer player;

    public AudioFocusListener(TalkPlayer player) {
        this.player = player;
    }

    @Override
    public void onAudioFocusChange(int change) {
        long now = SystemClock.uptimeMillis();
        FocusState f = player.focusState;
        synchronized (f) {
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
                if (!f.paused) {
                    f.paused = true;
                    f.pausedSince = now;
                }
                if (change == AudioManager.AUDIOFOCUS_LOSS && !f.lost) {
                    f.lost = true;
                    f.lostSince = now;
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                f.ducked = true;
            } else if (change > 0) {
                f.paused = false;
                f.ducked = false;
                f.lost = false;
            }
        }
        player.wakeUp();
    }
}
