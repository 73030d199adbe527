/*
 * A piece of work on the group manager, handed to ServiceWaiter by TalkActivity.withService and run
 * on the main thread once the service and its GroupSyncManager exist.
 */
package unnamed;

public interface Action {
    void apply(GroupSyncManager m);
}
