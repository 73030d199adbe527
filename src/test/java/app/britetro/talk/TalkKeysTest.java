/*
 * Talking without the screen: the bound key held through the accessibility service, a headset
 * button through the media session's callback, and a volume key while the screen is off and locked
 * each reach the running service's engine.
 */
package app.britetro.talk;

import static app.britetro.talk.TalkServiceStartTest.awaitEngine;
import static app.britetro.talk.TalkServiceStartTest.connect;
import static app.britetro.talk.TalkServiceStartTest.storePair;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import unnamed.TalkApiClient;
import unnamed.MediaButtonCallback;
import unnamed.TalkManager;
import unnamed.TalkNetwork;
import unnamed.TalkUtils;
import unnamed.TalkVolumeProvider;

/**
 * Each test gets a new service holding one stored pair whose relay socket is marked open. The
 * engine can then start and end talks without any server, and the service is destroyed after every
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkKeysTest {
    Application app;
    /**
     * Kept so stopService destroys the same service instance that the setup built.
     */
    ServiceController<TalkService> controller;
    TalkService service;
    TalkManager engine;

    @Before
    public void startService() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These statics would otherwise carry the network and the visible flag over from an
        // earlier test in this JVM.
        TalkNetwork.instance = null;
        TalkActivity.appVisible = false;
        TalkApiClient.base = "https://api.example"; // no server here: the host the code names
        // The order matters. The pair is stored before the service starts so the engine loads it.
        // awaitEngine waits until the engine holds that pair, and only then can connect find the
        // pair's peer and mark its socket open.
        storePair(app);
        controller = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        service = controller.get();
        engine = awaitEngine(service);
        connect(engine);
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    /**
     * The down time and the event time are given separately. An up event passes the original down
     * time t with the current uptime, so the down and the up read as one press.
     */
    static KeyEvent key(int action, int code, long down, long at) {
        return new KeyEvent(down, at, action, code, 0);
    }

    /**
     * Moves Robolectric's main-looper clock on by ms and runs whatever falls due, so delayed posts
     * fire without real waiting. idle(0) runs only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A released talk ends once the microphone thread has stopped. */
    boolean talkEnds() throws InterruptedException {
        // Real sleeps let the engine's own threads finish, and idle drains main-looper posts. 100
        // rounds bound the wait to about 2 s of real time.
        for (int i = 0; i < 100 && engine.isTalking(); i++) {
            Thread.sleep(20);
            idle(20);
        }
        return !engine.isTalking();
    }

    @Test
    public void heldTalkKeyStartsAndEndsTalk() throws Exception {
        int code = KeyEvent.KEYCODE_CAMERA;
        // Storing the key code under ptt_key makes it the bound talk key, so FOCUS below is not
        // consumed while CAMERA is.
        service.network.settings.setCounter(code, "ptt_key");
        TalkKeyService keys = Robolectric.setupService(TalkKeyService.class);
        long t = SystemClock.uptimeMillis();
        assertFalse("another key is left alone", keys.onKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS, t, t)));
        assertTrue(keys.onKeyEvent(key(KeyEvent.ACTION_DOWN, code, t, t)));
        // 400 ms of looper time keeps the key down past the tap time, so the press counts as a
        // hold and talk starts.
        idle(400);
        assertTrue("held past the tap time", engine.isTalking());
        assertTrue(keys.onKeyEvent(key(KeyEvent.ACTION_UP, code, t, SystemClock.uptimeMillis())));
        assertTrue(talkEnds());
    }

    @Test
    public void headsetButtonThroughMediaSessionStartsAndEndsTalk() throws Exception {
        // updateMediaSession runs after the flag is set, so the session the callback serves
        // reflects it.
        service.network.settings.setUiFlag("headset_ptt", true);
        service.updateMediaSession();
        MediaButtonCallback callback = new MediaButtonCallback(service);
        long t = SystemClock.uptimeMillis();
        // onMediaButtonEvent reads the key from EXTRA_KEY_EVENT of an ACTION_MEDIA_BUTTON intent,
        // the way the system delivers headset presses.
        assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, t, t))));
        idle(350);
        assertTrue(engine.isTalking());
        assertTrue(callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK, t, SystemClock.uptimeMillis()))));
        assertTrue(talkEnds());
    }

    @Test
    public void screenOffVolumeKeyReachesService() {
        service.network.settings.setCounter(KeyEvent.KEYCODE_VOLUME_DOWN, "ptt_key");
        // The volume key is bound, the keyguard is locked and the screen-off broadcast is sent.
        // Together these must switch the service to remote playback.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertTrue("volume keys go to the session while off and locked", service.remotePlayback);
        // The count before the press. Exactly one more trigger must follow the single volume-down
        // below.
        int toggles = TalkUtils.triggerCount;
        idle(500); // past the repeat window of the last volume press
        // onAdjustVolume(-1) is one volume-down press. The provider is built directly here rather
        // than taken from the session.
        new TalkVolumeProvider(service, -1).onAdjustVolume(-1);
        idle(0);
        assertEquals(toggles + 1, TalkUtils.triggerCount);
        assertEquals("vol-off", TalkUtils.lastTrigger);
        assertTrue(engine.isTalking());
    }
}
