/*
 * Checks that the MaxiCode reader decodes a pure, ideally drawn symbol and rejects input it cannot
 * use. The symbol helper encodes text with the okapibarcode encoder and reads its private module
 * grid through reflection. It paints that grid into a BitMatrix, and BitMatrixSource hands the
 * matrix to the reader unchanged, so no thresholding step sits between the painted modules and the
 * decoder.
 */
package com.google.zxing.maxicode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import uk.org.okapibarcode.backend.MaxiCode;

public class MaxiCodeReaderTest {

    /**
     * Passed to the decode that should succeed and to the blank-image case; the second test shows
     * the reader reports NotFoundException when this hint is missing.
     */
    private static final Map<DecodeHintType, Object> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    /** A pure image of the symbol: 10 px modules, odd rows shifted by half a module. */
    private static BinaryBitmap symbol(String text) throws Exception {
        MaxiCode code = new MaxiCode();
        // The first test expects this mode back as the error-correction level metadata, as the
        // string "4".
        code.setMode(4);
        code.setContent(text);
        // The grid field is private in the encoder, so reflection is the only way the shown code
        // can get the raw modules.
        Field gridField = MaxiCode.class.getDeclaredField("grid");
        gridField.setAccessible(true);
        boolean[][] grid = (boolean[][]) gridField.get(code);
        // The loops read 33 rows of 30 modules at 10 px each, which gives 300 by 330 pixels.
        BitMatrix image = new BitMatrix(300, 330);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                if (grid[y][x]) {
                    // Odd rows start half a module to the right. Module 29 of row 1 begins at 290
                    // + 5 = 295, so the width below is clamped to 300 - 295 = 5 px to stay inside
                    // the image.
                    int left = x * 10 + (y & 1) * 5;
                    image.setRegion(left, y * 10, Math.min(10, 300 - left), 10);
                }
            }
        }
        return new BinaryBitmap(new BitMatrixSource(image));
    }

    @Test
    public void pureSymbolDecodesToItsTextAndErrorCorrectionLevel() throws Exception {
        Result result = new MaxiCodeReader().decode(symbol("MATCH-4711 pump 3"), PURE);
        assertEquals("MATCH-4711 pump 3", result.getText());
        assertEquals("4", result.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
    }

    @Test
    public void withoutPureHintOrOnBlankImageItReportsNotFound() throws Exception {
        try {
            new MaxiCodeReader().decode(symbol("MATCH-4711"));
            throw new AssertionError("no hint must not decode");
        } catch (NotFoundException expected) {
        }
        try {
            new MaxiCodeReader().decode(new BinaryBitmap(new BitMatrixSource(new BitMatrix(300, 330))), PURE);
            throw new AssertionError("a blank image must not decode");
        } catch (NotFoundException expected) {
        }
    }

    /** Hands a ready black-and-white matrix to the reader as its image. */
    private static final class BitMatrixSource extends com.google.zxing.Binarizer {
        private final BitMatrix matrix;

        BitMatrixSource(BitMatrix matrix) {
            // The luminance source only gives the Binarizer base its width and height. The two
            // overrides below take their black bits from the matrix, not from these pixels.
            super(new com.google.zxing.RGBLuminanceSource(matrix.getWidth(), matrix.getHeight(), new int[matrix.getWidth() * matrix.getHeight()]));
            this.matrix = matrix;
        }

        @Override
        public com.google.zxing.common.BitArray getBlackRow(int y, com.google.zxing.common.BitArray row) {
            return matrix.getRow(y, row);
        }

        @Override
        public BitMatrix getBlackMatrix() {
            return matrix;
        }

        @Override
        public com.google.zxing.Binarizer createBinarizer(com.google.zxing.LuminanceSource source) {
            // Any new binarizer requested for another source still answers with this same matrix.
            return this;
        }
    }
}
