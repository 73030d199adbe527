/*
 * Updates TalkActivity's pairing verification screen for one JoinSession, chosen by kind. Kind
 * 0 rebuilds the content area as a waiting view with a spinner, a title, a description and a
 * cancel button. Any other kind reveals the SAS waiting label. Both paths first check that the
 * session is still the activity's current joinFlow, so a runnable queued for an older flow does
 * nothing.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class VerifyViewUpdater implements Runnable {
    public final byte kind;
    public final TalkActivity activity;
    public final JoinSession session;

    public VerifyViewUpdater(TalkActivity activity, JoinSession session, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.session = session;
    }

    @Override public final void run() {
        switch (this.kind) {
            case 0: {
                byte cancelKind = 3;
                JoinSession joinFlow = this.session;
                TalkActivity activity = this.activity;
                // This is an identity comparison, so a runnable from a replaced or cleared flow
                // stops here before it touches any view.
                if (joinFlow != activity.joinFlow) break;
                // The cancel action wraps this updater with kind 3. An ActionClickListener runs it
                // when the button is tapped.
                ActionRunnable cancel = new ActionRunnable(this, cancelKind);
                activity.switchScreen("verify");
                activity.content.setGravity(Gravity.CENTER_HORIZONTAL);
                android.widget.ProgressBar bar = new android.widget.ProgressBar(activity);
                android.widget.LinearLayout.LayoutParams barLp = new android.widget.LinearLayout.LayoutParams(activity.dp(56.0f), activity.dp(56.0f));
                barLp.gravity = Gravity.CENTER_HORIZONTAL;
                barLp.topMargin = activity.dp(80.0f);
                activity.content.addView(bar, barLp);
                TextView t = activity.textLabel(activity.getString(R.string.verify_t), 22.0f, true, TalkActivity.colorText);
                t.setGravity(Gravity.CENTER_HORIZONTAL);
                t.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                activity.addToContent(t, 24);
                TextView d = activity.textLabel(activity.getString(R.string.verify_d), 14.5f, false, TalkActivity.colorTextMuted);
                d.setGravity(Gravity.CENTER_HORIZONTAL);
                d.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                activity.addToContent(d, 8);
                View cancelBtn = activity.actionButton(activity.getString(R.string.cancel), false);
                cancelBtn.setOnClickListener(new ActionClickListener(cancel, (byte) 0));
                // The button is sized to wrap its content, centered horizontally by the gravity
                // below, and placed 24 dp under the description.
                android.widget.LinearLayout.LayoutParams cancelLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cancelLp.gravity = Gravity.CENTER_HORIZONTAL;
                cancelLp.topMargin = activity.dp(24.0f);
                activity.content.addView(cancelBtn, cancelLp);
                break;
            }
            default: {
                JoinSession joinFlow = this.session;
                TalkActivity activity = this.activity;
                // The label may not exist yet when this runs, so a null label is skipped rather
                // than shown.
                if (joinFlow != activity.joinFlow || activity.sasWaitLabel == null) break;
                activity.sasWaitLabel.setVisibility(View.VISIBLE);
                break;
            }
        }
    }
}
