package filter;

/**
 * Receives the progress of a FileFilter run: the count of bytes read from the input, a block at a
 * time.
 */
public interface ProgressChecker {

  /**
   * Takes the bytes of one read, never negative, and 0 when the input has ended.
   */
  public void incrementProgress(int value);
}
