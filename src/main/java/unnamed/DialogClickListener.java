/*
 * Handles one button click whose behaviour depends on the byte kind. Kind 1 fills an input from
 * the clipboard, kind 0 builds and shows the join-approval bottom sheet, and any other kind saves
 * a captured key code. The result is passed on through fields of the TalkActivity it holds, such
 * as pastedCode, pastedToken, approvalGroup, approvalDialog and the approval views. Those fields are
 * shared with the activity's own methods, which this code calls after setting them.
 */
package unnamed;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkKeyService;
import app.britetro.talk.TalkService;

/**
 * The fields are fixed at construction. What payload holds depends on kind: an EditText for 1, a
 * PendingMember for 0, and an int array otherwise.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final byte kind;
    public final TalkActivity activity;
    public final Object payload;

    public DialogClickListener(TalkActivity activity, Object payload, byte kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Any kind other than 0 or 1 reaches the default branch.
        switch (this.kind) {
            case 1: {
                // paste a code or invite link from the clipboard
                EditText input = (EditText)this.payload;
                String clip;
                // A missing clip, an empty clip, text that cannot be coerced, or any thrown
                // exception all leave clip null.
                try {
                    ClipData primaryClip = ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                    if (primaryClip != null && primaryClip.getItemCount() > 0) {
                        CharSequence text = primaryClip.getItemAt(0).coerceToText(activity);
                        if (text != null) {
                            clip = text.toString();
                        } else {
                            clip = null;
                        }
                    } else {
                        clip = null;
                    }
                } catch (Throwable e) {
                    clip = null;
                }

                // Tries an invite link first, then a code. Only when both give nothing does a clip
                // with exactly eight digits count, keeping just those digits.
                String link = CryptoUtil.parseInviteLink(clip);
                String look;
                if (link != null) {
                    look = link;
                } else {
                    look = CryptoUtil.parseCode(clip);
                }

                if (look == null && CryptoUtil.digitCount(clip) == 8) {
                    look = CryptoUtil.digitsOnly(clip);
                }

                // On success, the input shows the value and pastedCode keeps it. pastedToken is
                // parsed from the clip only when no invite link matched; otherwise it is cleared
                // to null.
                if (look != null) {
                    input.setText(look);
                    activity.pastedCode = look;
                    activity.pastedToken = link == null ? CryptoUtil.parseJoinTarget(clip) : null;
                    return;
                }

                // The input is left unchanged when nothing usable was found.
                activity.toast(activity.getString(R.string.err_need_code2));
                return;
            }
            default: {
                int[] keyHolder = (int[])this.payload;
                // The array element is read at click time, so a value written into the array after
                // this listener was built is still seen. A key code of 0 makes the click do
                // nothing.
                int keyCode = keyHolder[0];
                boolean needsA11y = true;
                if (keyCode != 0) {
                    // Saves the key and, if a TalkService instance exists, asks it to update its
                    // media session.
                    activity.network.settings.setCounter(keyCode, "ptt_key");
                    TalkService service = TalkService.instance;
                    if (service != null) {
                        service.updateMediaSession();
                    }

                    // needsA11y stays true only when this key needs accessibility and the key
                    // service is not enabled yet.
                    if (!CryptoUtil.needsAccessibility(keyHolder[0]) || TalkKeyService.isServiceEnabled(activity)) {
                        needsA11y = false;
                    }

                    Dialog dialog;
                    if ((dialog = activity.keyLearnDialog) != null) {
                        dialog.dismiss();
                    }

                    // The learning dialog is dismissed, the microphone permission is requested,
                    // and then the flow either asks for accessibility or opens settings.
                    activity.requestMicPermission();
                    if (needsA11y) {
                        activity.requestA11y();
                    } else {
                        activity.showSettings();
                    }
                }
                break;
            }
            case 0: {
                // approval sheet for a join request
                PendingMember record = (PendingMember)this.payload;
                String groupId = record.groupId;
                String peerId = record.box;
                // Stored on the activity before the sheet is built, so its other methods can tell
                // which request the sheet belongs to.
                activity.approvalGroup = groupId;
                activity.approvalPeer = peerId;
                LinearLayout column = activity.newColumn();
                column.setPadding(activity.dp(20.0F), activity.dp(8.0F), activity.dp(20.0F), activity.dp(4.0F));
                column.setGravity(Gravity.CENTER_HORIZONTAL);
                PendingMember request = activity.findRequest(groupId, peerId);
                String peerName;
                // With no matching request the name is empty. An empty stored name falls back to
                // the peer type label.
                if (request == null) {
                    peerName = "";
                } else {
                    peerName = request.name;
                    if (peerName.length() <= 0) {
                        peerName = activity.peerTypeLabel(request.peerType);
                    }
                }

                // The group name is looked up by groupId and is "" when absent.
                TextView label = activity.textLabel(activity.getString(R.string.ap_t,
                        activity.groupSnapshot.groupNames.containsKey(groupId) ? activity.groupSnapshot.groupNames.get(groupId) : ""),
                        13.0F, false, TalkActivity.colorTextMuted);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                column.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The title is the type icon, a space, the name, then " · " and the type label.
                // Without a request only peerName, which is empty, remains.
                String title = new StringBuilder(request == null ? "" : CryptoUtil.typeIcon(request.peerType).concat(" "))
                        .append(peerName)
                        .append(request == null ? "" : " \u00b7 " + activity.peerTypeLabel(request.peerType))
                        .toString();
                label = activity.textLabel(title, 20.0F, true, TalkActivity.colorText);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                column.addView(label, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
                label = activity.textLabel(activity.getString(R.string.ap_d, peerName), 13.0F, false, TalkActivity.colorTextMuted);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                // approvalStatus and approvalCode are kept in activity fields so the activity can
                // reach them after this method returns. The code label starts empty.
                activity.approvalStatus = label;
                column.addView(label, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
                label = activity.textLabel("", 46.0F, true, TalkActivity.colorText);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                activity.approvalCode = label;
                // The code reads left to right in any locale.
                label.setTextDirection(View.TEXT_DIRECTION_LTR);
                activity.approvalCode.setLetterSpacing(0.2F);
                column.addView(activity.approvalCode, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 12));
                ViewGroup row = activity.newRow();
                Button approve = activity.actionButton(activity.getString(R.string.ap_yes), true);
                activity.approveBtn = approve;
                approve.setBackground(TalkActivity.roundedRect(activity.dp(14.0F), TalkActivity.colorHighlight, 0xFF178A4C));
                activity.approveBtn.setTextColor(Color.WHITE);
                View reject = activity.actionButton(activity.getString(R.string.ap_no), false);
                // Width 0 with weight 1 gives both buttons equal halves of the row.
                row.addView(activity.approveBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                LinearLayout.LayoutParams rejectParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                rejectParams.setMarginStart(activity.dp(8.0F));
                row.addView(reject, rejectParams);
                column.addView(row, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 14));
                label = activity.textLabel(activity.getString(R.string.ap_foot), 12.0F, false, TalkActivity.colorTextMuted);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                column.addView(label, activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                // The sheet is shown first and its dialog stored, then the listeners are attached.
                // refreshApprovalDialog runs last, once all the approval fields are set.
                activity.approvalDialog = activity.showBottomSheet(column);
                activity.approvalDialog.setOnDismissListener(new TalkDismissListener(activity));
                activity.approveBtn.setOnClickListener(new ScreenClickListener(activity, (byte)3));
                reject.setOnClickListener(new ScreenClickListener(activity, (byte)4));
                activity.refreshApprovalDialog();
            }
        }

    }
}
