/*
 * Thrown when a private key's keystore entry is gone, so the key can never be loaded again.
 */
package unnamed;

import java.security.GeneralSecurityException;

public final class KeyLostException extends GeneralSecurityException {
    public KeyLostException(String message) {
        super(message);
    }
}
