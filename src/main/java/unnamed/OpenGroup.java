/*
 * Links a stored GroupRecord with its open GroupSession crypto and a rotationScheduled flag, which
 * is set while a key rotation for the group (ScheduledTask kind 7) is scheduled.
 */
package unnamed;

public final class OpenGroup {
    public final GroupRecord record;
    public GroupSession crypto;
    public boolean rotationScheduled;

    public OpenGroup(GroupRecord record) {
        this.record = record;
    }

}
