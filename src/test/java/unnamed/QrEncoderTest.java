/* The invite QR code: what QrEncoder draws, a QR reader reads back; and R's strings come from src/main/res. */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.britetro.talk.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QrEncoderTest {
    /**
     * Draws the matrix as an ARGB image, each module a scale-by-scale square inside a quiet border
     * of 4 light modules; a 21-module matrix becomes (21 + 2*4) * 4 = 116 pixels on a side.
     */
    static String decode(boolean[][] m) throws Exception {
        int scale = 4, quiet = 4, n = m.length, size = (n + 2 * quiet) * scale;
        int[] px = new int[size * size];
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++) {
                // Maps the pixel back to its module, so border pixels get a row or column below 0
                // or at n and above, and the bounds check paints them white.
                int r = y / scale - quiet, c = x / scale - quiet;
                boolean dark = r >= 0 && c >= 0 && r < n && c < n && m[r][c];
                px[y * size + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        LuminanceSource src = new RGBLuminanceSource(size, size, px);
        // The PURE_BARCODE hint has the reader take the image as an unrotated code with a plain
        // border, the way decode draws it.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(src)),
                Map.of(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }

    @Test
    public void inviteLinkRoundTripsThroughAQrReader() throws Exception {
        String shortLink = "https://api.example/p?c=123456&t=Qx9";
        String longLink = "https://api.example/pair?c=482913&t=" + "A1b2C3d4E5f6G7h8I9j0K1l2M3n4O5p6Q7r8S9t0";
        assertEquals(shortLink, decode(QrEncoder.encode(shortLink)));
        assertEquals(longLink, decode(QrEncoder.encode(longLink)));
        // Twenty copies of the long link are more than a code can hold, so encode gives null
        // instead of a matrix.
        assertNull(QrEncoder.encode(longLink.repeat(20)));
    }

    @Test
    public void stringsComeFromTheResources() {
        // The second string formats its argument into the resource text.
        assertEquals("Talk", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertEquals("Talking to Ana",
                RuntimeEnvironment.getApplication().getString(R.string.n_talking, "Ana"));
    }
}
