/*
 * Tracks one side of a commit-and-reveal pairing exchange that ends in a short authentication
 * string. Peer values arrive through receive, and local progress through applyStep. Both validate
 * their input and then call currentStatus, which derives the next status from the collected fields
 * and computes sas once everything is present. Any mismatch sets failure, after which every call
 * returns 5.
 */
package unnamed;

import java.util.Locale;

public final class PairingState {
    public final boolean initiator;
    public final String first;
    public final String second;
    public final String ownNonce;
    public String peerCommit;
    public String peerNonce;
    public String sas;
    public String failure;
    public boolean revealSent;
    public boolean commitSent;
    public boolean nonceSent;

    /**
     * The role fixes the order of the two identity values: own first for the initiator, the
     * peer's first for the responder.
     */
    public PairingState(boolean initiator, String own, String peer, String nonce) {
        this.initiator = initiator;
        this.first = initiator ? own : peer;
        this.second = initiator ? peer : own;
        this.ownNonce = nonce;
    }

    /**
     * Trims and lowercases in the root locale, so " AB " becomes "ab". Empty text and the literal
     * "null" count as absent.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.length() == 0 || t.equals("null")) {
            return null;
        }
        return t;
    }

    public final int currentStatus() {
        if (this.failure != null) {
            return 5;
        }
        // The initiator needs, in order, its commit sent, the peer's nonce and its reveal sent.
        // Until each arrives it returns 1, 0 or 3 respectively.
        if (this.initiator) {
            if (!this.commitSent) {
                return 1;
            }
            if (this.peerNonce == null) {
                return 0;
            }
            if (!this.revealSent) {
                return 3;
            }
            this.sas = CryptoUtil.computeSasCode(this.first, this.second, this.ownNonce, this.peerNonce);
        } else {
            if (this.peerCommit == null) {
                return 0;
            }
            if (!this.nonceSent) {
                return 2;
            }
            if (this.peerNonce == null) {
                return 0;
            }
            // The responder recomputes the commitment from the revealed value and fails the
            // pairing if it differs from the commitment received earlier.
            String commit = CryptoUtil.commitHash(this.first, this.second, this.peerNonce);
            if (commit == null || !commit.equals(this.peerCommit)) {
                this.failure = "sas_mismatch";
                this.sas = null;
                return 5;
            }
            // The responder passes peerNonce and ownNonce in the opposite order from the
            // initiator.
            this.sas = CryptoUtil.computeSasCode(this.first, this.second, this.peerNonce, this.ownNonce);
        }
        if (this.sas == null) {
            this.failure = "sas_mismatch";
            this.sas = null;
            return 5;
        }
        return 4;
    }

    /**
     * Steps other than 1, 2 and 3 change nothing but still return the current status.
     */
    public final int applyStep(int step) {
        if (step == 1) {
            this.commitSent = true;
        } else if (step == 2) {
            this.nonceSent = true;
        } else {
            if (step == 3) {
                this.revealSent = true;
            }
        }
        return this.currentStatus();
    }

    public final int receive(String commit, String nonce, String reveal) {
        if (this.failure != null) {
            return 5;
        }
        if (this.initiator) {
            // The initiator reads the peer's value only from the second argument and ignores the
            // first.
            commit = PairingState.normalize(nonce);
            if (commit != null) {
                if (!CryptoUtil.isSha256Hex(commit)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                // A value may be repeated but not changed, and it may not equal ownNonce.
                if (this.peerNonce != null && !this.peerNonce.equals(commit) || commit.equals(this.ownNonce)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                this.peerNonce = commit;
                this.commitSent = true;
            }
        } else {
            commit = PairingState.normalize(commit);
            // The responder takes the commitment from the first argument and the revealed value
            // from the third.
            nonce = PairingState.normalize(reveal);
            if (commit != null) {
                if (!CryptoUtil.isSha256Hex(commit)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                if (this.peerCommit != null && !this.peerCommit.equals(commit)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                this.peerCommit = commit;
            }
            if (nonce != null) {
                // A revealed value is rejected unless a commitment has already arrived, which
                // enforces commit before reveal.
                if (this.peerCommit == null || !CryptoUtil.isSha256Hex(nonce)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                if (this.peerNonce != null && !this.peerNonce.equals(nonce) || nonce.equals(this.ownNonce)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                this.peerNonce = nonce;
                this.nonceSent = true;
            }
        }
        return this.currentStatus();
    }
}
