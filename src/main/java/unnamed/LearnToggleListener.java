/*
 * Handles a button in the key-learning dialog and has two outcomes, chosen by the one-element
 * keyCodes array shared by reference. While keyCodes[0] is nonzero, a click puts the learning UI
 * back to its idle look (ring state, icon colours, texts, hidden save button) and posts the
 * blinkHolder's request to the activity handler. Otherwise the click closes the key-learn dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class LearnToggleListener implements View.OnClickListener {
    public final TalkActivity activity;
    public final ApproveAction blinkHolder;
    public final Button saveButton;
    public final ImageView icon;
    public final TextView hint;
    public final Button cancelButton;
    /**
     * A nonzero value selects the reset branch, which writes 0, so the next click closes the
     * dialog instead.
     */
    public final int[] keyCodes;
    public final TextView title;
    public final RingDrawable ring;

    public LearnToggleListener(TalkActivity activity, int[] keyCodes, RingDrawable ring, ImageView icon, TextView title,
                               TextView hint, Button saveButton, Button cancelButton, ApproveAction blinkHolder) {
        this.activity = activity;
        this.keyCodes = keyCodes;
        this.ring = ring;
        this.icon = icon;
        this.title = title;
        this.hint = hint;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.blinkHolder = blinkHolder;
    }

    @Override
    public final void onClick(View view) {
        TalkActivity talkActivity = this.activity;
        if (this.keyCodes[0] != 0) {
            this.keyCodes[0] = 0;
            this.ring.setState(0, false);
            // Both paints get the same idle colour, and invalidateSelf is needed because changing
            // a Paint alone does not repaint the drawable.
            IconDrawable iconDrawable = (IconDrawable) this.icon.getDrawable();
            int currentColor = Theme.mutedText;
            iconDrawable.strokePaint.setColor(currentColor);
            iconDrawable.fillPaint.setColor(currentColor);
            iconDrawable.invalidateSelf();
            this.title.setText(R.string.learn_hold);
            this.hint.setText(R.string.learn_hint);
            // GONE rather than INVISIBLE, so the save button also stops taking layout space.
            this.saveButton.setVisibility(View.GONE);
            this.cancelButton.setText(R.string.cancel);
            Handler handler = talkActivity.handler;
            ApproveAction approveAction = this.blinkHolder;
            // The request is posted rather than run, so it runs after this click handler returns;
            // the cast requires request to be a TalkTask.
            handler.post((TalkTask) approveAction.request);
            return;
        }
        Dialog dialog = talkActivity.keyLearnDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
