/* A talk group through the screens against the stand-in server: phone A (this JVM) creates it and
 * owns it, phone B (PhoneB, a child JVM with the same class path) joins with the 8-digit code. A
 * rejected join gives B no group; the invite's shared text, pasted on B, fills in the code; an
 * approved join gives B the group key A holds, and A's talk in the group is played by B, whose
 * receipt A counts in its conversation; the members sheet lists both; A removes B, B leaves (each
 * time A's phone makes a new key, which B gets when approved again), A's delete takes the group
 * from both phones, and the owner's leave leaves it to B. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.PairingTest.click;
import static unnamed.PairingTest.put;
import static unnamed.PairingTest.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import javax.net.ssl.HttpsURLConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Test
    public void ownerApprovesRemovesAndDeletesJoiner() throws Exception {
        Process b = PairingTest.phoneB("groups", PhoneB.class, false);
        try {
            TalkActivity a = phone("Ann");
            String gid = create(a);
            assertEquals("rejected 0", admit(a, gid, false, ""));
            // B holds the key A holds, at the same epoch.
            String[] key = admit(a, gid, true, " " + gid).split(" ");
            OpenGroup slot = sync().groupsById.get(gid);
            waitFor(() -> slot.crypto.isReady() && (slot.crypto.getKeyEpoch() + " " + CryptoUtil.toHex(slot.crypto.key)).equals(key[0] + " " + key[1]) ? "" : null);
            TalkManager e = TalkService.instance.engine;
            TalkTest.speak(440);
            waitFor(() -> { synchronized (e) { Peer g = (Peer) e.peers.get("g:" + gid); return g != null && g.state == 2 ? "" : null; } });
            a.openConversation("g:" + gid);
            TalkTest.talk(e, "g:" + gid);
            waitFor(() -> TalkTest.newestRow(a).endsWith(a.getString(R.string.conv_heard_by, 1)) ? "" : null);
            assertEquals("played", take("b_res"));
            // The members sheet lists both; tapping B's row and confirming removes B. A's phone makes
            // a new key at a higher epoch, so B's old key opens none of A's later talks.
            Dialog sheet = membersSheet(a, gid);
            assertTrue(label(sheet, a.getString(R.string.m_me) + " (Ann)") != null);
            ((View) label(sheet, "Bob").getParent().getParent()).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            put("b", "gone " + gid);
            assertEquals("gone", take("b_res"));
            String newKey = rekeyed(slot, key[0]);
            assertNotEquals(key[1], newKey.split(" ")[1]);
            // B, approved again, gets the new key and plays A's next talk.
            assertEquals(newKey, admit(a, gid, true, " " + gid));
            TalkTest.talk(e, "g:" + gid);
            assertEquals("played", take("b_res"));
            // B leaves; A's roster drops B and A's phone makes a new key again.
            put("b", "leave " + gid);
            assertEquals("gone", take("b_res"));
            waitFor(() -> slot.crypto.getMemberCount() == 1 ? "" : null);
            rekeyed(slot, newKey.split(" ")[0]);
            // B joins once more; A deletes the group and both phones lose it.
            admit(a, gid, true, "");
            new TalkMenuTask(a, gid, (byte) 2).run();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.network.settings.getGroups().isEmpty() ? "" : null);
            put("b", "gone " + gid);
            assertEquals("gone", take("b_res"));
            // The owner's leave, from the members sheet, does what its dialog says: the group stays for B.
            String gid2 = create(a);
            admit(a, gid2, true, "");
            label(membersSheet(a, gid2), a.getString(R.string.menu_leave)).performClick();
            AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.leave_owner_d), shadowOf(leave).getMessage().toString());
            leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.network.settings.getGroups().isEmpty() ? "" : null);
            put("b", "kept " + gid2);
            assertEquals("kept", take("b_res"));
            put("b", "end");
            assertEquals(0, b.waitFor());
        } finally {
            b.destroy();
        }
    }

    /** The home "new group" button and a name; returns the id once the invite screen shows the code the owner's manager got. */
    static String create(TalkActivity a) throws Exception {
        click(a, a.getString(R.string.home_group));
        for (View v : views(a.content)) if (v instanceof EditText) ((EditText) v).setText("Crew");
        click(a, a.getString(R.string.gc_go));
        // A stored group: not the one whose code an earlier flow left.
        return waitFor(() -> "ginvite".equals(a.screen) && a.groupSnapshot.state.kind == 2 && shownCode(a).equals(a.groupSnapshot.state.code)
                && a.network.settings.getGroups().stream().anyMatch(g -> g.id.equals(a.groupSnapshot.state.groupId)) ? a.groupSnapshot.state.groupId : null);
    }

    /** The digits the invite screen shows. */
    static String shownCode(TalkActivity a) {
        return a.inviteCodeView.getText().toString().replaceAll("[^0-9]", "");
    }

    /** The group's members sheet, once it lists B. */
    static Dialog membersSheet(TalkActivity a, String gid) throws Exception {
        new TalkMenuTask(a, gid, (byte) 0).run();
        return waitFor(() -> label(ShadowDialog.getLatestDialog(), "Bob") != null ? ShadowDialog.getLatestDialog() : null);
    }

    /** Waits until the owner holds a ready key above the given epoch; returns "epoch key". */
    static String rekeyed(OpenGroup slot, String epoch) throws Exception {
        return waitFor(() -> slot.crypto.isReady() && slot.crypto.getKeyEpoch() > Long.parseLong(epoch)
                ? slot.crypto.getKeyEpoch() + " " + CryptoUtil.toHex(slot.crypto.key) : null);
    }

    /** A fresh invite code for B, B's digits shown to A, A's answer; returns what B ends with. */
    static String admit(TalkActivity a, String gid, boolean accept, String then) throws Exception {
        GroupState before = sync().status;
        a.openGroupInvite(gid);
        // The new code, once the invite screen shows it (with its Share button).
        String code = waitFor(() -> sync().status != before && sync().status.kind == 2 ? sync().status.code : null);
        waitFor(() -> shownCode(a).equals(code) ? "" : null);
        put("share", PairingTest.shared(a));
        put("b", "join " + code + then);
        String sas = take("sas");
        a.showHome();
        waitFor(() -> { for (View v : views(a.content)) if (v instanceof TextView && ((TextView) v).getText().toString()
                .equals(a.getString(R.string.home_request, "Bob", "Crew"))) return v; return null; }).performClick();
        waitFor(() -> sas.equals(a.approvalCode.getText().toString()) ? "" : null);
        if (accept) a.approveBtn.performClick();
        else ((View) label(a.approvalDialog, a.getString(R.string.ap_no))).performClick();
        return take("b_res");
    }

    /** Phone B: run by the child JVM only; it follows A's commands. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PcmTrackShadow.class)
    public static class PhoneB {
        @Test
        public void follows() throws Exception {
            PairingTest.dir = new File(System.getProperty("pair.dir"));
            HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> "localhost".equals(host));
            TalkActivity b = phone("Bob");
            for (String c; !(c = take("b")).equals("end"); ) {
                String[] w = c.split(" ");
                if (w[0].equals("join")) {
                    assertEquals(w[1], PairingTest.join(b, take("share")).getText().toString());
                    put("sas", waitFor(() -> b.joinCodeView.getText().toString().matches("[0-9]{4}") ? b.joinCodeView.getText().toString() : null));
                    // Approved: the group and its key; rejected: an error and no group.
                    put("b_res", waitFor(() -> {
                        GroupState s = b.groupSnapshot.state;
                        if (s.kind == 5) return s.error + " " + b.network.settings.getGroups().size();
                        String id = b.lastInviteId != null ? b.lastInviteId : s.kind == 4 ? s.groupId : null;
                        OpenGroup g = id == null ? null : sync().groupsById.get(id);
                        return g == null || !g.crypto.isReady() ? null : g.crypto.getKeyEpoch() + " " + CryptoUtil.toHex(g.crypto.key);
                    }));
                    b.lastInviteId = null;
                    if (w.length > 2) {
                        TalkManager e = TalkService.instance.engine;
                        waitFor(() -> e.getHistory("g:" + w[2]).size() == 1 && !((Snapshot) e.getHistory("g:" + w[2]).get(0)).unheard ? "" : null);
                        assertTrue(PcmTrackShadow.written.length > 0);
                        put("b_res", "played");
                    }
                } else if (w[0].equals("kept")) {
                    waitFor(() -> sync().groupsById.get(w[1]).crypto.getMemberCount() == 1 && b.network.settings.getGroups().size() == 1 ? "" : null);
                    put("b_res", "kept");
                } else {
                    if (w[0].equals("leave")) {
                        b.confirmLeave(w[1], false);
                        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                    waitFor(() -> b.network.settings.getGroups().isEmpty() && !sync().groupsById.containsKey(w[1]) ? "" : null);
                    put("b_res", "gone");
                }
            }
        }
    }

    /** A phone with its service running, as the launcher starts it. */
    static TalkActivity phone(String name) throws Exception {
        TalkActivity a = PairingTest.phone(name);
        Robolectric.buildService(TalkService.class, new Intent(a, TalkService.class).setAction("app.britetro.talk.FG")).create().startCommand(0, 1);
        waitFor(() -> sync());
        return a;
    }

    /** Runs the main looper and moves the clock on, so the managers' timed polls run, until the check gives a value. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = check.call();
            if (v != null) return v;
        }
        throw new AssertionError("timed out");
    }

    static String take(String name) throws Exception {
        File f = new File(PairingTest.dir, name);
        String v = waitFor(() -> f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null);
        assertTrue(f.delete());
        return v;
    }

    static GroupSyncManager sync() {
        TalkService s = TalkService.instance;
        return s == null ? null : s.groupSync;
    }

    static TextView label(Dialog d, String text) {
        if (d == null) return null;
        for (View v : views(d.getWindow().getDecorView()))
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        return null;
    }
}
