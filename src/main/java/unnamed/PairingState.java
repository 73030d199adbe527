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
    public final String localKey;
    public String peerCommit;
    public String peerNonce;
    public String sas;
    public String failure;
    public boolean confirmed;
    public boolean gotFirstStep;
    public boolean gotSecondStep;

    /**
     * The role fixes the order of the two identity values. The localKey field is set from the
     * peerKey argument.
     */
    public PairingState(boolean initiator, String first, String localKey, String peerKey) {
        this.initiator = initiator;
        this.first = initiator ? first : localKey;
        this.second = initiator ? localKey : first;
        this.localKey = peerKey;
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
        // The initiator needs, in order, the first step, the peer's revealed value and
        // confirmation. Until each arrives it returns 1, 0 or 3 respectively.
        if (this.initiator) {
            if (!this.gotFirstStep) {
                return 1;
            }
            if (this.peerNonce == null) {
                return 0;
            }
            if (!this.confirmed) {
                return 3;
            }
            this.sas = CryptoUtil.computeSasCode(this.first, this.second, this.localKey, this.peerNonce);
        } else {
            if (this.peerCommit == null) {
                return 0;
            }
            if (!this.gotSecondStep) {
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
            // The responder passes peerNonce and localKey in the opposite order from the
            // initiator.
            this.sas = CryptoUtil.computeSasCode(this.first, this.second, this.peerNonce, this.localKey);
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
            this.gotFirstStep = true;
        } else if (step == 2) {
            this.gotSecondStep = true;
        } else {
            if (step == 3) {
                this.confirmed = true;
            }
        }
        return this.currentStatus();
    }

    public final int receive(String commit, String nonce, String nonce2) {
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
                // A value may be repeated but not changed, and it may not equal localKey.
                if (this.peerNonce != null && !this.peerNonce.equals(commit) || commit.equals(this.localKey)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                this.peerNonce = commit;
                this.gotFirstStep = true;
            }
        } else {
            commit = PairingState.normalize(commit);
            // The responder takes the commitment from the first argument and the revealed value
            // from the third.
            nonce = PairingState.normalize(nonce2);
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
                if (this.peerNonce != null && !this.peerNonce.equals(nonce) || nonce.equals(this.localKey)) {
                    this.failure = "sas_mismatch";
                    this.sas = null;
                    return 5;
                }
                this.peerNonce = nonce;
                this.gotSecondStep = true;
            }
        }
        return this.currentStatus();
    }
}
