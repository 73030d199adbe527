/* Pairing two phones through their screens against the stand-in server: phone A (this JVM) invites,
 * phone B (PhoneB, a child JVM with the same class path) joins. A wrong code and refused digits end
 * without a pair; the invite's shared text, pasted on B, joins; matching digits give both phones
 * the same pair and keys, over which A talks to B and B answers, each played; a pair that A missed
 * is completed from the server's pairs list; unpair removes it on both. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;
import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrackShadow.class)
public class PairingTest {
    static File dir;
    static TalkActivity shown;

    @Test
    public void invitedPhoneJoinsComparesDigitsAndUnpairs() throws Exception {
        Process b = phoneB("pair", PhoneB.class, true);
        try {
            TalkActivity a = phone("Alice");
            // 1: B types a wrong code; 2: A refuses the digits; 3: both accept.
            String code = invite(a);
            put("wrong", String.valueOf((Integer.parseInt(code) + 1) % 1000000 + 1000000).substring(1));
            take("wrong_done");
            put("code", code);
            waitFor(() -> digits(a, 4));
            a.sasNoBtn.performClick();
            waitFor(() -> "home".equals(a.screen));
            assertTrue(a.network.settings.getPairs().isEmpty());
            take("code_done");
            code = invite(a);
            String text = shared(a);
            assertTrue(text, text.matches("https://relay\\.example/talk#c=" + code + "&t=\\S+\nPair with me using code " + code));
            put("code", text);
            String sas = waitFor(() -> digits(a, 4));
            assertEquals(sas, take("sas"));
            a.sasYesBtn.performClick();
            PairRecord p = waitFor(() -> a.network.settings.getPairs().isEmpty() ? null : a.network.settings.getPairs().get(0));
            // B's receive key equals A's send key: the phones can talk to each other.
            assertEquals(p.pairId + " " + hex(sendKey(p, true)), take("pair"));
            // A talks over the new pair: B plays it (heard, 3) and answers; A plays the answer.
            ServiceController<TalkService> s = TalkTest.service(a);
            TalkManager e = TalkTest.await(() -> s.get().engine);
            TalkTest.speak(440);
            TalkTest.online(e, p.pairId, true);
            TalkTest.talk(e, p.pairId);
            TalkTest.await(() -> TalkTest.delivery(e, p.pairId) == 3 ? "" : null);
            put("answer", "");
            TalkTest.PhoneB.heard(e, p.pairId, 2);
            s.destroy();
            // 4: A missed the pair (it stopped after its "yes"): only the pending entry of its "yes" is
            // left. Its service's pairs sync completes the pair from the server's list, same keys.
            PendingPair pending = new PendingPair(p.peerPub, p.myPub, p.priv, p.kmode, p.peerName, System.currentTimeMillis());
            pending.peerKind = "phone";
            a.network.settings.removePair(p.pairId);
            a.network.settings.setPending(new ArrayList<>(Collections.singletonList(pending)));
            Robolectric.buildService(TalkService.class, new Intent(a, TalkService.class).setAction("app.britetro.talk.FG")).create().startCommand(0, 1);
            PairRecord back = waitFor(() -> a.network.settings.findPair(p.pairId));
            assertEquals(hex(sendKey(p, true)), hex(sendKey(back, true)));
            assertTrue(a.network.settings.getPending().isEmpty());
            // 5: unpair from A's chat menu; B loses the pair through the server.
            new TalkMenuTask(a, p.pairId, (byte) 3).run();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> a.network.settings.findPair(p.pairId) == null ? "" : null);
            assertEquals("gone", take("unpaired"));
            assertEquals(0, b.waitFor());
        } finally {
            b.waitFor(90, TimeUnit.SECONDS);
            b.destroy();
            System.err.println("phone B:\n" + new String(Files.readAllBytes(new File(dir, "b.log").toPath()), "UTF-8"));
        }
    }

    /** Phone B: run by the child JVM only. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PcmTrackShadow.class)
    public static class PhoneB {
        @Test
        public void joins() throws Exception {
            dir = new File(System.getProperty("pair.dir"));
            StubServer.start();
            TalkActivity b = phone("Bob");
            // The wrong code and the digits A refuses both end on the pair form with an error.
            for (String step : new String[] {"wrong", "code"}) {
                String error = b.getString("wrong".equals(step) ? R.string.err_bad_code : R.string.err_cancelled);
                join(b, take(step));
                waitFor(() -> "join".equals(b.screen) && b.joinFlow == null && error.equals(errorShown(b)) ? "" : null);
                assertTrue(b.network.settings.getPairs().isEmpty());
                put(step + "_done", "");
            }
            join(b, take("code"));
            put("sas", waitFor(() -> digits(b, 4)));
            b.sasYesBtn.performClick();
            PairRecord p = waitFor(() -> b.network.settings.getPairs().isEmpty() ? null : b.network.settings.getPairs().get(0));
            put("pair", p.pairId + " " + hex(sendKey(p, false)));
            // The service keeps B's socket to the pair: B plays A's talk and answers; it is told of the unpair.
            ServiceController<TalkService> c = TalkTest.service(b);
            TalkManager e = TalkTest.await(() -> c.get().engine);
            TalkTest.PhoneB.heard(e, p.pairId, 1);
            take("answer");
            TalkTest.speak(440);
            TalkTest.talk(e, p.pairId);
            waitFor(() -> b.network.settings.findPair(p.pairId) == null ? "" : null);
            put("unpaired", "gone");
        }
    }

    /** Starts the stand-in server and the second phone: a child JVM running the given JUnit class, with
     * this JVM's class path and its talk, TLS and Robolectric properties; the two talk through files
     * in dir. The child's output goes to dir/b.log when quiet, else to this process's output. */
    static Process phoneB(String prefix, Class<?> phone, boolean quiet) throws Exception {
        dir = Files.createTempDirectory(prefix).toFile();
        StubServer.start();
        ArrayList<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String k : System.getProperties().stringPropertyNames())
            if (k.startsWith("talk.") || k.startsWith("javax.net.ssl.") || k.startsWith("robolectric."))
                cmd.add("-D" + k + "=" + System.getProperty(k));
        cmd.add("-Dpair.dir=" + dir);
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(phone.getName());
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (quiet) pb.redirectErrorStream(true).redirectOutput(new File(dir, "b.log"));
        else pb.inheritIO();
        return pb.start();
    }

    static TalkActivity phone(String name) {
        // A fresh phone: the statics of an app that an earlier test in this JVM ran go.
        TalkNetwork.instance = null;
        TalkService.instance = null;
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class).setup().get();
        ((SharedPreferences) a.network.settings.holder).edit().putString("me", name).commit();
        a.showHome();
        return shown = a;
    }

    /** The home "invite" button; the invite screen shows the 6-digit code and a QR code. */
    static String invite(TalkActivity a) throws Exception {
        click(a, a.getString(R.string.home_invite));
        String code = waitFor(() -> digits(a, 6));
        boolean qr = false;
        for (View v : views(a.content)) qr |= v instanceof ImageView && ((ImageView) v).getDrawable() != null;
        assertTrue(qr);
        return code;
    }

    /** The text that the invite screen's Share button hands to the share sheet. */
    static String shared(TalkActivity a) {
        click(a, a.getString(R.string.inv_share));
        Intent chooser = shadowOf(a.getApplication()).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The home "pair" button, then the code (a shared text is pasted) into the pair form; returns the code input. */
    static EditText join(TalkActivity b, String code) throws Exception {
        b.showHome();
        click(b, b.getString(R.string.home_pair));
        EditText codeInput = null;
        for (View v : views(b.content)) if (v instanceof EditText) codeInput = (EditText) v;
        if (code.startsWith("https://")) {
            ((ClipboardManager) b.getSystemService(ClipboardManager.class)).setPrimaryClip(ClipData.newPlainText(null, code));
            click(b, b.getString(R.string.join_paste));
        } else codeInput.setText(code);
        click(b, b.getString(R.string.join_go));
        return codeInput;
    }

    static String errorShown(TalkActivity b) {
        for (View v : views(b.content))
            if (v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getCurrentTextColor() == TalkActivity.colorWarn)
                return ((TextView) v).getText().toString();
        return "";
    }

    /** The digits of the label that shows n digits and nothing else but spaces (the code, the SAS). */
    static String digits(TalkActivity a, int n) {
        for (View v : views(a.content))
            if (v instanceof TextView && !(v instanceof EditText)) {
                String t = ((TextView) v).getText().toString();
                String d = t.replaceAll("[^0-9]", "");
                if (d.length() == n && t.trim().matches("[0-9 ]+")) return d;
            }
        return null;
    }

    static byte[] sendKey(PairRecord p, boolean send) throws Exception {
        PrivateKey k = CryptoUtil.loadPrivateKey(p.kmode, p.priv);
        byte[] s = CryptoUtil.deriveSecret(k, p.peerPub);
        return send ? CryptoUtil.deriveKey(s, p.pairId, p.myPub, p.peerPub) : CryptoUtil.deriveKey(s, p.pairId, p.peerPub, p.myPub);
    }

    static String hex(byte[] b) { return CryptoUtil.toHex(b); }

    static void click(TalkActivity a, String text) {
        for (View v : views(a.content))
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) { v.performClick(); return; }
        throw new AssertionError("no button " + text + " on " + a.screen);
    }

    static List<View> views(View v) {
        ArrayList<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Runs the main looper and the clock until the check gives a value; the queues and the server run meanwhile. */
    static <T> T waitFor(Callable<T> check) throws Exception {
        return waitFor(check, 60000);
    }

    static <T> T waitFor(Callable<T> check, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // The queues' delayed posts (the 1 s polls) wait for this clock, which only moves here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T v = check.call();
            if (v != null) return v;
        }
        StringBuilder on = new StringBuilder();
        if (shown != null) for (View v : views(shown.content)) if (v instanceof TextView) on.append(" | ").append(((TextView) v).getText());
        throw new AssertionError("timed out on " + (shown == null ? null : shown.screen) + on);
    }

    static void put(String name, String value) throws Exception {
        File t = new File(dir, name + ".tmp");
        Files.write(t.toPath(), value.getBytes("UTF-8"));
        assertTrue(t.renameTo(new File(dir, name)));
    }

    static String take(String name) throws Exception {
        File f = new File(dir, name);
        String v = waitFor(() -> f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null, 180000);
        assertTrue(f.delete());
        return v;
    }
}
