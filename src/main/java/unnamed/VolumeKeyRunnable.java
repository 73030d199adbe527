/*
 * Turns a volume key press into a one-step volume change through AudioManager. The mode only
 * decides whether the context is cast to TalkActivity (mode 0) or to TalkKeyService (any other
 * value); the volume call itself is the same.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.view.KeyEvent;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkKeyService;

public final class VolumeKeyRunnable implements Runnable {
    public final byte mode;
    public final int keyCode;
    public final ContextWrapper context;

    public VolumeKeyRunnable(ContextWrapper context, int keyCode, byte mode) {
        this.mode = mode;
        this.context = context;
        this.keyCode = keyCode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TalkActivity talkActivity = (TalkActivity) context;
                try {
                    ((AudioManager) talkActivity.getSystemService(Context.AUDIO_SERVICE)).adjustSuggestedStreamVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                    break;
                } catch (Throwable th) {
                    return;
                }
            default:
                // Same call as mode 0, with the service supplying the AudioManager.
                TalkKeyService talkKeyService = (TalkKeyService) context;
                try {
                    ((AudioManager) talkKeyService.getSystemService(Context.AUDIO_SERVICE)).adjustSuggestedStreamVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.FLAG_SHOW_UI);
                    return;
                } catch (Throwable th2) {
                    return;
                }
        }
    }
}
