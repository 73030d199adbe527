/*
 * Builds the screens of one invite pairing step for a TalkActivity. Mode 0 draws the invite
 * screen: a header; a card with a hint, a QR code, the large formatted code, and validity and site
 * notes; a share button; a waiting hint; and a cancel button. Any other mode shows the SAS check,
 * with DeferredAction modes 0 and 1 as its two answers. Both modes do nothing if this runnable's
 * InviteSession is no longer the activity's current inviteFlow, so a late post from an old session
 * cannot redraw the screen. InviteButtonListener reads code, text, activity and session from
 * this object.
 */
package unnamed;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

public final class InviteRunnable implements Runnable {
  public final byte mode;
  public final TalkActivity activity;
  public final InviteSession session;
  public final String code;
  public final String text;

  public InviteRunnable(TalkActivity activity,
      InviteSession session, String code,
      String text, byte mode) {
    this.mode = mode;
    this.activity = activity;
    this.session = session;
    this.code = code;
    this.text = text;
  }

  @Override
  public final void run() {
    TalkActivity act = activity;
    switch (mode) {
      case 0: {
        if (session !=
            act.inviteFlow) return;
        // If the activity's screen field is no longer "invite", for example because the user moved
        // on, nothing is drawn.
        if (!("invite".equals(act.screen))) return;
        act.switchScreen("invite");
        TextView title = act.textLabel(
            act.getString(R.string.inv_t), 20.0F, true, TalkActivity.colorText);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        act.addToContent(act.headerRow(title, null), 0);
        LinearLayout layout = act.newColumn();
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView hint = act.textLabel(
            act.getString(R.string.inv_d), 13.0F, false, TalkActivity.colorTextMuted);
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layout.addView(hint, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // The QR code encodes code, while the large text below shows text run through formatCode,
        // so the two can differ.
        act.addQrCode(layout, code);
        TextView codeText = act.textLabel(
            Base64Util.formatCode(text), 28.0F, true, TalkActivity.colorText);
        codeText.setGravity(Gravity.CENTER_HORIZONTAL);
        codeText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Left-to-right direction keeps the code in the same order in right-to-left locales.
        codeText.setTextDirection(View.TEXT_DIRECTION_LTR);
        codeText.setLetterSpacing(0.15F);
        layout.addView(codeText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView valid = act.textLabel(
            act.getString(R.string.inv_valid), 12.5F, false, TalkActivity.colorTextMuted);
        valid.setGravity(Gravity.CENTER_HORIZONTAL);
        valid.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layout.addView(valid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView site = act.textLabel(
            act.getString(R.string.inv_site), 12.0F, false, TalkActivity.colorTextMuted);
        site.setGravity(Gravity.CENTER_HORIZONTAL);
        site.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        layout.addView(site, act.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
        act.styleCard(layout);
        act.addToContent(layout, 12);
        View share = act.actionButton(
            act.getString(R.string.inv_share), false);
        share.setOnClickListener(new InviteButtonListener(this, (byte) 0));
        act.addToContent(
            share, 10);
        TextView wait = act.textLabel(
            act.getString(R.string.inv_wait), 14.0F, false, TalkActivity.colorTextMuted);
        wait.setGravity(Gravity.CENTER_HORIZONTAL);
        wait.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The waiting hint is kept in joinHint so that code elsewhere in the activity can reach it
        // after this screen is built.
        act.joinHint = wait;
        act.addToContent(wait, 14);
        View cancel =
            act.actionButton(
                act.getString(R.string.cancel),
                false);
        // The cancel button uses listener mode 1, which schedules InviteTask mode 4 on this
        // session's scheduler instead of acting directly.
        cancel.setOnClickListener(
            new InviteButtonListener(
                this, (byte) 1));
        act.addToContent(cancel, 10);
        return;
      }
      default: {
        // The SAS check is skipped when a newer pairing flow has replaced this one, just as in
        // mode 0.
        if (session != act.inviteFlow) return;
        act.showSasCheck(code, text,
            new DeferredAction(this, (byte) 0),
            new DeferredAction(this, (byte) 1));
        return;
      }
    }
  }
}
