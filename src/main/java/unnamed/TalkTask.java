/*
 * Runnable whose type picks the job. Its constructors pack arguments into arg1–arg3, and run casts
 * them back. Types 0 and 3 read stored audio for a Snapshot's timestamp from the PairStore and
 * hand it to the TalkManager as pending audio for a peer. Type 1 shows the SAS check, and type 2
 * is a self-reposting blink loop. Each type needs its own argument layout: type 0 expects a
 * Snapshot, a TalkManager and a String peer id; type 2 expects an int[], an ApproveAction and a
 * RingDrawable.
 */
package unnamed;

import android.app.Activity;

import app.britetro.talk.TalkActivity;
import app.britetro.talk.TalkIncomingActivity;

public final class TalkTask implements Runnable {
   public final byte type;
   public final Activity context;
   public final Object arg1;
   public final Object arg3;
   public final Object arg2;

   public TalkTask(TalkActivity context, Object arg1, Object arg2, Object arg3, byte type) {
      this.type = type;
      this.context = context;
      this.arg1 = arg1;
      this.arg2 = arg2;
      this.arg3 = arg3;
   }

   /**
    * Fixed type 3 runs the default branch, which takes the PairStore from the settings in arg3 and
    * the peer id from the incoming activity.
    */
   public TalkTask(TalkIncomingActivity context, TalkNetwork settings, Snapshot recv, TalkManager engine) {
      this.type = 3;
      this.context = context;
      this.arg3 = settings;
      this.arg1 = recv;
      this.arg2 = engine;
   }

   /**
    * sas goes in arg3 and peerName in arg2, and showSasCheck receives them in that order.
    */
   public TalkTask(TalkActivity context, JoinSession flow, String sas, String peerName) {
      this.type = 1;
      this.context = context;
      this.arg1 = flow;
      this.arg3 = sas;
      this.arg2 = peerName;
   }

   @Override
   public final void run() {
      switch (this.type) {
         case 0: {
            PairStore store = ((TalkActivity)this.context).network.settings;
            long ts = ((Snapshot)this.arg1).msgId;
            byte[] pcm = store.readAudio(ts);
            if (pcm != null) {
               ((TalkManager)this.arg2).replay((String)this.arg3, ts, pcm);
            }

            return;
         }
         case 1: {
            JoinSession flow = (JoinSession)this.arg1;
            TalkActivity a = (TalkActivity)this.context;
            // The identity check drops the task if the activity's joinFlow has since been
            // replaced or cleared.
            if (flow == a.joinFlow) {
               a.showSasCheck((String)this.arg3, (String)this.arg2, new DelayedPostTask(this, (byte)0), new DelayedPostTask(this, (byte)1));
            }

            return;
         }
         case 2: {
            // Blinks the ring every 650 ms while the key-learn dialog is open
            TalkActivity a = (TalkActivity)this.context;
            // The loop stops once the dialog is gone or arg1[0] becomes nonzero; each tick flips
            // accept and swaps the ring between states 0 and 3.
            if (a.keyLearnDialog != null && ((int[])this.arg1)[0] == 0) {
               ApproveAction tick = (ApproveAction)this.arg2;
               boolean was = tick.action;
               tick.action = !was;
               ((RingDrawable)this.arg3).setState(!was ? 0 : 3, false);
               a.handler.postDelayed(this, 650L);
            }

            return;
         }
         default: {
            PairStore store = ((TalkNetwork)this.arg3).settings;
            long ts = ((Snapshot)this.arg1).msgId;
            byte[] pcm = store.readAudio(ts);
            if (pcm != null) {
               ((TalkManager)this.arg2).replay(((TalkIncomingActivity)this.context).callId, ts, pcm);
            }

            return;
         }
      }
   }
}
