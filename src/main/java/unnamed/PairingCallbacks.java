/*
 * Listener contract for TalkService.listeners: the screens register through TalkService.addListener
 * and hear the engine status, the group snapshot, notices, removed pairs and groups, and history
 * changes. DispatchTask, ListenerNotifier, ScheduledTask and addListener call these methods.
 */
package unnamed;

/** Receives the service's status and change events. */
public interface PairingCallbacks {
        void onGroupChanged(EngineStatus status);

        void onStatusChanged(GroupSnapshot store);

        void onLabel(String noticeKey);

        void onPeerEvent(String peerId, String name);

        void onEvent(String groupId, String name, String reason);

        void onAdded(String id);

        void onUpdated(String id);

        void onRemoved(String id);
    }
