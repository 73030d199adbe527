/*
 * One row of a group's members sheet: the member's id (box), name, role, whether it is online and
 * whether it is this device.
 */
package unnamed;

public final class Member {
    public final String id;
    public final String name;
    public final String role;
    public final boolean online;
    public final boolean isMe;

    public Member(String id, String name, String role, boolean online, boolean isMe) {
        this.id = id;
        this.name = name;
        this.role = role;
        this.online = online;
        this.isMe = isMe;
    }
}
