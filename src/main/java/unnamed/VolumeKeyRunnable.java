/*
 * Turns a volume key press into a one-step volume change through AudioManager. The mode only
 * decides whether the context is cast to TalkActivity (mode 0) or to TalkKeyService (any other
 * value); the volume call itself is the same.
 */
package unnamed;

import android.content.ContextWrapper;
import android.media.AudioManager;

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
        byte mode = this.mode;
        int keyCode = this.keyCode;
        ContextWrapper context = this.context;
        switch (mode) {
            case 0:
                TalkActivity talkActivity = (TalkActivity) context;
                try {
                    ((AudioManager) talkActivity.getSystemService("audio")).adjustSuggestedStreamVolume(keyCode == 24 ? 1 : -1, Integer.MIN_VALUE, 1);
                    break;
                } catch (Throwable th) {
                    return;
                }
            default:
                // Same call as mode 0, with the service supplying the AudioManager.
                TalkKeyService talkKeyService = (TalkKeyService) context;
                try {
                    ((AudioManager) talkKeyService.getSystemService("audio")).adjustSuggestedStreamVolume(keyCode == 24 ? 1 : -1, Integer.MIN_VALUE, 1);
                    return;
                } catch (Throwable th2) {
                    return;
                }
        }
    }
}
