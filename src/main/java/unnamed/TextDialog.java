/*
 * Binds an activity to a kind byte. The switch listener reads that kind to choose which setting to
 * change, and showDiagnostics opens a scrollable text dialog.
 */
package unnamed;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class TextDialog {
	public final byte kind;
	public final TalkActivity activity;

	public void showDiagnostics(String text) {
		int color = TalkActivity.colorText;
		TalkActivity talkActivity = activity;
		// The label is monospace and selectable, so the text lines up and can be copied by hand.
		// The copy button hands the same text to its listener.
		TextView textLabel = talkActivity.textLabel(text, 11.5f, false, color);
		textLabel.setTypeface(Typeface.MONOSPACE);
		textLabel.setTextIsSelectable(true);
		textLabel.setTextDirection(View.TEXT_DIRECTION_LTR);
		textLabel.setPadding(talkActivity.dp(16.0f), talkActivity.dp(8.0f), talkActivity.dp(16.0f), talkActivity.dp(8.0f));
		ScrollView scrollView = new ScrollView(talkActivity);
		scrollView.addView(textLabel);
		talkActivity.alertBuilder().setTitle(R.string.set_diag).setView(scrollView).setPositiveButton(R.string.diag_copy, new DiagDialogListener(this, text, (byte) 3)).setNegativeButton(R.string.menu_close, null).show();
	}

	public TextDialog(TalkActivity talkActivity, byte kind) {
		this.kind = kind;
		this.activity = talkActivity;
	}
}
