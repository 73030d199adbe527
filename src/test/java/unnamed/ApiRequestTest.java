/* API requests: the device's signing key (TalkNetwork.initSigningKey) signs a request body so that it
 * verifies with the public key the request carries, and not once the body changes; the JSON body
 * reads back through parseJson, which refuses malformed text. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.security.Signature;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    static boolean verifies(Map<String, String> h, String path, byte[] body) throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initVerify(CryptoUtil.publicKey(h.get("X-Talk-Key")));
        s.update(("POST\n" + path + "\n" + h.get("X-Talk-Time") + "\n"
                + CryptoUtil.toHex(MessageDigest.getInstance("SHA-256").digest(body))).getBytes(TalkUtils.UTF_8));
        return s.verify(Base64Util.decode(h.get("X-Talk-Sig")));
    }

    @Test
    public void signatureVerifiesWithTheDeviceKeyAndFailsOnAChangedBody() throws Exception {
        TalkApiClient api = TalkNetwork.getInstance(RuntimeEnvironment.getApplication()).initSigningKey();
        byte[] body = CryptoUtil.toJson(CryptoUtil.mapOf("name", "Ann", "app", Boolean.TRUE)).getBytes(TalkUtils.UTF_8);
        Map<String, String> h = CryptoUtil.signRequest(api.signer, "/api/talk/register", body, api.now());
        assertEquals(api.signer.id, h.get("X-Talk-Key"));
        assertTrue(verifies(h, "/api/talk/register", body));
        assertFalse(verifies(h, "/api/talk/register", "{\"name\":\"Bob\",\"app\":true}".getBytes(TalkUtils.UTF_8)));
        assertFalse(verifies(h, "/api/talk/unpair", body));
    }

    @Test
    public void jsonBodiesReadBackAndMalformedOnesAreRefused() {
        Map<String, Object> m = CryptoUtil.parseJson(CryptoUtil.toJson(CryptoUtil.mapOf("a", "x,\"y\"\n", "n", 5L, "s", null,
                "l", java.util.Arrays.asList(1L, CryptoUtil.mapOf("ok", true)))));
        assertEquals("x,\"y\"\n", CryptoUtil.getString(m, "a"));
        assertEquals(5L, CryptoUtil.getLong(m, "n", -1));
        assertTrue(m.containsKey("s"));
        assertTrue(CryptoUtil.getBoolean((Map<?, ?>) ((java.util.List<?>) m.get("l")).get(1), "ok"));
        assertNull(CryptoUtil.parseJson("{\"a\":1,}"));
        assertNull(CryptoUtil.parseJson("{\"a\":1} x"));
        assertNull(CryptoUtil.parseJson("[1,2]"));
    }
}
