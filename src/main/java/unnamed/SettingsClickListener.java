/*
 * Handles dialog button clicks for one of several actions chosen by the action byte given at
 * construction. Each action either calls back into TalkActivity or opens an Android settings
 * screen for this package. Screen launches are wrapped so a missing settings activity is ignored,
 * and some actions fall back to a more general screen. Some actions first record a UI flag in the
 * activity's settings payload so the related prompt is marked as seen.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final TalkActivity activity;

    public SettingsClickListener(TalkActivity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override 
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                boolean opened = false;
                try {
                    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                    opened = true;
                }
                catch (Throwable ignored) {
                }
                // The per-app request screen is tried first; if it cannot be opened, the general
                // battery optimization list is shown instead.
                if (!opened) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    }
                    catch (Throwable ignored) {
                    }
                }
                break;
            }
            case 1: {
                activity.showSettings();
                break;
            }
            case 2: {
                TalkNetwork s = activity.network;
                // The headset flag is stored before the media session update, so the update sees
                // the new value. The foreground service is started only when at least one pair is
                // stored.
                s.settings.setUiFlag("headset_ptt", true);
                TalkService svc = TalkService.instance;
                if (svc != null) {
                    svc.updateMediaSession();
                }
                activity.requestMicPermission();
                if (PairStore.hasPairs(activity)) {
                    TalkService.start(activity, "app.britetro.talk.FG");
                }
                break;
            }
            case 3: {
                activity.showHome();
                break;
            }
            case 4: {
                TalkNetwork s2 = activity.network;
                s2.settings.setUiFlag("a11y_restricted_seen", true);
                activity.requestA11y();
                break;
            }
            case 5: {
                TalkNetwork s3 = activity.network;
                s3.settings.setUiFlag("a11y_restricted_seen", true);
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                }
                catch (Throwable ignored) {
                }
                break;
            }
            // Any action value other than 0 to 5 lands here.
            default: {
                TalkService svc = TalkService.instance;
                boolean opened = false;
                try {
                    // The overlay permission screen is used when no service is running or
                    // full-screen use is already allowed; otherwise the full-screen-intent
                    // settings screen is opened.
                    if (svc == null || svc.canUseFullScreenIntent()) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        opened = true;
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                        opened = true;
                    }
                }
                catch (Throwable ignored) {
                }
                // If neither specific screen opened, the app details page is the fallback.
                if (!opened) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
                    }
                    catch (Throwable ignored) {
                    }
                }
                break;
            }
        }
    }
}
