/*
 * Click handler whose action byte picks the behaviour. Action 0 opens peerId's conversation. Any
 * other value posts a type-2 ResetFlowAction through the activity's service, clears lastInviteId, and
 * either opens the group conversation or goes home.
 */
package unnamed;

import android.view.View;

import app.britetro.talk.TalkActivity;

public final class ContactClickListener implements View.OnClickListener {
   public final byte action;
   public final TalkActivity activity;
   public final String peerId;

   public ContactClickListener(TalkActivity activity, String peerId, byte action) {
      this.action = action;
      this.activity = activity;
      this.peerId = peerId;
   }

   @Override
   public final void onClick(View v) {
      switch (this.action) {
         case 0:
            this.activity.openConversation(this.peerId);
            break;
         default:
            this.activity.withService(new ResetFlowAction((byte)2));
            this.activity.lastInviteId = null;
            TalkManager eng = TalkActivity.activeSession();
            // The "g:" prefix forms the group id; with no active session, or an unknown group, the
            // home screen is shown.
            if (eng != null && eng.hasPeer("g:" + this.peerId)) {
               this.activity.openConversation("g:" + this.peerId);
               break;
            }

            this.activity.showHome();
      }
   }
}
