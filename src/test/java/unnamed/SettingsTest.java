/*
 * The settings screen's jobs take effect: with autoplay off a received message stays unheard (no
 * receipt) until its play button replays it; vibrate buzzes and the incoming-screen switch keeps
 * the incoming screen shut; headset talk asks first and then opens the media session; tap lock
 * latches a short tap, and without press sounds a talk plays no cues; auto-update starts a check;
 * the incoming screen asks for its permission; listening off lets the service stop when the app
 * is left; the theme buttons recreate the screen. A learned talk key is saved (asking for the
 * accessibility service a volume key needs), talks in the app window and can be cleared. The
 * diagnostics show the engine's counters and copy them to the clipboard.
 */
package unnamed;

import static app.britetro.talk.TalkServiceStartTest.PAIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;
import app.britetro.talk.TalkServiceStartTest;
import java.time.Duration;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class SettingsTest {
    Application app;
    ServiceController<TalkService> service;
    TalkManager engine;
    ActivityController<TalkActivity> screen;
    TalkActivity a;
    String base;

    @Before
    public void start() throws Exception {
        // No server here (a stand-in that an earlier test in this JVM started would refuse the
        // made-up pair): the code's own placeholder host, which never answers.
        base = TalkApiClient.base;
        TalkApiClient.base = "https://api.example";
        app = RuntimeEnvironment.getApplication();
        TalkNetwork.instance = null;
        TalkService.instance = null;
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        PcmTrackShadow.written = new short[0];
        TalkServiceStartTest.storePair(app);
        service = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        engine = TalkServiceStartTest.awaitEngine(service.get());
        TalkServiceStartTest.connect(engine);
        screen = Robolectric.buildActivity(TalkActivity.class).setup();
        a = screen.get();
        a.showSettings();
    }

    @After
    public void stop() {
        TalkManager.tapLock = false;
        AudioDecoder.pressSoundsOn = true;
        AudioDecoder.incomingSoundsOn = true;
        TalkService.setTransmitting(false);
        if (TalkService.instance != null) service.destroy();
        TalkApiClient.base = base;
    }

    /** The switch on the settings row with this label. */
    Switch toggle(int label) {
        View row = null;
        for (View v : PairingTest.views(a.content))
            if (v instanceof TextView && a.getString(label).equals(((TextView) v).getText().toString()))
                row = (View) v.getParent();
        Switch s = (Switch) ((ViewGroup) row).getChildAt(1);
        s.toggle();
        return s;
    }

    /** The positive button of the dialog on top. */
    static void agree() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A live message from the pair: header, 2 s of speech in 2-frame packets, end. */
    void receive(long id) throws Exception {
        PairPeer p = TalkTest.peer(engine, PAIR);
        byte[] key = (byte[]) p.keys.holder;
        short[] voice = IncomingPlaybackTest.speech(100);
        FrameEncoder encoder = new FrameEncoder();
        synchronized (engine) {
            engine.onBinary(p, Protocol.encryptFrame(key, 1, id, 0, 0, 0,
                    "{\"rate\":16000,\"codec\":\"rv1\",\"frame_ms\":20,\"ts\":0}".getBytes("UTF-8")));
            for (int seq = 1; seq <= 50; seq++) {
                byte[] f1 = encoder.encodeFrame(Arrays.copyOfRange(voice, (seq - 1) * 640, (seq - 1) * 640 + 320));
                byte[] f2 = encoder.encodeFrame(Arrays.copyOfRange(voice, (seq - 1) * 640 + 320, seq * 640));
                byte[] packet = Arrays.copyOf(f1, f1.length + f2.length);
                System.arraycopy(f2, 0, packet, f1.length, f2.length);
                engine.onBinary(p, Protocol.encryptFrame(key, 2, id, seq, 0, 2, packet));
            }
            engine.onBinary(p, Protocol.encryptFrame(key, 3, id, 51, 0, 0, TalkUtils.formatDurationJson(2000, 100).getBytes("UTF-8")));
        }
    }

    /** The newest history entry of the pair (a copy), or null. */
    Snapshot entry() {
        java.util.List h = engine.getHistory(PAIR);
        return h.isEmpty() ? null : (Snapshot) h.get(0);
    }

    /** Whether a heard receipt for this message went out on the pair's socket. */
    boolean heardSent(long id) {
        WebSocketClient ws = TalkTest.peer(engine, PAIR).socket;
        synchronized (ws.frameQueue) {
            for (Object m : ws.frameQueue)
                if (new String(((ByteMessage) m).data).contains("\"heard\",\"msg_id\":\"" + TalkUtils.toHex16(id))) return true;
        }
        return false;
    }

    @Test
    public void autoplayOffKeepsAMessageUnheardUntilReplayedVibrateAndNoIncomingScreen() throws Exception {
        assertFalse(toggle(R.string.set_autoplay).isChecked());
        assertTrue(toggle(R.string.set_vibrate).isChecked());
        assertFalse(toggle(R.string.set_screen).isChecked());
        long id = 0x1122334455667788L;
        receive(id);
        Snapshot entry = TalkTest.await(this::entry);
        idle();
        assertTrue("kept unheard", entry.unheard);
        assertTrue(entry.hasAudio);
        assertFalse("no receipt yet", heardSent(id));
        assertEquals("nothing played", 0, PcmTrackShadow.written.length);
        assertTrue("vibrated", shadowOf((Vibrator) app.getSystemService(Vibrator.class)).isVibrating());
        assertNull("no incoming screen", shadowOf(app).getNextStartedActivity());

        // Its play button in the conversation replays it: played, heard, and the receipt goes out.
        a.openConversation(PAIR);
        assertTrue(TalkTest.newestRow(a).endsWith(a.getString(R.string.conv_unheard)));
        PairingTest.click(a, "\u25b6");
        TalkTest.await(() -> !entry().unheard && heardSent(id) && !TalkTest.newestRow(a).endsWith(a.getString(R.string.conv_unheard)) ? "" : null);
        assertTrue(PcmTrackShadow.written.length >= 100 * 320);
    }

    @Test
    public void switchesGovernHeadsetTapLockUpdatesScreenPermissionListeningAndTheme() throws Exception {
        // Headset talk: nothing until the user agrees; then the media session takes the buttons.
        toggle(R.string.hs_t);
        assertNull(service.get().mediaSession);
        agree();
        assertTrue(a.network.settings.getUiFlag("headset_ptt"));
        assertNotNull(service.get().mediaSession);

        // Tap lock: a short tap leaves the talk on. Press sounds off: the talk plays no cues.
        toggle(R.string.set_tap_lock);
        toggle(R.string.set_press_snd);
        assertEquals(1, engine.startTalkTo(PAIR));
        engine.releaseTalk();
        assertTrue("latched", engine.isTalking());
        engine.releaseTalk();
        TalkTest.await(() -> engine.isTalking() || !engine.isIdle() ? null : "");
        assertEquals(0, PcmTrackShadow.written.length);

        // Auto-update, switched back on, checks (while the app is in front, two minutes later).
        toggle(R.string.set_autoupd);
        toggle(R.string.set_autoupd);
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(a.network.settings.getCounter("aupd_at") > 0);
        screen.resume();

        // The incoming screen without its permission asks for it and opens the permission screen.
        toggle(R.string.set_screen);
        toggle(R.string.set_screen);
        agree();
        String opened = shadowOf(app).getNextStartedActivity().getAction();
        assertTrue(opened, Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(opened) || Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT.equals(opened));

        // Listening off: the service stops once the app is left.
        toggle(R.string.set_listen);
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Night: the screen is rebuilt dark and reopens on settings.
        screen.resume();
        PairingTest.click(a, a.getString(R.string.theme_night));
        assertEquals("night", a.network.settings.getSetting("look"));
        idle();
        assertTrue(Theme.dark);
    }

    @Test
    public void learnedKeyIsSavedTalksInTheAppWindowAndIsCleared() throws Exception {
        PairingTest.click(a, a.getString(R.string.set_key_learn));
        Dialog sheet = a.keyLearnDialog;
        Button save = (Button) PairingTest.views(sheet.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Button && a.getString(R.string.learn_save).equals(((Button) v).getText().toString())).findFirst().get();
        // The ring blinks while it waits for a key.
        RingDrawable ring = (RingDrawable) PairingTest.views(sheet.getWindow().getDecorView()).stream()
                .filter(v -> v.getBackground() instanceof RingDrawable).findFirst().get().getBackground();
        idle();
        int blink = ring.state;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        assertTrue(blink != ring.state);
        // A key that can't talk is refused; a volume key is taken, and needs the accessibility service.
        sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(View.GONE, save.getVisibility());
        sheet.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(a.getString(R.string.learn_save_a11y), save.getText().toString());
        save.performClick();
        idle();
        assertEquals(KeyEvent.KEYCODE_VOLUME_DOWN, TalkUtils.learnedKey(a.network.settings));
        assertNull(a.keyLearnDialog);
        assertEquals(a.getString(R.string.a11y_t), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());

        // Held in the app window, the key talks; let go, the talk ends.
        long t = SystemClock.uptimeMillis();
        assertTrue(a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, 0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(engine.isTalking());
        a.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN, 0));
        TalkTest.await(() -> engine.isTalking() ? null : "");

        a.showSettings();
        PairingTest.click(a, a.getString(R.string.set_key_clear));
        assertEquals(0, TalkUtils.learnedKey(a.network.settings));
    }

    @Test
    public void diagnosticsShowTheCountersAndCopyThem() throws Exception {
        // A frame that fails its MAC is counted.
        synchronized (engine) {
            engine.onBinary(TalkTest.peer(engine, PAIR), Protocol.encryptFrame(new byte[32], 1, 5L, 0, 0, 0, "{}".getBytes("UTF-8")));
        }
        PairingTest.click(a, a.getString(R.string.set_diag));
        AlertDialog d = TalkTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(a.getString(R.string.set_diag), shadowOf(d).getTitle());
        TextView text = (TextView) PairingTest.views(d.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(a.getString(R.string.app_name))).findFirst().get();
        String report = text.getText().toString();
        assertTrue(report, report.contains("engine: started"));
        assertTrue(report, report.contains("badMac 1"));
        assertTrue(report, report.contains("pair " + TalkUtils.shortId(PAIR) + ": link 2"));
        assertTrue(report, report.contains("groups: 0"));
        assertTrue(report, report.contains("auto update: on"));
        agree();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(ClipboardManager.class);
        assertEquals(report, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.diag_copied), ShadowToast.getTextOfLatestToast());
    }
}
