/*
 * One member of a group as the server lists it: box id, name, role, public key and presence.
 */
package unnamed;

public final class GroupMember {
    public final String id;
    public String name;
    public String role;
    public String pub;
    public boolean online;

    public GroupMember(String id, String name, String role, String pub, boolean online) {
        this.id = id;
        this.name = name == null ? "" : name;
        this.role = role;
        this.pub = pub;
        this.online = online;
    }
}
