/*
 * Unit tests of FileFilter with the first signature type ExploreMIDlet registers. Input comes
 * through Trickle, which returns at most three bytes a read, so signatures are split across
 * blocks. The test is its own ProgressChecker and sums the block sizes the filter reports.
 */
package filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cynolia.ExploreMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;

public class FileFilterTest implements ProgressChecker {

  static final byte[] START = ExploreMIDlet.SIGNATURE_STARTS[0];
  static final byte[] END = ExploreMIDlet.SIGNATURE_ENDS[0];
  static final byte[] BODY = {0, 0, 0, 13, 'I', 'H', 'D', 'R', 1, 2, 3};

  private FileFilter filter = new FileFilter();
  private int progress;

  public void incrementProgress(int value) {
    progress += value;
  }

  @Before
  public void setUp() {
    filter.setProgressChecker(this);
    filter.addSignature(ExploreMIDlet.SIGNATURE_TYPES[0], START, END);
  }

  @Test
  public void findsSignaturesAcrossReadsAndAfterAFalseStart() throws Exception {
    byte[] png = join(START, BODY, END);
    // A false start precedes two PNGs back to back, so the second start must be found right after
    // the first end.
    filter.startFilter(new Trickle(join(new byte[] {7, (byte) 0x89, (byte) 0x89, 'P', 'N'}, png, png)));
    assertTrue(filter.checkNext());
    assertArrayEquals(png, copy());
    assertTrue(filter.checkNext());
    assertArrayEquals(png, copy());
    assertFalse(filter.checkNext());
  }

  @Test
  public void aPngCutBeforeItsEndIsCopiedToTheEndOfTheInput() throws Exception {
    // The input stops after 'I','E','N' with no end signature, so the copy runs to the end of the
    // input.
    byte[] input = join(new byte[] {1, 2, 3}, START, BODY, new byte[] {'I', 'E', 'N'});
    filter.startFilter(new Trickle(input));
    assertTrue(filter.checkNext());
    assertArrayEquals(join(START, BODY, new byte[] {'I', 'E', 'N'}), copy());
    assertFalse(filter.checkNext());
    // Every block read is reported, and the final read of -1 counts as 0, so the sum equals the
    // input length.
    assertEquals(input.length, progress);
  }

  private byte[] copy() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    filter.copyToOutput(out);
    return out.toByteArray();
  }

  private static byte[] join(byte[]... parts) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < parts.length; i++)
      out.write(parts[i], 0, parts[i].length);
    return out.toByteArray();
  }

  /** Hands out its bytes three at a time, so that signatures are split across reads. */
  static class Trickle extends ByteArrayInputStream {
    Trickle(byte[] bytes) {
      super(bytes);
    }

    public int read(byte[] buffer, int offset, int length) {
      // Caps every read at three bytes whatever room the caller offers.
      return super.read(buffer, offset, Math.min(3, length));
    }
  }
}
