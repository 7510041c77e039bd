/*
 * Fills the screen with progress for a filter run and receives updates through the ProgressChecker
 * callbacks. The background, the bar frame and the empty bar are prerendered once into an
 * offscreen image. Each paint copies that image, then draws the file name, a bar filled to
 * current/total with a percentage, the count of PNGs found, a footer and the stop hint. The
 * setters repaint only when a value changes, and the "*" key runs the stop action.
 */
package gui;

import filter.ProgressChecker;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FilterProgressCanvas extends Canvas implements ProgressChecker {

  public static final int GUI_COLOR_1 = 0xAAAAFF;
  public static final int GUI_COLOR_2 = 0x8888AA;
  public static final int GUI_COLOR_TEXT = 0x000000;
  
  public static final Font GUI_FONT_TEXT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public static final String GUI_STRING_UNKNOWN = "?";
  public static final String GUI_STRING_FOUND = "PNGs: ";
  public static final String GUI_STRING_FOOTER = "by (c) Sample Author";
  public static final String GUI_STRING_STOP = "Стоп (*)";
  private String fileName;
  private long totalProgress = 0;
  /**
   * A current value of -1 or a total of 0 shows "?" instead of the bar.
   */
  private long currentProgress = -1;
  private int filesFound = 0;
  private Image screenBuffer; // created in filter screen size
  private Runnable stopAction;

  public FilterProgressCanvas() {
    // full screen mode is not available on MIDP-1
    if (System.getProperty("microedition.profiles").indexOf("MIDP-1") < 0)
      setFullScreenMode(true);
    // The buffer takes whatever size getWidth and getHeight report here, after the full-screen
    // request; it is not rebuilt later.
    screenBuffer = createScreenBuffer();
  }

  /**
   * sets an action that will be executed by pressing "*" key
   * @param stopAction
   */
  public void setStopAction(Runnable stopAction) {
    this.stopAction = stopAction;
  }

  /**
   * sets filename displayed in center of fullscreen
   * @param fileName
   */
  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  private Image createScreenBuffer() {
    Image i = Image.createImage(this.getWidth(), this.getHeight());
    Graphics g = i.getGraphics();
    int width = this.getWidth();
    drawGradient(g, 0, 0, width, this.getHeight(), GUI_COLOR_1, GUI_COLOR_2);
    g.setColor(GUI_COLOR_TEXT);
    // Layout for a font height of 12: the frame is at y=22 and is 18 high, and the inner bar is at
    // y=23 and is 16 high. paint overdraws the inner bar at exactly these coordinates.
    g.drawRect(5, 5 + GUI_FONT_TEXT.getHeight() + 5, width - 10, GUI_FONT_TEXT.getHeight() + 1+ 5);
    drawGradient(g, 6, 5 + GUI_FONT_TEXT.getHeight() + 5 + 1, width - 12, GUI_FONT_TEXT.getHeight()+ 4, GUI_COLOR_2, GUI_COLOR_1);
    
    return i;
  }

  /**
   * Each channel is interpolated linearly row by row with integer division. Over 2 rows, red 0xAA
   * to 0x88 gives 0xAA and then 0x99, so color2 itself is never drawn. Equal colors take a single
   * fillRect.
   */
  private void drawGradient(Graphics g, int x, int y, int width, int height, int color1, int color2) {
    if (color1 == color2) {
      g.setColor(color1);
      g.fillRect(x, y, width, height);
    } else {
      int r1 = (color1 >> 16) & 0xFF, r2 = (color2 >> 16) & 0xFF, g1 = (color1 >> 8) & 0xFF, g2 = (color2 >> 8) & 0xFF, b1 = color1 & 0xFF, b2 = color2 & 0xFF;
      for (int i = 0; i < height; i++) {
        g.setColor(r1 + (((r2 - r1) * i) / height), g1 + (((g2 - g1) * i) / height), b1 + (((b2 - b1) * i) / height));
        g.drawLine(x, y + i, x + width, y + i);
      }
    }
  }

  public void paint(Graphics g) {
    g.drawImage(screenBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    int width = this.getWidth(), height = this.getHeight();
    //************* Drawing current file and loading progress *******************
    String text = fileName != null ? fileName : GUI_STRING_UNKNOWN;
    g.setColor(GUI_COLOR_TEXT);
    g.setFont(GUI_FONT_TEXT);
    g.drawString(text, (width - GUI_FONT_TEXT.stringWidth(text)) / 2, 5, Graphics.LEFT | Graphics.TOP);
    // Both values must be positive, and current is clamped to total so the bar and the percentage
    // stop at full.
    if ((currentProgress > 0) && (totalProgress > 0)) {
      long cur = Math.min(totalProgress, currentProgress);
      // Hundredths of a percent, clamped at 100%. 1 of 3 gives 3333, drawn as "33.33%". The
      // hundredths are drawn with two digits, so 105 is drawn as "1.05%".
      int percentage = (int) ((cur * 10000) / totalProgress);
      // The fill width scales with progress: on a 240-wide screen the inner width is 228, and 1 of
      // 3 fills 76 px. The colors are reversed from the empty bar so the filled part stands out.
      drawGradient(g, 6, 5 + GUI_FONT_TEXT.getHeight() + 5 + 1, (int) (((width - 12) * cur) / totalProgress), GUI_FONT_TEXT.getHeight() + 4, GUI_COLOR_1, GUI_COLOR_2);
      text = new StringBuffer(7).append(percentage / 100).append('.').append(percentage % 100 / 10).append(percentage % 10).append('%').toString();
      g.drawString(text, (width - GUI_FONT_TEXT.stringWidth(text)) / 2, 5 + GUI_FONT_TEXT.getHeight() + 5 + 3, Graphics.LEFT | Graphics.TOP);
    } else
      g.drawString(GUI_STRING_UNKNOWN, (width - GUI_FONT_TEXT.stringWidth(GUI_STRING_UNKNOWN)) / 2, 5 + GUI_FONT_TEXT.getHeight() + 5 + 3, Graphics.LEFT | Graphics.TOP);
    //*************** Drawing filter statistics ************* ****************
    g.drawString(new StringBuffer(GUI_STRING_FOUND.length() + 10).append(GUI_STRING_FOUND).append(filesFound).toString(), 5, 21 + GUI_FONT_TEXT.getHeight() * 2, Graphics.LEFT | Graphics.TOP);
    // The footer is right-aligned 2 px from the edge, and the stop hint sits bottom-left on the
    // same baseline.
    g.drawString(GUI_STRING_FOOTER, width - GUI_FONT_TEXT.stringWidth(GUI_STRING_FOOTER) - 2, height - GUI_FONT_TEXT.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
    g.drawString(GUI_STRING_STOP, 2, height - GUI_FONT_TEXT.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * checks if "*" key pressed then executes stop action
   * @param keyCode
   */
  public void keyPressed(int keyCode) {
    // Only the star key is handled, and other keys do nothing.
    switch (keyCode) {
      case Canvas.KEY_STAR:
        if (stopAction != null)
          stopAction.run();
        break;
    }
  }

  public void setTotalProgress(long totalProgress) {
    // Repaints only on a change.
    long oldProgress = this.totalProgress;
    this.totalProgress = totalProgress;
    if (oldProgress != this.totalProgress) {
      // repainting according to new total data size
      repaint();
    }
  }

  public void setCurrentProgress(long currentProgress) {
    long oldProgress = this.currentProgress;
    this.currentProgress = currentProgress;
    if (oldProgress != this.currentProgress) {
      // repainting according to new current progress
      repaint();
    }
  }

  /**
   * Non-positive values are ignored and cause no repaint. The value is added to whatever is
   * stored, including the -1 left by resetProgress.
   */
  public void incrementProgress(int value) {
    if (value > 0) {
      this.currentProgress += value;
      // if "delta" > 0 so repainting
      repaint();
    }
  }

  /**
   * Nothing is repainted here; the cleared values show on the next repaint triggered elsewhere.
   */
  public void resetProgress() {
    filesFound = 0;
    currentProgress = -1;
    totalProgress = 0;
  }

  public void incrementFilesFound() {
    // Every new find repaints the count.
    filesFound++;
    repaint();
  }
}
