/*
 * Callback contract for pairing relay events, covering peer readiness, the commitment with its
 * SAS, confirmation, completion, progress updates and failures.
 */
package unnamed;

/** Pairing relay callbacks. */
public interface PairingCallbacks {
        void onAborted(String reason);

        void onReconnectError(String reason);

        void onComplete(PairedDevice device);

        void onPeerReady(String peerId, String name);

        void onUpdate(PairingUpdate update);

        void onCommitment(String peerId, String peerPublicKeyB64, String sas);

        void onConfirmed(String pairId);
    }
