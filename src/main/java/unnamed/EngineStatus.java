/*
 * The engine's status as TalkManager.buildStatus builds it: the engine state (0 idle, 1 sending,
 * 2 receiving, 3 busy), the talk time in seconds and the press tracker's released flag, which are
 * fixed at construction, plus the target of our talk, the incoming stream's peer and speaker, a
 * stored message's send time, and one Contact per peer.
 */
package unnamed;

import java.util.ArrayList;

public final class EngineStatus {
   public final int state;
   public final int talkSeconds;
   public String target;
   public final boolean floorReleased;
   public final ArrayList contacts = new ArrayList();
   public String speakerName;
   public String incomingPeer;
   public long sentAt;

   public EngineStatus(int state, int talkSeconds, boolean floorReleased) {
      this.state = state;
      this.talkSeconds = talkSeconds;
      this.floorReleased = floorReleased;
   }

   /**
    * Returns the first contact with an equal id using a linear scan; a null id or no match returns
    * null.
    */
   public final Contact findContact(String id) {
      if (id != null) {
         ArrayList contacts = this.contacts;
         int size = contacts.size();
         for (int i = 0; i < size; i++) {
            Contact m = (Contact)contacts.get(i);
            if (id.equals(m.id)) {
               return m;
            }
         }
      }

      return null;
   }
}
