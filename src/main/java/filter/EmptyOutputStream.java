package filter;

import java.io.OutputStream;

/**
 * An output stream that keeps nothing, for a match that has nowhere to be saved.
 */
public class EmptyOutputStream extends OutputStream {

  /**
   * Drops every byte, so a match with nowhere to go is still read past.
   */
  public void write(int b) {
  }
}
