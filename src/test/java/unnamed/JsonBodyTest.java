/* Request and reply bodies: a body written by toJson reads back through parseJson (SvgJsonReader's
 * JSON mode, with commas inside values and nested lists and maps), and malformed text is refused. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JsonBodyTest {
    @Test
    public void bodiesReadBackAndMalformedOnesAreRefused() {
        Map<String, Object> m = CryptoUtil.parseJson(CryptoUtil.toJson(CryptoUtil.mapOf("a", "x,\"y\"\n", "n", 5L, "s", null,
                "l", Arrays.asList(1L, CryptoUtil.mapOf("ok", true)))));
        assertEquals("x,\"y\"\n", CryptoUtil.getString(m, "a"));
        assertEquals(5L, CryptoUtil.getLong(m, "n", -1));
        assertTrue(m.containsKey("s"));
        assertTrue(CryptoUtil.getBoolean((Map<?, ?>) ((List<?>) m.get("l")).get(1), "ok"));
        assertNull(CryptoUtil.parseJson("{\"a\":1,}"));
        assertNull(CryptoUtil.parseJson("{\"a\":1} x"));
        assertNull(CryptoUtil.parseJson("[1,2]"));
    }
}
