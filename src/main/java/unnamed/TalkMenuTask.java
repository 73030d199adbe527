/*
 * Runnable that carries out one menu action for peerId on the activity, chosen by the action byte.
 * Case 0 builds the group members bottom sheet. Cases 1–3 open an invite or a delete/unpair
 * confirmation. Case 4 sends a name request, and cases 5 and default open a conversation or go
 * home. Case 6 starts a pairing session and posts its follow-up to activity.handler. Cases 7 to 9
 * are chat-menu and prompt follow-ups: confirm leaving, settings, the invite. Group lookups
 * prefix peerId with "g:", while unpair, naming and opening use it unchanged.
 */
package unnamed;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.britetro.talk.R;
import app.britetro.talk.TalkActivity;

import java.security.SecureRandom;
import java.util.ArrayList;

public final class TalkMenuTask implements Runnable {
   public final byte action;
   public final TalkActivity activity;
   public final String peerId;

   public TalkMenuTask(TalkActivity activity, String peerId, byte action) {
      this.action = action;
      this.activity = activity;
      this.peerId = peerId;
   }

   @Override
   public final void run() {
      switch (this.action) {
         case 0: {
            // Group members sheet
            String id = this.peerId;
            Contact group = this.activity.findPeer("g:".concat(id));
            if (group != null) {
               // Owner status is membership of the raw id in groupSnapshot.ownedGroups; it enables row
               // clicks and shows the invite button.
               boolean isOwner = this.activity.groupSnapshot.ownedGroups.contains(id);
               TalkManager engine = TalkActivity.activeSession();
               LinearLayout list = this.activity.newColumn();
               list.setPadding(this.activity.dp(18.0F), this.activity.dp(6.0F), this.activity.dp(18.0F), 0);
               // This one-slot array lets listeners created now reach the sheet, which is stored
               // in it only at the end.
               Dialog[] dialogs = new Dialog[1];
               ArrayList members = group.members;
               int size = members.size();

               for (int i = 0; i < size; i++) {
                  Member p = (Member)members.get(i);
                  LinearLayout row = this.activity.newRow();
                  String memberId = p.id;
                  // Without an active session the type comes from TalkUtils.deviceType; otherwise
                  // the session looks it up by group id and member id.
                  String type = engine == null ? TalkUtils.deviceType(memberId, null) : engine.memberType(id, memberId);
                  row.addView(this.activity.textLabel(CryptoUtil.typeIcon(type), 18.0F, false, TalkActivity.colorText));
                  LinearLayout col = this.activity.newColumn();
                  String name;
                  // An empty name falls back to the name_none string, and the viewer's own entry
                  // is wrapped as "me (name)".
                  if (p.name.length() > 0) {
                     name = p.name;
                  } else {
                     name = this.activity.getString(R.string.name_none);
                  }

                  if (p.isMe) {
                     name = this.activity.getString(R.string.m_me) + " (" + name + ")";
                  }

                  TextView nameLabel = this.activity.textLabel(name, 14.0F, true, TalkActivity.colorText);
                  nameLabel.setSingleLine(true);
                  nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                  col.addView(nameLabel);
                  // The status joins the role, the type label (omitted for "car") and
                  // online/waiting with " · "; for the viewer's own car entry as owner, only
                  // "owner · " remains, and the trim below cuts it to the role label.
                  String role = "owner".equals(p.role) ? this.activity.getString(R.string.m_owner) + " \u00b7 " : "";
                  String status = new StringBuilder(role)
                        .append(!"car".equals(type) ? this.activity.peerTypeLabel(type) + " \u00b7 " : "")
                        .append(p.isMe ? "" : this.activity.getString(p.online ? R.string.st_online : R.string.m_wait))
                        .toString();
                  if (status.endsWith(" \u00b7 ")) {
                     status = status.substring(0, status.length() - 3);
                  }

                  TextView statusLabel = this.activity.textLabel(status, 12.0F, false, TalkActivity.colorTextMuted);
                  statusLabel.setSingleLine(true);
                  statusLabel.setEllipsize(TextUtils.TruncateAt.END);
                  col.addView(statusLabel);
                  // Zero width with weight 1 makes the text column fill the space between the type
                  // label and the dot.
                  ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                  params.setMarginStart(this.activity.dp(10.0F));
                  row.addView(col, params);
                  int dot;
                  if (p.online) {
                     dot = TalkActivity.colorHighlight;
                  } else {
                     dot = TalkActivity.colorNeutral;
                  }

                  // Offline dots use Theme.mutedText instead of colorNeutral, and the third
                  // argument is true only for online members.
                  row.addView(this.activity.statusDotView(dot == TalkActivity.colorNeutral ? Theme.mutedText : dot, 15, dot != TalkActivity.colorNeutral));
                  row.setPadding(0, this.activity.dp(8.0F), 0, this.activity.dp(8.0F));
                  row.setBackground(null);
                  // Only owners can tap other members' rows; the viewer's own row stays inert.
                  if (isOwner && !p.isMe) {
                     row.setOnClickListener(new PromptClickListener(this.activity, dialogs, id, p, (byte)0));
                  }

                  list.addView(row);
               }

               LinearLayout root = this.activity.newColumn();
               TextView title = this.activity.textLabel(this.activity.getString(R.string.members_t), 17.0F, true, TalkActivity.colorText);
               title.setSingleLine(true);
               title.setEllipsize(TextUtils.TruncateAt.END);
               root.addView(title);
               root.addView(list, this.activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 4));
               View invite = this.activity.actionButton(this.activity.getString(R.string.m_invite), true);
               Button leave = this.activity.actionButton(this.activity.getString(R.string.menu_leave), false);
               leave.setTextColor(TalkActivity.colorWarn);
               invite.setOnClickListener(new TargetClickListener(this.activity, dialogs, id, (byte)2));
               leave.setOnClickListener(new DismissAndRunListener(this.activity, dialogs, id, isOwner));
               // Invite and leave share a row only for owners, and only when both labels fit the
               // screen width minus 36 dp at the current font scale; otherwise they are stacked,
               // with invite only for owners.
               if (isOwner && Base64Util.fitsInRow(this.activity.getString(R.string.m_invite), this.activity.getString(R.string.menu_leave), this.activity.fontScale(), this.activity.screenWidthDp() - 36)) {
                  LinearLayout buttons = this.activity.newRow();
                  buttons.addView(invite, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                  ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F);
                  params.setMarginStart(this.activity.dp(8.0F));
                  buttons.addView(leave, params);
                  root.addView(buttons, this.activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
               } else {
                  if (isOwner) {
                     root.addView(invite, this.activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 10));
                  }

                  root.addView(leave, this.activity.marginParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
               }

               // dialogs[0] stays null until this point, after all listeners are attached.
               dialogs[0] = this.activity.showBottomSheet(root);
            }

            return;
         }
         case 1:
            this.activity.openGroupInvite(this.peerId);
            return;
         case 2: {
            Contact p = this.activity.findPeer("g:".concat(this.peerId));
            // Delete confirms with DiagDialogListener type 2 and unpair with type 0; cancel has no
            // listener, so it only dismisses.
            this.activity.alertBuilder().setTitle(this.activity.getString(R.string.delete_t, this.activity.peerName(p))).setMessage(R.string.delete_d).setPositiveButton(R.string.delete_yes, new DiagDialogListener(this.activity, this.peerId, (byte)2)).setNegativeButton(R.string.cancel, null).show();
            return;
         }
         case 3: {
            Contact p = this.activity.findPeer(this.peerId);
            this.activity.alertBuilder().setTitle(this.activity.getString(R.string.unpair_t, this.activity.peerName(p))).setMessage(R.string.unpair_d).setPositiveButton(R.string.unpair_yes, new DiagDialogListener(this.activity, this.peerId, (byte)0)).setNegativeButton(R.string.cancel, null).show();
            return;
         }
         case 4:
            try {
               // Here peerId carries the new name, sent under the "name" key; any failure is
               // swallowed.
               this.activity.network.initSigningKey().sendRequest("/api/talk/name", CryptoUtil.mapOf("name", this.peerId), true);
            } catch (Throwable ignored) {
            }
            return;
         case 5:
            // Same as the default branch: it opens the conversation only if the active session
            // knows the peer.
            if (TalkActivity.activeSession() != null && TalkActivity.activeSession().hasPeer(this.peerId)) {
               this.activity.openConversation(this.peerId);
            } else {
               this.activity.showHome();
            }
            return;
         case 6: {
            TalkApiClient api;
            PairingIdentity ident;
            try {
               api = this.activity.network.initSigningKey();
               ident = CryptoUtil.newIdentity();
            } catch (Exception e) {
               // If the API client or identity can't be obtained, it posts ActionRunnable type 4
               // and stops.
               this.activity.handler.post(new ActionRunnable(this, (byte)4));
               return;
            }

            String pid = ident.id;
            String nonce = CryptoUtil.randomHex(new SecureRandom());
            InviteSession flow = new InviteSession(api, this.activity.network.queue, this.activity, this.peerId, pid, nonce);
            // The flow is marked active when the "registered" UI flag is not set.
            flow.registerFirst = !this.activity.network.settings.getUiFlag("registered");
            // The flow and identity are handed to activity.handler through ScheduledTask type 3.
            this.activity.handler.post(new ScheduledTask(this, flow, ident, (byte)3));
            return;
         }
         case 7:
            // Chat menu "Leave": the owner flag is whether this device owns the group.
            this.activity.confirmLeave(this.peerId, this.activity.groupSnapshot.ownedGroups.contains(this.peerId));
            return;
         case 8:
            this.activity.showSettings();
            return;
         case 9:
            // The own name was just saved by the name prompt; the invite starts now.
            this.activity.openInvite();
            return;
         default:
            if (TalkActivity.activeSession() != null && TalkActivity.activeSession().hasPeer(this.peerId)) {
               this.activity.openConversation(this.peerId);
            } else {
               this.activity.showHome();
            }
      }
   }
}
