/*
 * Action that posts an GroupSyncTask to the given GroupSyncManager; types 0, 1 and 2 all post sink
 * type 0, and any other type posts sink type 1.
 */
package unnamed;

public final class PacketAction implements Action {
   public final byte type;

   public PacketAction(byte type) {
      this.type = type;
   }

   @Override
   public void apply(GroupSyncManager eng) {
      switch (this.type) {
         case 0:
            eng.post(new GroupSyncTask(eng, (byte)0));
            return;
         case 1:
            eng.post(new GroupSyncTask(eng, (byte)0));
            return;
         case 2:
            eng.post(new GroupSyncTask(eng, (byte)0));
            return;
         default:
            eng.post(new GroupSyncTask(eng, (byte)1));
      }
   }
}
