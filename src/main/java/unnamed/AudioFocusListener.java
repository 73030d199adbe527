/*
 * Receives the audio focus changes of TalkPlayer's focus request and notes them in the player's
 * focusState, which playStep reads: a transient loss pauses (enabled, since releaseTime), a
 * permanent loss also marks longPressed since pressTime so the track is let go after 3 s, a
 * duckable loss lowers the volume (held), and a gain clears all three. The player is then woken.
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
        CallFlags f = player.focusState;
        synchronized (f) {
            if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS) {
                if (!f.enabled) {
                    f.enabled = true;
                    f.releaseTime = now;
                }
                if (change == AudioManager.AUDIOFOCUS_LOSS && !f.longPressed) {
                    f.longPressed = true;
                    f.pressTime = now;
                }
            } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                f.held = true;
            } else if (change > 0) {
                f.enabled = false;
                f.held = false;
                f.longPressed = false;
            }
        }
        player.wakeUp();
    }
}
