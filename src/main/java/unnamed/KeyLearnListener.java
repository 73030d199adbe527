/*
 * Handles keys pressed while the key-learn dialog is open. Each first key-down is normalized, then
 * either rejected with a message naming the key or stored in keyCodes[0]. On success the ring
 * state, icon colour, hint and save button are updated. The hint and save label also depend on
 * whether a volume key needs TalkKeyService enabled first.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkKeyService;

/** Learn-a-physical-key loop; fields mirror the dialog views it drives. */
public final class KeyLearnListener implements DialogInterface.OnKeyListener {

    public final TalkActivity activity;
    public final RingDrawable ring;
    public final TextView statusText;
    public final TextView hintText;
    /**
     * Shared with the creator of this listener; slot 0 receives the learned code.
     */
    public final int[] keyCodes;
    public final ImageView icon;
    public final Button saveButton;
    public final Button otherButton;

    public KeyLearnListener(TalkActivity activity, RingDrawable ring, TextView statusText, TextView hintText, int[] keyCodes, ImageView icon, Button saveButton, Button otherButton) {
        this.activity = activity;
        this.ring = ring;
        this.statusText = statusText;
        this.hintText = hintText;
        this.keyCodes = keyCodes;
        this.icon = icon;
        this.saveButton = saveButton;
        this.otherButton = otherButton;
    }

    @Override
    public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
        // Back always closes the dialog; never treat it as the learned key.
        if (keyCode == KeyEvent.KEYCODE_BACK) return false;
        // Consumes key-ups and auto-repeats, so holding a key counts once and none of these events
        // reach default dialog handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
        // Only volume, headset-hook and media transport keys can be learned.
        int normalized = TalkUtils.normalizeKeyCode(keyCode);
        Context ctx = activity;
        boolean usable = normalized == KeyEvent.KEYCODE_VOLUME_UP || normalized == KeyEvent.KEYCODE_VOLUME_DOWN
                || normalized == KeyEvent.KEYCODE_HEADSETHOOK || normalized == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || normalized == KeyEvent.KEYCODE_MEDIA_STOP || normalized == KeyEvent.KEYCODE_MEDIA_NEXT
                || normalized == KeyEvent.KEYCODE_MEDIA_PREVIOUS || normalized == KeyEvent.KEYCODE_MEDIA_REWIND
                || normalized == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
        if (!usable) {
            // Ring state 1 marks a rejected key and state 2 an accepted one; returning true keeps
            // the dialog open for another try.
            ring.setState(1, false);
            statusText.setText(ctx.getString(R.string.learn_bad, TalkUtils.keyLabel(ctx, keyCode)));
            hintText.setText(R.string.learn_bad_d);
            return true;
        }
        // Stores the normalized code, while the status labels use the raw keyCode.
        keyCodes[0] = TalkUtils.normalizeKeyCode(keyCode);
        ring.setState(2, false);
        // The cast requires the icon to hold an IconDrawable; both paints take the accent colour
        // and invalidateSelf forces a redraw.
        IconDrawable iconDrawable = (IconDrawable) icon.getDrawable();
        int accent = Theme.accentSoft;
        iconDrawable.strokePaint.setColor(accent);
        iconDrawable.fillPaint.setColor(accent);
        iconDrawable.invalidateSelf();
        statusText.setText(ctx.getString(R.string.learn_ok, TalkUtils.keyLabel(ctx, keyCode)));
        boolean volumeKey = TalkUtils.isVolumeKey(keyCode);
        // True only for a volume key while the service is off; it selects both the accessibility
        // hint and the accessibility save label.
        boolean needsService = volumeKey && !TalkKeyService.isServiceEnabled(ctx);
        hintText.setText(needsService ? R.string.learn_need_a11y : volumeKey ? R.string.key_vol_how : R.string.key_media_how);
        saveButton.setText(needsService ? R.string.learn_save_a11y : R.string.learn_save);
        saveButton.setVisibility(View.VISIBLE);
        otherButton.setText(R.string.learn_other);
        return true;
    }
}
