/* Typed and pasted codes: 6-digit pair codes, 8-digit group codes and invite links parse to the code
 * and token the join sends; malformed ones are refused. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodeParsingTest {
    @Test
    public void codesAndLinksParse() {
        // Spaces inside and around the digits are dropped.
        assertEquals("123456", CryptoUtil.parseCode(" 123 456 "));
        // Dashes between digit pairs are dropped as well.
        assertEquals("123456", TalkUtils.extractSixDigitCode("12-34-56"));
        String link = "https://relay.example/talk#c=654321&t=aB3_-xYz9QwErTyUiOpAsDfG";
        // The link's fragment carries the code in c and the token in t.
        assertEquals("654321", CryptoUtil.parseCode(link));
        assertEquals("aB3_-xYz9QwErTyUiOpAsDfG", CryptoUtil.parseJoinTarget(link));
        // With a t present, parseInviteLink refuses the link; it accepts only the 8-digit form
        // below.
        assertNull("a link with a token is a pair invite", CryptoUtil.parseInviteLink(link));
        assertEquals("12345678", CryptoUtil.parseInviteLink("https://relay.example/talk#c=12345678"));
        assertEquals(8, CryptoUtil.digitCount("1234 5678"));
    }

    @Test
    public void malformedCodesAreRefused() {
        // Exactly six digits: five, seven or a letter all fail.
        assertNull(CryptoUtil.parseCode("12345"));
        assertNull(CryptoUtil.parseCode("1234567"));
        assertNull(CryptoUtil.parseCode("12a456"));
        // Seven digits once the space is removed.
        assertNull(TalkUtils.extractSixDigitCode("123 4567"));
        assertNull(CryptoUtil.parseCode("https://relay.example/talk#c=12x456&t=abc"));
        // The < in the token fails it, while _ and - pass in the link above.
        assertNull(CryptoUtil.parseJoinTarget("https://relay.example/talk#c=123456&t=a<b"));
        // Plain http is refused.
        assertNull(CryptoUtil.parseJoinTarget("http://relay.example/talk#c=123456&t=abc"));
        // Seven digits is neither code length.
        assertNull(CryptoUtil.parseInviteLink("https://relay.example/talk#c=1234567"));
    }
}
