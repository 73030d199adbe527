/*
 * The screen state of the current group flow, which GroupSyncManager hands the UI in each snapshot:
 * kind 0 idle, 1 a code or join is being requested, 2 an invite code is shown, 3 a join waits for
 * the owner's approval, 4 the join finished, 5 an error. code is the 8-digit invite code or the
 * 4-digit join code, sas the digits both sides compare, and detail the owner's name.
 */
package unnamed;

public final class GroupState {
    public int kind;
    public String groupId;
    public String name;
    public String code;
    public String sas;
    public String error;
    public String detail;
}
