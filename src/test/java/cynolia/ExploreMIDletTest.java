/*
 * Drives ExploreMIDlet end to end in the emulator: each test writes input into the phone file
 * system, opens folder c/ through openC, picks a file, then checks the saved .foundpng files or
 * the pixels the viewer paints. Named pipes made with mkfifo let a test hold back input so it can
 * act while a scan or an image load still waits on a read; opening a pipe for writing blocks until
 * a reader has it open. awaitCentre repaints and samples the centre pixel for about five seconds
 * instead of checking once.
 */
package cynolia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import gui.FilterProgressCanvas;
import gui.ImagesViewCanvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ExploreMIDletTest extends EmulatorTest {

  /**
   * Plain 0xRRGGBB values, compared with the centre pixel after its alpha byte is masked off.
   */
  static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

  @Test
  public void startShowsTheAboutAlertAndExitEndsTheApp() throws Exception {
    Alert about = (Alert) start();
    assertEquals("PNG Filter v1.0", about.getTitle());
    // Presses the about alert's command with this label; the app must then stop.
    press("Thoa\u0301t");
    awaitEnd();
  }

  @Test
  public void filterSavesEachPngAndShowsTheViewer() throws Exception {
    byte[] small = png(40, 30, RED), large = png(60, 80, BLUE);
    // 5000 bytes of junk exceed the filter's 4096-byte buffer, so the first PNG begins in the
    // second read and both PNGs span block boundaries.
    write("c/x.bin", junk(5000), small, junk(7000), large, junk(300));
    await(pick(openC(), "x.bin"), ImagesViewCanvas.class);
    assertArrayEquals(small, read("c/x.bin.foundpng/file0.png"));
    assertArrayEquals(large, read("c/x.bin.foundpng/file1.png"));
    // Files are numbered in the order found, so two PNGs give exactly file0 and file1.
    assertFalse(new File(FILES, "c/x.bin.foundpng/file2.png").exists());
  }

  @Test
  public void starEndsTheScanAfterTheCurrentMatch() throws Exception {
    File pipe = new File(FILES, "c/pipe.bin");
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    // Picking the pipe starts the scan, which opens the reading end; only then can the
    // FileOutputStream below open without blocking for ever.
    List folder = pick(openC(), "pipe.bin");
    byte[] first = png(40, 30, RED);
    OutputStream out = new FileOutputStream(pipe);
    out.write(junk(100));
    out.write(first);
    out.flush();
    FilterProgressCanvas progress = (FilterProgressCanvas) await(folder, FilterProgressCanvas.class);
    File saved = new File(FILES, "c/pipe.bin.foundpng/file0.png");
    // Waits up to about five seconds until the whole first PNG has been saved, then pauses a
    // little more before pressing star.
    for (int i = 0; i < 100 && saved.length() < first.length; i++)
      Thread.sleep(50);
    Thread.sleep(300);
    progress.keyPressed(Canvas.KEY_STAR);
    // Once the filter closes the pipe these writes can fail with an IOException, which the test
    // accepts.
    try {
      out.write(junk(100));
      out.write(png(60, 80, BLUE));
      out.write(png(20, 20, GREEN));
      out.close();
    } catch (IOException closedByTheFilter) {
    }
    await(progress, ImagesViewCanvas.class);
    assertArrayEquals(first, read("c/pipe.bin.foundpng/file0.png"));
    // The scan stopped early, so the three PNGs written to the pipe never all reach file2.
    assertFalse(new File(FILES, "c/pipe.bin.foundpng/file2.png").exists());
  }

  @Test
  public void viewerStepsAndWrapsAndFireGoesBackForANewScan() throws Exception {
    // Three PNGs red, green, blue: LEFT from the first wraps to blue, RIGHT wraps back to red,
    // then steps to green.
    write("c/x.bin", png(40, 30, RED), junk(10), png(40, 30, GREEN), png(40, 30, BLUE));
    write("c/y.bin", junk(10), png(20, 20, RED));
    List folder = openC();
    ImagesViewCanvas viewer = (ImagesViewCanvas) await(pick(folder, "x.bin"), ImagesViewCanvas.class);
    awaitCentre(viewer, RED);
    viewer.keyPressed(viewer.getKeyCode(Canvas.LEFT));
    awaitCentre(viewer, BLUE);
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    awaitCentre(viewer, RED);
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    awaitCentre(viewer, GREEN);
    // FIRE leaves the viewer and must return to the very same folder list.
    viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
    assertSame(folder, await(viewer, List.class));
    await(pick(folder, "y.bin"), ImagesViewCanvas.class);
    assertTrue(new File(FILES, "c/y.bin.foundpng/file0.png").exists());
    // A new scan starts at file0; numbering carried on from x.bin's three images would have
    // reached file3.
    assertFalse(new File(FILES, "c/y.bin.foundpng/file3.png").exists());
  }

  @Test
  public void viewerDropsALoadThatAKeyOrARestartHasPassed() throws Exception {
    // Starting the app gives the directly built viewer a display to work with.
    start();
    File pipe = new File(FILES, "c/pipe.png");
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    write("c/g.png", png(40, 30, GREEN));
    write("c/b.png", png(40, 30, BLUE));
    byte[] red = png(40, 30, RED);
    ImagesViewCanvas viewer = new ImagesViewCanvas();
    viewer.setExitAction(new Runnable() {
      public void run() {
      }
    });
    Vector images = viewer.getImagesVector();
    // shown again while the first loader still waits for the pipe
    images.addElement("file:///c/pipe.png");
    viewer.paint(Image.createImage(1, 1).getGraphics());
    Thread.sleep(300);
    viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
    // The slot now names b.png, so the next load must show blue.
    images.setElementAt("file:///c/b.png", 0);
    awaitCentre(viewer, BLUE);
    // Feeding the pipe lets the stale red load finish; blue must stay shown afterwards.
    write("c/pipe.png", red);
    Thread.sleep(300);
    awaitCentre(viewer, BLUE);
    // RIGHT while the current image is still read
    viewer.keyPressed(viewer.getKeyCode(Canvas.FIRE));
    images.setElementAt("file:///c/pipe.png", 0);
    images.addElement("file:///c/g.png");
    images.addElement("file:///c/b.png");
    viewer.paint(Image.createImage(1, 1).getGraphics());
    Thread.sleep(300);
    // RIGHT moves to g.png before the pipe load of the current image completes, so green must win
    // over the late red.
    viewer.keyPressed(viewer.getKeyCode(Canvas.RIGHT));
    write("c/pipe.png", red);
    awaitCentre(viewer, GREEN);
    // lets the loader finish its read of the previous image
    write("c/pipe.png", red);
  }

  @Test
  public void fileThatCannotBeOpenedShowsTheErrorAlert() throws Exception {
    write("c/gone.bin", junk(10));
    List folder = openC();
    // The file is deleted after the folder was listed, so picking it fails to open.
    new File(FILES, "c/gone.bin").delete();
    Alert error = (Alert) await(pick(folder, "gone.bin"), Alert.class);
    assertSame(AlertType.ERROR, error.getType());
    assertTrue(error.getString(), error.getString().indexOf("Exception") >= 0);
    press("Ok");
    // Ok on the error alert returns to the same folder list.
    assertSame(folder, await(error, List.class));
  }

  /** Starts the app and opens the folder c/. */
  private List openC() throws Exception {
    start();
    // Ok dismisses the about alert and shows the list of roots.
    List roots = (List) await(press("Ok"), List.class);
    return (List) await(pick(roots, "c/"), List.class);
  }

  private void awaitCentre(ImagesViewCanvas canvas, int rgb) throws InterruptedException {
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    int[] centre = new int[1];
    for (int i = 0; i < 100 && (centre[0] & 0xFFFFFF) != rgb; i++) {
      Thread.sleep(50);
      canvas.paint(screen.getGraphics());
      // Reads the one pixel at the canvas centre into centre[0].
      screen.getRGB(centre, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
    }
    assertEquals(rgb, centre[0] & 0xFFFFFF);
  }

  /**
   * Deterministic filler whose values repeat every 251 bytes.
   */
  private static byte[] junk(int length) {
    byte[] junk = new byte[length];
    for (int i = 0; i < length; i++)
      junk[i] = (byte) (i % 251);
    return junk;
  }

  private static void write(String name, byte[]... parts) throws IOException {
    OutputStream out = new FileOutputStream(new File(FILES, name));
    for (int i = 0; i < parts.length; i++)
      out.write(parts[i]);
    out.close();
  }

  private static byte[] read(String name) throws IOException {
    return Files.readAllBytes(new File(FILES, name).toPath());
  }
}
