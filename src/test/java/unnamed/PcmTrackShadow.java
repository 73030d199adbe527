/* Test shadow of AudioTrack: keeps the 16-bit PCM written to it, and plays it at once. */
package unnamed;

import android.media.AudioTrack;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PcmTrackShadow extends ShadowAudioTrack {
    /**
     * Every sample written to any track, appended in call order; static, so the test resets it
     * before each run.
     */
    static short[] written = new short[0];

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        // Locks the class because `written` is shared by all track instances.
        synchronized (PcmTrackShadow.class) {
            int n = written.length;
            // Grows the array by `size`; for example, 640 held plus a 320-sample write gives 960.
            written = Arrays.copyOf(written, n + size);
            System.arraycopy(data, offset, written, n, size);
            return size;
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        // The head sits at the end of everything written, so all audio counts as played at once.
        return written.length;
    }
}
