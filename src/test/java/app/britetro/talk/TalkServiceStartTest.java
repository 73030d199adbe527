/*
 * The service's start jobs through Android's entry points: starting TalkService brings up the
 * engine with the stored pair and the foreground notification; boot and package replacement start
 * it only while listening is on; the keepalive alarm checks the connections and re-arms.
 */
package app.britetro.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import unnamed.TalkApiClient;
import unnamed.CryptoUtil;
import unnamed.PairRecord;
import unnamed.PairingIdentity;
import unnamed.TalkManager;
import unnamed.TalkNetwork;
import unnamed.Peer;
import unnamed.WebSocketClient;

@RunWith(RobolectricTestRunner.class)
public class TalkServiceStartTest {
    public static final String PAIR = "AAAAAAAAAAAAAAAAAAAAAA";
    static final String KEEPALIVE = "app.britetro.talk.KEEPALIVE";
    Application app;

    @Before
    public void reset() {
        app = freshApp();
    }

    /** The app with the statics that an earlier test in this JVM left cleared, and no server. */
    static Application freshApp() {
        TalkNetwork.instance = null;
        TalkService.instance = null;
        TalkApiClient.base = "https://api.example"; // no server here: the host the code names
        return RuntimeEnvironment.getApplication();
    }

    /** A pair as pairing leaves it in the store: my key pair and the peer's public key. */
    public static void storePair(Context c) throws Exception {
        PairingIdentity me = CryptoUtil.newIdentity(), peer = CryptoUtil.newIdentity();
        TalkNetwork.getInstance(c).settings.savePair(
                new PairRecord(PAIR, "Car", peer.id, me.id, me.name, (String) me.key, System.currentTimeMillis()));
    }

    public static TalkManager awaitEngine(TalkService s) throws InterruptedException {
        for (int i = 0; i < 200 && (s.engine == null || !s.engine.hasPeer(PAIR)); i++) Thread.sleep(25);
        assertNotNull("engine", s.engine);
        return s.engine;
    }

    /**
     * Stands in for the relay socket of the pair having opened, once the engine's own first attempt
     * (no server here) has failed and waits for its retry.
     */
    public static void connect(TalkManager e) throws InterruptedException {
        Peer peer = (Peer) e.peers.get(PAIR);
        for (int i = 0; i < 400 && peer.reconnectTask == null; i++) Thread.sleep(25);
        WebSocketClient ws = new WebSocketClient("wss://localhost/ws", null, null, "test");
        ws.connected = true;
        synchronized (e) {
            e.cancelTimers(peer);
            peer.socket = ws;
            peer.state = 2;
        }
    }

    public static ServiceController<TalkService> startService(Context c, String action) {
        return Robolectric.buildService(TalkService.class, new Intent(c, TalkService.class).setAction(action))
                .create().startCommand(0, 1);
    }

    @Test
    public void startBringsUpEngineAndForegroundNotification() throws Exception {
        storePair(app);
        ServiceController<TalkService> c = startService(app, "app.britetro.talk.FG");
        TalkService s = c.get();
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertTrue("the stored pair reaches the engine", awaitEngine(s).hasPeer(PAIR));
        assertFalse(shadowOf(s).isStoppedBySelf());
        c.destroy();
        assertNull(TalkService.instance);
    }

    @Test
    public void startWithNothingToListenForStopsItself() {
        ServiceController<TalkService> c = startService(app, "app.britetro.talk.START");
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    @Test
    public void bootAndReplacementStartServiceOnlyWhileListening() throws Exception {
        TalkReceiver r = new TalkReceiver();
        r.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("nothing paired", shadowOf(app).getNextStartedService());
        storePair(app);
        r.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals("app.britetro.talk.START", shadowOf(app).getNextStartedService().getAction());
        TalkNetwork.getInstance(app).settings.setUiFlag("listen_off", true);
        r.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull("listening off", shadowOf(app).getNextStartedService());
    }

    @Test
    public void keepaliveChecksConnectionsAndRearms() throws Exception {
        storePair(app);
        ServiceController<TalkService> c = startService(app, "app.britetro.talk.FG");
        TalkManager e = awaitEngine(c.get());
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.cancel(PendingIntent.getBroadcast(app, 1, new Intent(app, TalkReceiver.class).setAction(KEEPALIVE),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        assertNull(shadowOf(am).getNextScheduledAlarm());
        connect(e);
        app.sendBroadcast(new Intent(app, TalkReceiver.class).setAction(KEEPALIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("an open socket is pinged", ((Peer) e.peers.get(PAIR)).pingTimeoutTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotNull("re-armed", shadowOf(am).getNextScheduledAlarm());
        c.destroy();
        // With no running service the alarm restarts it.
        app.sendBroadcast(new Intent(app, TalkReceiver.class).setAction(KEEPALIVE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KEEPALIVE, shadowOf(app).getNextStartedService().getAction());
    }
}
