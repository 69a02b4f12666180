package com.google.zxing.maxicode.decoder;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

 /**
  * Corrects the primary and secondary codeword blocks in place, then hands the data codewords to
  * the bit stream parser.
  */
 public final class Decoder {

  private final ReedSolomonDecoder rsDecoder;

  public Decoder() {
    rsDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
  }


  /**
   * <p>Decodes a MaxiCode from its sampled bit matrix.</p>
   *
   * @throws FormatException if decoding cannot be performed due to bad format
   * @throws ChecksumException if error correction fails
   */
  public DecoderResult decode(BitMatrix bits, Map<DecodeHintType,?> hints)
      throws ChecksumException, FormatException {
    byte[] codewords = (new BitMatrixParser(bits)).readCodewords();

    // Reed-Solomon decode
    correctErrors(codewords, 0, 10, 10, 0);
    // The mode sits in the low four bits of the first codeword, so it is only read after the
    // primary block has been corrected.
    int mode = codewords[0] & 0xF;

    byte[] datawords;
    switch (mode) {
      case 2:
      case 3:
      case 4:
        // The secondary block is interleaved: even offsets (1) and odd offsets (2) are corrected
        // separately, each with half the data and half the check codewords.
        correctErrors(codewords, 20, 84, 40, 1);
        correctErrors(codewords, 20, 84, 40, 2);
        // 10 primary data codewords plus 84 secondary data codewords.
        datawords = new byte[94];
        break;
      case 5:
        correctErrors(codewords, 20, 68, 56, 1);
        correctErrors(codewords, 20, 68, 56, 2);
        datawords = new byte[78];
        break;
      default:
        throw FormatException.getFormatInstance();
    }

    System.arraycopy(codewords, 0, datawords, 0, 10);
    // Skips codewords 10 to 19, the primary block's check codewords.
    System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

    return DecodedBitStreamParser.decode(datawords, mode);
  }

  /**
   * Mode 0 corrects the whole run; modes 1 and 2 correct only the even or odd offsets from start.
   */
  private void correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {
    int n = dataCodewords + ecCodewords;
    int divisor = mode == 0 ? 1 : 2; // in mode 0 we're in non-interlaced mode

    int[] codewordsInts = new int[n/divisor];
    for (int i = 0; i < n; i++) {
      if (mode == 0 || i % 2 == (mode - 1)) {
        codewordsInts[i/divisor] = codewordBytes[i + start] & 0xFF;
      }
    }
    try {
      rsDecoder.decode(codewordsInts, ecCodewords/divisor);
    } catch (ReedSolomonException ignored) {
      throw ChecksumException.getChecksumInstance();
    }
    // Copy back into array of bytes -- only need to worry about the bytes that were data
    // We don't care about errors in the error-correction codewords
    for (int i = 0; i < dataCodewords; i++) {
      if (mode == 0 || i % 2 == (mode - 1)) {
        codewordBytes[i + start] = (byte) codewordsInts[i/divisor];
      }
    }
  }

}
