/* The app's API client against the stand-in talk server: its signed register is accepted, a body
 * changed after signing is refused, and a request signed with a clock ten minutes off is refused once,
 * then sent again on the server's Date and accepted. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignedRequestTest {
    @Test
    public void signedRequestsAreAcceptedChangedOnesRefusedAndTheClockCorrected() throws Exception {
        StubServer.start();
        TalkApiClient api = TalkNetwork.getInstance(RuntimeEnvironment.getApplication()).initSigningKey();
        api.register("Ann");
        byte[] signed = "{\"name\":\"Bob\"}".getBytes(TalkUtils.UTF_8);
        LinkedHashMap<String, String> h = CryptoUtil.signRequest(api.signer, "/api/talk/name", signed, api.now());
        h.put("Content-Type", "application/json");
        RequestCallback r = api.transport.requestJson("POST", TalkApiClient.base + "/api/talk/name", h, "{\"name\":\"Eve\"}".getBytes(TalkUtils.UTF_8));
        assertEquals(401, r.id);

        api.clockOffset = -600000L;
        assertTrue(CryptoUtil.getBoolean(api.sendRequest("/api/talk/pairs", CryptoUtil.mapOf(), true), "ok"));
        assertTrue(Math.abs(api.clockOffset) < 5000L);
    }
}
