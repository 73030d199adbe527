/*
 * Thin static wrappers that each make one platform call, so the talk service and screens can build
 * notifications, vibrations, keyguard checks and dismissals, lock-screen windows, foreground starts
 * and audio focus releases in one line. No state is kept, and each wrapper forwards or returns the
 * platform result directly.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.VibrationEffect;

import app.britetro.talk.TalkService;

/**
 * One-call wrappers around platform APIs used by the talk screens and service.
 */
public abstract class SystemHelper {
    /**
     * Each builder binds a fixed notification channel id, and that channel must already exist on
     * the device for the notification to show.
     */
    public static Notification.Builder createLinkBuilder(TalkService s) {
        return new Notification.Builder(s, "talk_link");
    }

    public static Notification.Builder createAlertBuilder(Context c) {
        return new Notification.Builder(c, "talk_alert");
    }

    public static Notification.Builder createSpeakBuilder(Context c) {
        return new Notification.Builder(c, "talk_speak");
    }

    public static VibrationEffect vibrateShort() {
        // One vibration pulse of 120 milliseconds at the device's default strength.
        return VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE);
    }

    public static void dismissKeyguard(KeyguardManager km, Activity a) {
        km.requestDismissKeyguard(a, null);
    }

    public static void startForeground(Context c, Intent i) {
        c.startForegroundService(i);
    }

    public static void abandonAudioFocus(AudioManager am, AudioFocusRequest r) {
        am.abandonAudioFocusRequest(r);
    }

    /** True while the keyguard is showing (screen locked). */
    public static boolean isLocked(Context c) {
        return ((KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static void showWhenLocked(Activity a) {
        a.setShowWhenLocked(true);
    }

    public static void turnScreenOn(Activity a) {
        a.setTurnScreenOn(true);
    }
}
