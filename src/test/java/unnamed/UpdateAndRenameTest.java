/*
 * The settings' jobs that go to the stand-in server. The self-update: an update the server offers
 * is found (the settings' version row tells it), offered in a dialog, downloaded, checked against
 * its SHA-256 and handed to the package installer, whose status comes back to TalkReceiver (which
 * shows the installer's confirmation); a version that is not newer is not offered, and an apk that
 * does not match its hash is not installed. The auto-update installs in the background on Wi-Fi,
 * and the new version tells it was updated. The display name: a new name reaches the server; a
 * failed rename keeps the old one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;
import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkReceiver;
import app.britetro.talk.TalkService;
import app.britetro.talk.TalkServiceStartTest;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndRenameTest {
    static final String INSTALL_STATUS = "app.britetro.talk.INSTALL_STATUS";
    Application app;

    @Before
    public void start() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        TalkNetwork.instance = null;
        TalkService.instance = null;
        TalkService.setTransmitting(false);
        TalkNetwork.lastError = null;
    }

    /** What the server offers: version `code`, whose apk is `apk` bytes. */
    static void offer(int code, byte[] apk) throws Exception {
        Files.write(new File(StubServer.dir, "talk.apk").toPath(), apk);
        Files.write(new File(StubServer.dir, "version.txt").toPath(),
                ("version_code=" + code + "\nversion_name=" + code + ".0\napk=talk.apk\n").getBytes("UTF-8"));
    }

    static byte[] apk() {
        byte[] b = new byte[20000];
        new Random(7).nextBytes(b);
        return b;
    }

    List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** The status broadcast the installer sends for the committed session, or null. */
    Intent installStatus() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (INSTALL_STATUS.equals(i.getAction())) return i;
        return null;
    }

    static TalkActivity openForUpdate(Application app) {
        return Robolectric.buildActivity(TalkActivity.class, new Intent(app, TalkActivity.class).setAction("app.britetro.talk.UPDATE")).setup().get();
    }

    @Test
    public void offeredUpdateIsFoundDownloadedCheckedAndInstalledAndAnOlderOneIsNot() throws Exception {
        // Not newer than this app (version code 1): "you have the newest version".
        offer(1, apk());
        TalkActivity a = openForUpdate(app);
        String none = a.getString(R.string.upd_none);
        TalkTest.await(() -> none.equals(ShadowToast.getTextOfLatestToast()) ? "" : null);
        assertTrue(sessions().isEmpty());

        // Newer: the settings' version row tells it; the update dialog's Install downloads it and
        // hands it to the installer.
        offer(2, apk());
        TalkActivity settings = a;
        settings.showSettings();
        String avail = a.getString(R.string.set_update_avail);
        TalkTest.await(() -> PairingTest.views(settings.content).stream()
                .anyMatch(v -> v instanceof TextView && ((TextView) v).getText().toString().endsWith(avail)) ? "" : null);
        a = openForUpdate(app);
        AlertDialog d = TalkTest.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(a.getString(R.string.upd_t), shadowOf(d).getTitle());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent status = TalkTest.await(this::installStatus);
        assertEquals(1, sessions().size());
        assertEquals(TalkReceiver.class.getName(), status.getComponent().getClassName());
        // The installer asks the user: TalkReceiver shows its confirmation screen.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        app.sendBroadcast(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        TalkTest.await(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            return started != null && confirm.getAction().equals(started.getAction()) ? "" : null;
        });

        // An apk that no longer matches the hash of the lookup is not installed.
        UpdateInfo update = TalkNetwork.fetchUpdate(app);
        assertEquals(2L, update.versionCode);
        offer(2, new byte[] {1, 2, 3});
        assertTrue(TalkNetwork.installUpdate(app, update, false, null));
        TalkTest.await(() -> TalkNetwork.installing ? null : "");
        assertEquals("hash", TalkNetwork.lastError);
        assertEquals(1, sessions().size());
    }

    @Test
    public void autoUpdateInstallsOnWifiAndTheNewVersionTellsItWasUpdated() throws Exception {
        offer(2, apk());
        TalkServiceStartTest.storePair(app);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ServiceController<TalkService> c = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        TalkService s = c.get();
        TalkServiceStartTest.awaitEngine(s);
        s.checkAutoUpdate(true);
        TalkTest.await(this::installStatus);
        assertEquals("installing 2", TalkService.autoUpdateStatus);
        assertEquals(1L, s.network.settings.getCounter("aupd_from"));
        c.destroy();

        // Android replaced the app with version 2 and starts it again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        ServiceController<TalkService> again = TalkServiceStartTest.startService(app, "app.britetro.talk.FG");
        assertNotNull("updated notice", shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(9));
        assertEquals(0L, again.get().network.settings.getCounter("aupd_from"));
        again.destroy();
    }

    @Test
    public void renameReachesTheServerAndAFailedOneKeepsTheName() throws Exception {
        TalkActivity a = Robolectric.buildActivity(TalkActivity.class).setup().get();
        a.network.initSigningKey().register("Old");
        a.network.settings.setUiFlag("registered", true);
        ((SharedPreferences) a.network.settings.holder).edit().putString("me", "Old").commit();
        a.showSettings();
        PairingTest.click(a, a.getString(R.string.set_change));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) PairingTest.views(d.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
        input.setText("Zed");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TalkTest.await(() -> !d.isShowing() ? "" : null);
        assertEquals("Zed", a.network.settings.getMe());
        // The server knows the new name: a group made now lists me under it.
        TalkApiClient api = a.network.initSigningKey();
        String group = CryptoUtil.getString(api.sendRequest("/api/talk/group/create", CryptoUtil.mapOf("name", "G", "pub", "p"), true), "group_id");
        Map g = null;
        for (Object o : (List) api.sendRequest("/api/talk/group/list", CryptoUtil.mapOf(), true).get("groups"))
            if (group.equals(((Map) o).get("group_id"))) g = (Map) o;
        assertEquals("Zed", ((Map) ((List) g.get("members")).get(0)).get("name"));

        // With the server out of reach the dialog stays open with the error and the name is kept.
        String base = TalkApiClient.base;
        TalkApiClient.base = "https://api.example";
        try {
            PairingTest.click(a, a.getString(R.string.set_change));
            AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText input2 = (EditText) PairingTest.views(d2.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
            input2.setText("Ann");
            d2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TalkTest.await(() -> input2.getError());
            assertTrue(d2.isShowing());
            assertEquals("Zed", a.network.settings.getMe());
        } finally {
            TalkApiClient.base = base;
        }
    }
}
