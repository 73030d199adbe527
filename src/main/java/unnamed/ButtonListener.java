/*
 * Click handler reading only args[0]: type 0 saves it as the "look" setting and recreates the
 * activity, and any other type opens that conversation.
 */
package unnamed;

import android.view.View;

import app.britetro.talk.TalkActivity;

public final class ButtonListener implements View.OnClickListener {
   public final byte type;
   public final TalkActivity activity;
   public final String[] args;

   public ButtonListener(TalkActivity activity, String[] values, byte type) {
      this.type = type;
      this.activity = activity;
      this.args = values;
   }

   @Override
   public final void onClick(View v) {
      switch (this.type) {
         case 0:
            this.activity.network.settings.setSetting("look", this.args[0]);
            // Set before recreate so the new activity instance reopens settings.
            TalkActivity.openSettingsOnStart = true;
            this.activity.recreate();
            break;
         default:
            this.activity.openConversation(this.args[0]);
      }
   }
}
