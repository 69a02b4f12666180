/*
 * Checks how receipt lines become a bitmap. It covers the bitmap's size for short and long
 * receipts, and null when there are no lines or no context. It also checks that each line lands in
 * its own horizontal band, and that scaleLongSide keeps the aspect ratio.
 */
package app.station.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.core.main.model.ReceiptLine;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRendererTest {

    /**
     * Builds count identical lines in Normal style.
     */
    private static List<ReceiptLine> lines(int count, String text) {
        List<ReceiptLine> lines = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            lines.add(new ReceiptLine.ReceiptLineBuilder(0).build(text, "Normal"));
        }
        return lines;
    }

    @Test
    public void renderedReceiptsLongSideIs600BelowTwentyFourLinesElse25PerLine() {
        // Three long lines give a wide image, whose width is the 600-pixel long side.
        Bitmap wide = ReceiptRenderer.renderReceipt(RuntimeEnvironment.getApplication(), lines(3, "Diesel 40.00 l   1.50 EUR   60.00 EUR"));
        assertEquals(600, Math.max(wide.getWidth(), wide.getHeight()));
        assertEquals(600, wide.getWidth());

        Bitmap tall = ReceiptRenderer.renderReceipt(RuntimeEnvironment.getApplication(), lines(40, "Total"));
        // 40 lines at 25 pixels each give a height of 1000.
        assertEquals(1000, tall.getHeight());

        // No lines, or no context, give no bitmap at all.
        assertNull(ReceiptRenderer.renderReceipt(RuntimeEnvironment.getApplication(), lines(0, "")));
        assertNull(ReceiptRenderer.renderReceipt(null, lines(2, "x")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void everyLineIsDrawnInsideItsRow() {
        // NATIVE graphics mode makes Robolectric actually draw text, so the pixels can be
        // inspected.
        Bitmap receipt = ReceiptRenderer.renderReceipt(RuntimeEnvironment.getApplication(), lines(2, "XXXXXXXX"));
        int drawnLines = 0;
        boolean inkAbove = false;
        for (int y = 0; y < receipt.getHeight(); y++) {
            boolean ink = false;
            for (int x = 0; x < receipt.getWidth(); x++) {
                ink |= receipt.getPixel(x, y) != Color.WHITE;
            }
            // A line is counted where a row with ink follows a blank row. Two counts mean two
            // separate bands, so the lines neither overlap nor touch.
            drawnLines += ink && !inkAbove ? 1 : 0;
            inkAbove = ink;
        }
        assertEquals(2, drawnLines);
    }

    @Test
    public void scaleLongSideKeepsTheAspectRatio() {
        // 300x900 is scaled so its long side is 600: a factor of 2/3 gives 200x600.
        Bitmap portrait = ReceiptRenderer.scaleLongSide(Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888), 600);
        assertEquals(200, portrait.getWidth());
        assertEquals(600, portrait.getHeight());

        // The same scaling applies when width is the long side: 900x300 becomes 600x200.
        Bitmap landscape = ReceiptRenderer.scaleLongSide(Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888), 600);
        assertEquals(600, landscape.getWidth());
        assertEquals(200, landscape.getHeight());
    }
}
