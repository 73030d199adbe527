/*
 * The encrypted wire frame: a 16-byte header in the clear ('R','V', version 1, kind, message id,
 * seq, flags, chunks), then AES-256-GCM of the payload with a 128-bit tag. The nonce is the message
 * id, seq and kind, unique per key; the header is the authenticated data with its flags byte left
 * out (as 0), because the server sets the stored flag (2) when it replays a frame.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Protocol {

    public static byte[] header(int kind, long msgId, int seq, int flags, int chunks) {
        return ByteBuffer.allocate(16).put((byte) 'R').put((byte) 'V').put((byte) 1).put((byte) kind)
                .putLong(msgId).putShort((short) seq).put((byte) flags).put((byte) chunks).array();
    }

    public static Cipher cipher(int mode, byte[] key, byte[] header) throws Exception {
        byte[] nonce = Arrays.copyOfRange(header, 4, 16);
        nonce[10] = header[3];
        nonce[11] = 0;
        byte[] aad = header.clone();
        aad[14] = 0;
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD(aad);
        return c;
    }

    public static byte[] encryptFrame(byte[] key, int kind, long msgId, int seq, int flags, int chunks, byte[] plain) throws Exception {
        byte[] head = header(kind, msgId, seq, flags, chunks);
        byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, head).doFinal(plain);
        return ByteBuffer.allocate(16 + ct.length).put(head).put(ct).array();
    }

    /** The payload of frame (whose parsed header is h), or null when it fails to decrypt. */
    public static byte[] decryptFrame(byte[] key, byte[] frame, FrameHeader h) {
        try {
            byte[] head = Arrays.copyOf(frame, 16);
            return cipher(Cipher.DECRYPT_MODE, key, head).doFinal(frame, 16, frame.length - 16);
        } catch (Exception e) {
            return null;
        }
    }
}
