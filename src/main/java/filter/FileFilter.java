package filter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Scans an input stream for pieces that begin with a start signature and end with the end
 * signature of the same type, and copies each piece found to an output stream.
 */
public class FileFilter {

  /**
   * Size of each read from the input; a signature may be split across two reads.
   */
  public static final int BUFFER_SIZE = 4096;
  private Vector starts = new Vector();
  private Vector ends = new Vector();
  private ProgressChecker progressChecker;
  private InputStream input;
  private byte[] buffer = new byte[BUFFER_SIZE];
  private int position;
  private int length;
  // The last bytes read, newest at the end, as long as the longest signature. filled counts how many
  // of them belong to the current search.
  private byte[] window = new byte[0];
  private int filled;
  private int found = -1;

  /**
   * Adds a type to look for. All added types are looked for at once, in the order they were added.
   */
  public void addSignature(String type, byte[] start, byte[] end) {
    starts.addElement(start);
    ends.addElement(end);
    // The window is as long as the longest signature, so any of them can be matched against its
    // tail.
    int size = Math.max(start.length, end.length);
    if (size > window.length)
      window = new byte[size];
  }

  /**
   * sets the checker that every block read from the input is reported to
   * @param progressChecker
   */
  public void setProgressChecker(ProgressChecker progressChecker) {
    this.progressChecker = progressChecker;
  }

  public void startFilter(InputStream input) {
    this.input = input;
  }

  /**
   * Reads on until a start signature has been read.
   * @return true if one was found, false at the end of the input
   */
  public boolean checkNext() throws IOException {
    while (fill()) {
      push(buffer[position++]);
      // Types are tried in the order added; the first whose start signature ends the window wins.
      for (int i = 0; i < starts.size(); i++)
        if (windowEndsWith((byte[]) starts.elementAt(i))) {
          found = i;
          // The end search starts from nothing, so the bytes of the start signature never count
          // towards the end.
          filled = 0;
          return true;
        }
    }
    return false;
  }

  /**
   * Writes the piece found by checkNext: its start signature, then the input up to and including
   * the first end signature of the same type, or up to the end of the input when none comes.
   */
  public void copyToOutput(OutputStream output) throws IOException {
    byte[] end = (byte[]) ends.elementAt(found);
    // The start bytes were already consumed from the buffer by checkNext, so they are written from
    // the stored signature.
    output.write((byte[]) starts.elementAt(found));
    boolean ended = false;
    while (!ended && fill()) {
      int from = position;
      while (!ended && (position < length)) {
        push(buffer[position++]);
        ended = windowEndsWith(end);
      }
      // Writes the part of this block consumed so far, the end signature included; bytes after the
      // end stay in the buffer for the next checkNext.
      output.write(buffer, from, position - from);
    }
    // Keeps the end bytes from counting towards the next start.
    filled = 0;
  }

  /**
   * Forgets the input and any half-found match. The stream itself is closed by its owner.
   */
  public void resetInput() {
    input = null;
    position = 0;
    length = 0;
    filled = 0;
    found = -1;
  }

  // Reads the next block when the buffer is used up, and reports its size.
  private boolean fill() throws IOException {
    if (position < length)
      return true;
    position = 0;
    // read gives -1 at the end of the input; this makes it 0, so length is never negative.
    length = Math.max(0, input.read(buffer));
    // Called on every read, including the last one that finds the input at its end.
    progressChecker.incrementProgress(length);
    return length > 0;
  }

  private void push(byte b) {
    // Shifts the whole window one place left for each byte, so each byte costs the window's
    // length.
    System.arraycopy(window, 1, window, 0, window.length - 1);
    window[window.length - 1] = b;
    if (filled < window.length)
      filled++;
  }

  private boolean windowEndsWith(byte[] signature) {
    // Fewer bytes than the signature have been read since the last reset, so old bytes left in the
    // window cannot match.
    if (filled < signature.length)
      return false;
    for (int i = 1; i <= signature.length; i++)
      if (window[window.length - i] != signature[signature.length - i])
        return false;
    return true;
  }
}
