/*
 * A pairing identity in one of three forms. From a key pair, id is the Base64 public key and name
 * is derived from its SHA-256 hash. The car form stores the string "car" in key. The plain form
 * takes id, name and key strings directly. key is Serializable so it can hold either a PrivateKey
 * or a String.
 */
package unnamed;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.PrivateKey;

/** Pairing identity: an id, a name and an attached key or kind value. */
public final class PairingIdentity {
        public final String id;
        public final String name;
        public Serializable key;
        public PairingIdentity(PrivateKey key, byte[] publicKey) {
            this.key = key;
            this.id = Base64Util.encode(publicKey);
            // Name: "ph_" plus the first 22 characters of the URL-safe,
            // unpadded Base64 SHA-256 of the public key.
            StringBuilder builder = new StringBuilder("ph_");
            byte[] digest;
            // SHA-256 is required on every Java platform, so the catch only wraps an unexpected
            // failure as unchecked.
            try { digest = MessageDigest.getInstance("SHA-256").digest(publicKey); }
            catch (Exception e) { throw new IllegalStateException(e); }
            String suffix = Base64Util.encode(digest);
            suffix = suffix.replace('+', '-').replace('/', '_');
            int end = suffix.length();
            while (end > 0 && suffix.charAt(end - 1) == '=') end--;
            // A 32-byte digest in standard Base64 is 43 characters plus one '=' pad, so the
            // 22-character cut always fits.
            this.name = builder.append(suffix.substring(0, end).substring(0, 22)).toString();
        }
        public PairingIdentity(String id, String peerName, String name, String ownPub, boolean repair) {
            // Only id and name are kept; key is set to the fixed marker "car".
            this.key = "car";
            this.id = id;
            this.name = name;
        }
        public PairingIdentity(String id, String name, String key) {
            this.id = id;
            this.name = name;
            this.key = key;
        }
    }
