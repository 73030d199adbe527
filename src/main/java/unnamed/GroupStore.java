/*
 * Writes GroupSyncManager's stored groups (pref "groups") and pending joins (pref "gpend") into the
 * "talk" preferences of the PairStore it wraps; reading them back is PairStore's getGroups and
 * getPendingGroups.
 */
package unnamed;

import android.content.SharedPreferences;

import java.util.ArrayList;

public final class GroupStore {
    public final PairStore prefs;

    public GroupStore(PairStore prefs) {
        this.prefs = prefs;
    }

    /** Replaces the stored group with the same id, or adds it at the end. */
    public void saveGroup(GroupRecord record) {
        synchronized (prefs) {
            ArrayList<GroupRecord> records = prefs.getGroups();
            int i = records.size() - 1;
            while (i >= 0 && !records.get(i).id.equals(record.id)) i--;
            if (i >= 0) records.set(i, record); else records.add(record);
            ((SharedPreferences) prefs.holder).edit().putString("groups", Base64Util.encodeGroups(records)).commit();
        }
    }

    public void savePendingInvites(ArrayList<PendingInvite> invites) {
        synchronized (prefs) {
            ((SharedPreferences) prefs.holder).edit().putString("gpend", Base64Util.encodePendingGroups(invites)).commit();
        }
    }
}
