/*
 * Action that posts a GroupSyncTask to the given GroupSyncManager; types 0, 1 and 2 all post task
 * kind 0 (clear the group flow), and any other type posts kind 1 (cancel the user's join).
 */
package unnamed;

public final class ResetFlowAction implements Action {
   public final byte type;

   public ResetFlowAction(byte type) {
      this.type = type;
   }

   @Override
   public void apply(GroupSyncManager manager) {
      switch (this.type) {
         case 0:
            manager.post(new GroupSyncTask(manager, (byte)0));
            return;
         case 1:
            manager.post(new GroupSyncTask(manager, (byte)0));
            return;
         case 2:
            manager.post(new GroupSyncTask(manager, (byte)0));
            return;
         default:
            manager.post(new GroupSyncTask(manager, (byte)1));
      }
   }
}
