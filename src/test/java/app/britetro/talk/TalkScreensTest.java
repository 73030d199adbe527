/*
 * The screens' jobs through the launcher activity: home lists the stored pair and group and opens a
 * conversation; the settings switches write their settings; a live incoming talk raises the
 * incoming screen, which closes 10 s after the talk ends; an answer held past 30 s keeps it open.
 */
package app.britetro.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import unnamed.AudioDecoder;
import unnamed.Base64Util;
import unnamed.EngineStatus;
import unnamed.Contact;
import unnamed.GroupRecord;
import unnamed.PairStore;
import unnamed.TalkManager;
import unnamed.TalkNetwork;

/**
 * Every test starts from freshApp. Tests that start TalkService destroy it themselves, and the
 * statics they touch are put back.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkScreensTest {
    Application app;

    @Before
    public void reset() {
        app = TalkServiceStartTest.freshApp();
        // Clears any transmitting state an earlier test left, so the screens start from not
        // transmitting.
        TalkService.setTransmitting(false);
    }

    /**
     * A depth-first search for the first TextView whose text equals the string exactly. Buttons
     * and switches extend TextView, so they match too, and null means no view matched.
     */
    static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = findText(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Collects every Switch in traversal order. A Switch is not a ViewGroup, so the recursion
     * stops at it.
     */
    static void switches(View v, ArrayList<Switch> out) {
        if (v instanceof Switch) out.add((Switch) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) switches(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void homeListsPairAndGroupAndOpensConversation() throws Exception {
        TalkServiceStartTest.storePair(app);
        // The group is written straight into the groups preference as encodeGroups output, with no
        // create flow involved.
        GroupRecord g = new GroupRecord("BBBBBBBBBBBBBBBBBBBBBB", "me", "k", "t");
        g.name = "Crew";
        ArrayList<GroupRecord> groups = new ArrayList<>();
        groups.add(g);
        ((SharedPreferences) TalkNetwork.getInstance(app).settings.holder).edit().putString("groups", Base64Util.encodeGroups(groups)).commit();
        // Built only after both the pair and the encoded groups are stored, so the home screen
        // reads them when it is set up.
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class).setup().get();
        assertEquals("home", a.screen);
        assertNotNull("the group", findText(a.content, "Crew"));
        View pair = findText(a.content, "Car");
        // The label sits two levels below the clickable row, which is why the grandparent is
        // clicked.
        assertNotNull("the pair", pair);
        ((View) pair.getParent().getParent()).performClick();
        // Opening a pair's conversation sets both the conversation id and the talk target to that
        // pair's id.
        assertEquals("talk", a.screen);
        assertEquals(TalkServiceStartTest.PAIR, a.convId);
        assertEquals(TalkServiceStartTest.PAIR, a.talkTarget);
    }

    @Test
    public void settingsSwitchesWriteTheirSettings() {
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class).setup().get();
        a.showSettings();
        ArrayList<Switch> all = new ArrayList<>();
        switches(a.content, all);
        // The exact count means that adding or removing a switch changes this assertion and the
        // flag checks below.
        assertEquals(9, all.size());
        // Each switch is toggled once from its starting state. The flags ending in _off are then
        // stored true, which means the feature is off, while vibrate and tap_lock turn on.
        for (Switch s : all) s.toggle();
        PairStore st = a.network.settings;
        String[] negated = {"listen_off", "screen_show_off", "autoplay_off", "snd_press_off", "snd_in_off", "autoupd_off"};
        for (String f : negated) assertTrue(f, st.getUiFlag(f));
        assertTrue(st.getUiFlag("vibrate"));
        assertTrue(st.getUiFlag("tap_lock"));
        assertTrue("tap lock reaches the engine", TalkManager.tapLock);
        // Headset talk asks first; nothing is written until the user agrees.
        assertFalse(st.getUiFlag("headset_ptt"));
        // These statics outlive the test, so the values the toggles changed are put back for later
        // tests in this JVM.
        TalkManager.tapLock = false;
        AudioDecoder.pressSoundsOn = true;
        AudioDecoder.incomingSoundsOn = true;
    }

    @Test
    public void incomingScreenOpensForLiveTalkAndClosesAfterIt() throws Exception {
        TalkServiceStartTest.storePair(app);
        ServiceController<TalkService> c = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        TalkService s = c.get();
        TalkManager e = TalkServiceStartTest.awaitEngine(s);
        // Only the first argument differs from the idle status built below. The incoming peer and
        // the contact both name the pair.
        EngineStatus live = new EngineStatus(2, 0, false);
        live.incomingPeer = TalkServiceStartTest.PAIR;
        live.contacts.add(new Contact(TalkServiceStartTest.PAIR, "Car", "car", false, (byte) 2, true, false, true, 2, 2, new ArrayList()));
        ShadowSettings.setCanDrawOverlays(true);
        // Delivers the status the way the engine would. The service reacts on the main looper, so
        // the looper is idled before the started activity is read.
        e.host.handleCommand(1, live);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the start. The recorded intent, carrying the pair as cid, is
        // then used to build the screen.
        Intent in = shadowOf(app).getNextStartedActivity();
        assertEquals(TalkIncomingActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(TalkServiceStartTest.PAIR, in.getStringExtra("cid"));

        // The engine publishes its own status now and then; the screen starts on the live one.
        e.host.handleCommand(1, live);
        ActivityController<TalkIncomingActivity> ac = Robolectric.buildActivity(TalkIncomingActivity.class, in).setup();
        TalkIncomingActivity ia = ac.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ia.isFinishing());
        // Keeps the same contacts so that only the talk state changes between the two statuses.
        EngineStatus idle = new EngineStatus(0, 0, false);
        idle.contacts.addAll(live.contacts);
        e.host.handleCommand(1, idle);
        // Checks at 5 s and then at 11 s bracket the 10 s close timer: the screen is still open at
        // the first check and finishing by the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("still open right after the end", ia.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue("closed 10 s after the end", ia.isFinishing());
        // Torn down in lifecycle order before the service is destroyed.
        ac.pause().stop().destroy();
        c.destroy();
    }

    @Test
    public void heldAnswerKeepsTheIncomingScreenOpen() throws Exception {
        TalkServiceStartTest.storePair(app);
        ServiceController<TalkService> c = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        TalkServiceStartTest.awaitEngine(c.get());
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        // Built with only the cid extra and no incoming status, so the screen's close timing
        // depends on the answer alone.
        ActivityController<TalkIncomingActivity> ac = Robolectric.buildActivity(TalkIncomingActivity.class,
                new Intent().putExtra("cid", TalkServiceStartTest.PAIR)).setup();
        TalkIncomingActivity ia = ac.get();
        View answer = findText(ia.getWindow().getDecorView(), app.getString(R.string.in_answer));
        // A bare ACTION_DOWN with zero times and coordinates. The answer acts on the touch itself,
        // so it stays held until the matching ACTION_UP.
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(ia.answered);
        // 31 s of looper time passes the 30 s after which the screen would otherwise close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("open while the answer is held", ia.isFinishing());
        answer.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // 11 s after the release brackets the 10 s close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue("closed 10 s after the release", ia.isFinishing());
        ac.pause().stop().destroy();
        c.destroy();
    }
}
