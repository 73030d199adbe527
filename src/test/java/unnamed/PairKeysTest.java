/* Pair and group keys: the frame keys each phone derives for a pair (as TalkService does) open the
 * other phone's frames, also after the server sets the stored flag, and a changed frame is refused;
 * a group key wrapped by the owner opens only for that member. */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class PairKeysTest {
    static final String PAIR = "AbCdEfGhIjKlMnOpQrStUv";

    /** {send, receive} as TalkService.loadPairKeys builds them from the stored pair. */
    static byte[][] keys(PairingIdentity me, String peerPub) throws Exception {
        byte[] secret = CryptoUtil.deriveSecret(CryptoUtil.loadPrivateKey((String) me.key, me.name), peerPub);
        return new byte[][] {CryptoUtil.deriveKey(secret, PAIR, me.id, peerPub), CryptoUtil.deriveKey(secret, PAIR, peerPub, me.id)};
    }

    /** The header as TalkManager.onBinary reads it. */
    static FrameHeader header(byte[] f) {
        FrameHeader h = new FrameHeader();
        h.kind = f[3];
        for (int i = 0; i < 8; i++) h.msgId = h.msgId << 8 | f[4 + i] & 0xff;
        h.seq = (f[12] & 0xff) << 8 | f[13] & 0xff;
        h.flags = f[14] & 0xff;
        h.chunks = f[15] & 0xff;
        return h;
    }

    @Test
    public void eachPhoneOpensTheOthersFramesAndRefusesChangedOnes() throws Exception {
        PairingIdentity a = CryptoUtil.newIdentity(), b = CryptoUtil.newIdentity();
        byte[][] ka = keys(a, b.id), kb = keys(b, a.id);
        byte[] audio = {1, 2, 3, 4, 5};
        byte[] fromA = Protocol.encryptFrame(ka[0], 2, 0x1122334455667788L, 1, 0, 1, audio);
        assertArrayEquals(audio, Protocol.decryptFrame(kb[1], fromA, header(fromA)));
        byte[] fromB = Protocol.encryptFrame(kb[0], 1, 42L, 0, 1, 0, "{}".getBytes(TalkUtils.UTF_8));
        assertEquals("{}", new String(Protocol.decryptFrame(ka[1], fromB, header(fromB)), TalkUtils.UTF_8));

        byte[] stored = fromA.clone();
        stored[14] |= 2; // the server's replay flag is outside the authenticated data
        assertArrayEquals(audio, Protocol.decryptFrame(kb[1], stored, header(stored)));

        byte[] body = fromA.clone();
        body[17] ^= 1;
        assertNull(Protocol.decryptFrame(kb[1], body, header(body)));
        byte[] seq = fromA.clone();
        seq[13] = 2;
        assertNull(Protocol.decryptFrame(kb[1], seq, header(seq)));
        assertNull("own send key is not the peer's", Protocol.decryptFrame(ka[0], fromB, header(fromB)));
    }

    @Test
    public void groupKeyWrapOpensOnlyForItsMember() throws Exception {
        PairingIdentity owner = CryptoUtil.newIdentity(), member = CryptoUtil.newIdentity(), other = CryptoUtil.newIdentity();
        byte[] key = new byte[32];
        key[0] = 7;
        String wrap = CryptoUtil.wrapGroupKey(CryptoUtil.loadPrivateKey((String) owner.key, owner.name), member.id, PAIR, 3, key);
        EpochKey got = CryptoUtil.unwrapGroupKey(CryptoUtil.loadPrivateKey((String) member.key, member.name), owner.id, PAIR, 3, wrap);
        assertEquals(3, got.epoch);
        assertArrayEquals(key, got.key);
        try {
            CryptoUtil.unwrapGroupKey(CryptoUtil.loadPrivateKey((String) other.key, other.name), owner.id, PAIR, 3, wrap);
            fail("another phone opened the wrap");
        } catch (java.security.GeneralSecurityException expected) {
        }
    }
}
