package gui;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen viewer for the locations in imagesVector. A background thread preloads the previous,
 * current and next images so that LEFT and RIGHT can swap them at once.
 */
public class ImagesViewCanvas extends Canvas implements Runnable {

  public static final int GUI_VIEW_BG_COLOR = 0xFFFFFF;
  public static final int GUI_VIEW_TEXT_COLOR = 0x000000;
  public static final int GUI_VIEW_ERROR_BG_COLOR = 0xFF0000;
  public static final int GUI_VIEW_ERROR_TEXT_COLOR = 0xFFFFFF;
  public static final Font GUI_VIEW_TEXT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public static final long GUI_VIEW_DAEMON_WAIT_TIME = 128;
  public static final String GUI_VIEW_STRING_WAIT = "\u0110ang ta\u0309i...";
  public static final String GUI_VIEW_STRING_ERROR = "Th\u00e2\u0301t ba\u0323i!";
  public static final String GUI_VIEW_STRING_EMPTY = "Kh\u00f4ng co\u0301 hi\u0300nh a\u0309nh";
  private Vector imagesVector = new Vector();
  private int currentIndex = 0;
  private volatile Thread loader;
  private Image prevImage, currImage, nextImage;
  private Runnable exitAction;
  
  public ImagesViewCanvas() {
     // full screen mode is not available on MIDP-1
     if (System.getProperty("microedition.profiles").indexOf("MIDP-1") < 0)
        setFullScreenMode(true);
  }
  
  public Vector getImagesVector(){
     return imagesVector;
  }
  
  public void setExitAction(Runnable action) {
    this.exitAction = action;
  }
  
  public void paint(Graphics g) {
    // The first paint after a reset starts the loader thread. resetViewer drops it, which ends the
    // loop in its run and keeps a load it is still in from being stored.
    if (loader == null) {
       loader = new Thread(this);
       loader.start();
    }
    int width = getWidth(), height = getHeight();
    // paint background
    g.setColor(GUI_VIEW_BG_COLOR);
    g.fillRect(0, 0, width, height);
    if (currImage != null) {
      // draw image itself if it exists
      g.drawImage(currImage, (width - currImage.getWidth()) / 2, (height - currImage.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
      // draw info about image
      g.setColor(GUI_VIEW_TEXT_COLOR);
      g.setFont(GUI_VIEW_TEXT_FONT);
      g.drawString(new StringBuffer().append(currentIndex).append(". ").append(currImage.getWidth()).append('x').append(currImage.getHeight()).toString(), 0, 0, Graphics.LEFT | Graphics.TOP);
    } else if (imagesVector.size()==0) {
      // draw empty message
      g.setColor(GUI_VIEW_TEXT_COLOR);
      g.setFont(GUI_VIEW_TEXT_FONT);
      g.drawString(GUI_VIEW_STRING_EMPTY, (width - GUI_VIEW_TEXT_FONT.stringWidth(GUI_VIEW_STRING_EMPTY)) / 2, (height - GUI_VIEW_TEXT_FONT.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    } else {
      // draw status "please wait"
      g.setColor(GUI_VIEW_TEXT_COLOR);
      g.setFont(GUI_VIEW_TEXT_FONT);
      String msg = new StringBuffer().append(GUI_VIEW_STRING_WAIT).append(currentIndex).toString();
      g.drawString(msg, (width - GUI_VIEW_TEXT_FONT.stringWidth(msg)) / 2, (height - GUI_VIEW_TEXT_FONT.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Fills one missing slot per pass, current first, then next, then previous. When all are filled
   * it sleeps 128 ms. With one or two images a loaded image is reused instead of being read again.
   * A read image is stored only if no key or reset has moved the slots on while it was read.
   */
  public void run() {    
    while (loader == Thread.currentThread()) {
       if ((currentIndex < imagesVector.size()) && (currImage == null)) {
         if ((imagesVector.size() == 1) && (prevImage != null))
          currImage = prevImage;
         else if ((imagesVector.size() == 1) && (nextImage != null))
          currImage = nextImage;
         else {
          int index = currentIndex;
          Image image = loadImage(index);
          synchronized (this) {
            if ((index == currentIndex) && (loader == Thread.currentThread()))
              currImage = image;
          }
         }
      repaint();
    } else if ((currentIndex < imagesVector.size()) && (nextImage == null)) {
      // load next image
      if ((imagesVector.size() == 1) && (currImage != null))
        // only current image
        nextImage = currImage;
      else if ((imagesVector.size() == 2) && (prevImage != null))
        nextImage = prevImage;
      else {
        int index = currentIndex;
        Image image = loadImage((index + 1) % imagesVector.size());
        synchronized (this) {
          if ((index == currentIndex) && (loader == Thread.currentThread()))
            nextImage = image;
        }
      }
    } else if ((currentIndex < imagesVector.size()) && (prevImage == null)) {
      // load previous image
      if ((imagesVector.size() == 1) && (currImage != null))
        // only current image
        prevImage = currImage;
      else if ((imagesVector.size() == 2) && (nextImage != null))
        // only next image
        prevImage = nextImage;
      else {
        int index = currentIndex;
        Image image = loadImage((index + imagesVector.size() - 1) % imagesVector.size());
        synchronized (this) {
          if ((index == currentIndex) && (loader == Thread.currentThread()))
            prevImage = image;
        }
      }
    } else
      try {
        Thread.sleep(GUI_VIEW_DAEMON_WAIT_TIME);
      } catch (InterruptedException ex) {
      }
    }
  }

  private Image loadImage(int index) {
    // load image from specified file
    String str = imagesVector.elementAt(index).toString();
    InputConnection ic = null;
    InputStream is = null;
    try {
      // Any location that Connector accepts can be used. The whole stream is buffered because
      // createImage needs the complete data.
      ic = (InputConnection) Connector.open(str);
      is = ic.openInputStream();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int count;
      while ((count = is.read(buffer)) >= 0)
        baos.write(buffer, 0, count);
      byte[] data = baos.toByteArray();
      // Bytes to image
      return Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      // fail whatewer caused
      Image result = Image.createImage(GUI_VIEW_TEXT_FONT.stringWidth(GUI_VIEW_STRING_ERROR) + 10, GUI_VIEW_TEXT_FONT.getHeight() + 10);
      Graphics gx = result.getGraphics();
      gx.setColor(GUI_VIEW_ERROR_BG_COLOR);
      gx.fillRect(0, 0, result.getWidth(), result.getHeight());
      gx.setColor(GUI_VIEW_ERROR_TEXT_COLOR);
      gx.drawString(GUI_VIEW_STRING_ERROR, 5, 5, Graphics.LEFT | Graphics.TOP);
      return result;
    } finally {
      // finalize streams storing for loading next image
      if (is != null)
        try {
          is.close();
        } catch (java.io.IOException ioe) {
        }
      if (ic != null)
        try {
          ic.close();
        } catch (java.io.IOException ioe) {
        }
    }
  }

  public synchronized void resetViewer() {    // stops the loader thread, drops images, resets the index
    loader = null;
    currImage = null;
    nextImage = null;
    prevImage = null;
    currentIndex = 0;
  }

  public synchronized void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    if (action == Canvas.LEFT) {
      // go to prev image
      if (imagesVector.size() > 1) {
        // The images are rotated so that only the newly emptied slot has to be loaded. The current
        // one is null until the loader fills it, and paint shows the wait text meanwhile.
        nextImage = currImage;
        currImage = prevImage;
        prevImage = null;
        currentIndex = (currentIndex + imagesVector.size() - 1) % imagesVector.size();
        repaint();
      }
    } else if (action == Canvas.RIGHT) {
      // go to next image
      if (imagesVector.size() > 1) {
        prevImage = currImage;
        currImage = nextImage;
        nextImage = null;
        currentIndex = (currentIndex + 1) % imagesVector.size();
        repaint();
      }
    } else if (action == Canvas.FIRE) {
      // leave the viewer
      if (exitAction  != null) {
        // The reset stops the loader thread before leaving, so the next paint starts a new one.
        resetViewer();
        exitAction.run();
      }    
    }
  }
}
