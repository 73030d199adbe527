/*
 * Intercepts hardware key events through accessibility and hands only the bound push-to-talk key
 * to a PttKeyHandler, passing every other event on by returning false. onKeyEvent filters in
 * order: the key must be a talk key, the app window must not be visible, settings must be
 * readable, the key must be the bound one with pairs present, and the audio mode must be normal on
 * the first press. onServiceConnected registers a screen-off receiver; onUnbind and onDestroy both
 * unregister it and reset the tracker, with null guards so that running both does no harm.
 */
package app.britetro.talk;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import unnamed.KeyServiceReceiver;
import unnamed.TalkUtils;
import unnamed.VolumeKeyRunnable;
import unnamed.PairStore;
import unnamed.PttKeyHandler;
import unnamed.TalkNetwork;

/**
 * Accessibility service that intercepts the bound push-to-talk key.
 */
public final class TalkKeyService extends AccessibilityService {

  /** True while the service is connected. */
  public static volatile boolean connected;

  /**
   * Counts every event handed to the tracker, downs and ups alike.
   */
  public static volatile int pressCount;

  public final PttKeyHandler gestureTracker = new PttKeyHandler("a11y");
  public KeyServiceReceiver screenOffReceiver;

  @Override public final boolean onKeyEvent(KeyEvent event) {
    int key = event.getKeyCode();
    // Returning false lets the system deliver the key as usual.
    if (!TalkUtils.isTalkKey(key)) return false;
    // While TalkActivity is visible, the key goes to the app window instead.
    if (TalkActivity.appVisible) return false;

    PairStore s;
    try {
      // Any failure while reading settings passes the key through rather than consuming it.
      s = TalkNetwork.getInstance(this).settings;
    } catch (Throwable ignored) { return false; }
    // Not the bound key, or nothing paired: pass it on.
    if (TalkUtils.learnedKey(s) != key || !PairStore.hasPairs(this)) return false;

    // Leave the key alone while the audio mode is not normal (e.g. a phone call).
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      // Checked only on the first down (repeat count 0); repeats and the up of a press that was
      // accepted still reach the tracker. reset drops any gesture in progress.
      try {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am.getMode() != AudioManager.MODE_NORMAL) {
          gestureTracker.reset();
          return false;
        }
      } catch (Throwable ignored) { }
    }

    pressCount++;
    // The tracker's return value decides whether the key is consumed.
    return gestureTracker.onKey(event, new VolumeKeyRunnable(this, key, (byte) 1));
  }

  @Override public final void onAccessibilityEvent(AccessibilityEvent event) {
    // Only key events are used.
  }

  @Override public final void onInterrupt() {
    // Clears the half-tracked gesture state when the system interrupts the service.
    gestureTracker.reset();
  }

  @Override public final void onServiceConnected() {
    connected = true;
    // Listen for the screen turning off.
    screenOffReceiver = new KeyServiceReceiver(this);
    // If registration throws, the field stays null and unregistering is skipped later.
    try { registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF)); }
    catch (Throwable ignored) { screenOffReceiver = null; }
  }

  @Override public final boolean onUnbind(Intent intent) {
    connected = false;
    gestureTracker.reset();
    // Null when registration failed or when onUnbind already unregistered it.
    if (screenOffReceiver != null) {
      try { unregisterReceiver(screenOffReceiver); } catch (Throwable ignored) { }
      screenOffReceiver = null;
    }
    return super.onUnbind(intent);
  }

  @Override public final void onDestroy() {
    connected = false;
    gestureTracker.reset();
    if (screenOffReceiver != null) {
      try { unregisterReceiver(screenOffReceiver); } catch (Throwable ignored) { }
      screenOffReceiver = null;
    }
    super.onDestroy();
  }

  /**
   * True only if this exact service is enabled in the accessibility settings.
   */
  public static boolean isServiceEnabled(Context context) {
    try {
      // Reads a colon-separated list of flattened component names; null when no service is
      // enabled.
      String setting = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
      if (setting == null) return false;
      ComponentName ours = new ComponentName(context, TalkKeyService.class);
      TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(':');
      split.setString(setting);
      while (split.hasNext()) {
        // unflattenFromString returns null for a malformed entry, and equals(null) is false, so
        // such entries are skipped.
        if (ours.equals(ComponentName.unflattenFromString(split.next()))) return true;
      }
      return false;
    } catch (Throwable ignored) { return false; }
  }
}
