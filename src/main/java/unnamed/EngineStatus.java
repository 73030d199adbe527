/*
 * Holds a group's id, role and active flag, which are fixed at construction, plus its mutable
 * name, key, host, lastSeen and member list.
 */
package unnamed;

import java.util.ArrayList;

public final class EngineStatus {
   public final int id;
   public final int role;
   public String name;
   public final boolean active;
   public final ArrayList members = new ArrayList();
   public String key;
   public String host;
   public long lastSeen;

   public EngineStatus(int id, int role, boolean active) {
      this.id = id;
      this.role = role;
      this.active = active;
   }

   /**
    * Returns the first member with an equal id using a linear scan; a null id or no match returns
    * null.
    */
   public final Contact findMember(String id) {
      if (id != null) {
         ArrayList members = this.members;
         int size = members.size();
         for (int i = 0; i < size; i++) {
            Contact m = (Contact)members.get(i);
            if (id.equals(m.id)) {
               return m;
            }
         }
      }

      return null;
   }
}
