/*
 * Handles settings switch toggles. Kind 0 means the owner is a TextDialog, and that dialog's own
 * kind picks the setting. Any other kind means the owner is a TalkActivity and the switch controls
 * listening. Each case writes a settings flag first, then pushes the change to whatever is
 * running: the foreground service, the media session, or static audio and logging switches.
 */
package unnamed;

import android.provider.Settings;
import android.widget.CompoundButton;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkService;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
	public final Object owner;
	public final byte kind;

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		switch (this.kind) {
			case 0:
				TextDialog input = (TextDialog) this.owner;
				switch (input.kind) {
					case 1:
						TalkActivity talkActivity = input.activity;
						// Flags ending in _off are stored negated, so turning the switch on writes
						// false.
						talkActivity.network.settings.setUiFlag("listen_off", !isChecked);
						// The foreground service starts only when listening is on and at least one
						// pair exists.
						if (!isChecked || !PairStore.hasPairs(talkActivity)) {
							return;
						}
						TalkService.start(talkActivity, "app.britetro.talk.FG");
						return;
					case 2: {
						input.activity.network.settings.setUiFlag("screen_show_off", !isChecked);
						if (!isChecked) {
							return;
						}
						TalkActivity activity = input.activity;
						TalkService service = TalkService.instance;
						// The permission dialog is skipped when overlay drawing is allowed and the
						// service, if it is running, can use full screen.
						if ((service == null || service.canUseFullScreenIntent()) && Settings.canDrawOverlays(activity)) {
							return;
						}
						activity.alertBuilder().setTitle(R.string.scr_perm_t).setMessage(R.string.scr_perm_d).setPositiveButton(R.string.scr_perm_btn, new SettingsClickListener(activity, (byte) 6)).setNegativeButton(R.string.later, null).show();
						return;
					}
					case 3: {
						input.activity.network.settings.setUiFlag("autoplay_off", !isChecked);
						TalkService service = TalkService.instance;
						if (service == null) {
							return;
						}
						if (service.engine != null) {
							// Muting is set from the flag as read back through the service's own
							// settings.
							service.engine.setPlaybackShutdown(service.network.settings.getUiFlag("autoplay_off"));
						}
						service.updateMediaSession();
						return;
					}
					case 4:
						input.activity.network.settings.setUiFlag("vibrate", isChecked);
						return;
					case 5: {
						TalkActivity activity = input.activity;
						// Turning headset PTT off clears the flag at once. Turning it on writes
						// nothing here and only shows a confirmation dialog.
						if (!isChecked) {
							activity.network.settings.setUiFlag("headset_ptt", false);
							TalkService service = TalkService.instance;
							if (service != null) {
								service.updateMediaSession();
								return;
							}
							return;
						}
						activity.alertBuilder().setTitle(R.string.hs_t).setMessage(R.string.hs_d).setPositiveButton(R.string.hs_on, new SettingsClickListener(activity, (byte) 2)).setNegativeButton(R.string.cancel, new SettingsClickListener(activity, (byte) 1)).setOnCancelListener(new DialogCancelListener(activity)).show();
						return;
					}
					case 6:
						input.activity.network.settings.setUiFlag("snd_press_off", !isChecked);
						// Besides the stored flag, a static encoder switch follows the toggle
						// directly.
						AudioDecoder.pressSoundsOn = isChecked;
						return;
					case 7:
						input.activity.network.settings.setUiFlag("tap_lock", isChecked);
						TalkManager.tapLock = isChecked;
						return;
					case 8:
						input.activity.network.settings.setUiFlag("snd_in_off", !isChecked);
						AudioDecoder.incomingSoundsOn = isChecked;
						return;
					// Reached for dialog kind 0 and for any kind above 8. When switched on while
					// the service is running, a ServiceTask is posted to the service's handler.
					default: {
						input.activity.network.settings.setUiFlag("autoupd_off", !isChecked);
						if (!isChecked) {
							return;
						}
						TalkService service = TalkService.instance;
						if (service == null) {
							return;
						}
						service.handler.post(new ServiceTask((byte) 1));
						return;
					}
				}
			default:
				TalkActivity activity = (TalkActivity) this.owner;
				activity.network.settings.setUiFlag("listen_off", !isChecked);
				if (isChecked && PairStore.hasPairs(activity)) {
					TalkService.start(activity, "app.britetro.talk.FG");
				}
				// Unlike dialog kind 1, this path always returns to the home screen afterwards.
				activity.showHome();
		}
	}

	public SwitchListener(Object owner, byte kind) {
		this.kind = kind;
		this.owner = owner;
	}
}
