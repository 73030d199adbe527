/*
 * Handles three broadcasts: boot or package replacement, a keepalive alarm, and package-installer
 * status. On boot or replacement the service is started only if listening is enabled. On keepalive
 * with a running service, it checks connections and updates, re-arms the alarm four minutes ahead,
 * and hands a goAsync result to an ActionRunnable posted 8 s later. Without a running service it
 * restarts the service if listening. On install status it launches the confirmation intent or
 * records the failure code in TalkNetwork.lastError.
 */
package app.britetro.talk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.SystemClock;

import unnamed.TalkNetwork;
import unnamed.PairStore;
import unnamed.ActionRunnable;

public final class TalkReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context c, Intent i) {
    String a = i == null ? null : i.getAction();
    // A null intent or an intent without an action is ignored.
    if (a == null) return;
    switch (a) {
      case Intent.ACTION_BOOT_COMPLETED:
      case Intent.ACTION_MY_PACKAGE_REPLACED:
        // Only restart when listening is on.
        if (PairStore.isListening(c)) {
          TalkService.start(c, "app.britetro.talk.START");
        }
        break;
      case "app.britetro.talk.KEEPALIVE": {
        TalkService s = TalkService.instance;
        if (s != null) {
          // goAsync keeps the broadcast pending after onReceive returns; the result is passed to
          // the delayed runnable.
          BroadcastReceiver.PendingResult result = goAsync();
          if (s.engine != null) s.engine.checkConnections();
          s.checkAutoUpdate(false);
          // Re-arm the keepalive alarm.
          try {
            AlarmManager am = (AlarmManager) s.getSystemService(Context.ALARM_SERVICE);
            // 240000 ms is 4 minutes. The same request code and action with FLAG_UPDATE_CURRENT
            // reuse one PendingIntent, so the alarm is replaced instead of duplicated, and
            // setAndAllowWhileIdle lets it fire in Doze.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 240000L,
                PendingIntent.getBroadcast(s, 1,
                    new Intent(s, TalkReceiver.class)
                        .setAction("app.britetro.talk.KEEPALIVE"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
          } catch (Throwable ignored) { }
          s.handler.postDelayed(new ActionRunnable(result, (byte) 8), 8000);
        } else if (PairStore.isListening(c)) {
          TalkService.start(c, "app.britetro.talk.KEEPALIVE");
        }
        break;
      }
      case "app.britetro.talk.INSTALL_STATUS": {
        // A missing status extra is treated as a failure.
        int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // A pending user action carries the installer's confirmation screen in EXTRA_INTENT,
          // which has to be started for the user to approve.
          Intent confirm = (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
          if (confirm != null) TalkNetwork.startActivity(c, confirm);
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
          // Any status other than success or pending user action is recorded as "install "
          // followed by the code, for example "install 1".
          TalkNetwork.lastError = "install " + status;
        }
        break;
      }
    }
  }
}
