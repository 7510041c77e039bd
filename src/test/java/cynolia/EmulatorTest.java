package cynolia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ExploreMIDlet in the headless emulator, on a phone file system under target/, and works
 * its screens as the emulator does.
 */
public abstract class EmulatorTest {

  /**
   * Kept absolute so the emulator's files land under target/ whatever the working directory.
   */
  protected static final File HOME = new File("target/phone").getAbsoluteFile();
  protected static final File FILES = new File(HOME, ".microemulator/filesystem");

  static {
    // Set in a static block, before any test starts the emulator.
    System.setProperty("user.home", HOME.getPath());
    System.setProperty("microedition.profiles", "MIDP-2.0");
  }

  protected ExploreMIDlet midlet;

  @Before
  public void clearPhone() {
    // Also removes the record stores, so no test sees the place saved on another test's exit.
    delete(new File(HOME, ".microemulator"));
    new File(FILES, "c").mkdirs();
  }

  @After
  public void endApp() {
    // Tests that already ended the app with awaitEnd are skipped here.
    if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet)
      midlet.destroyApp(true);
  }

  /** Starts the MIDlet as the emulator does, with its record stores kept in files. */
  protected Displayable start() throws Exception {
    // With "--rms file" the record stores are files under HOME, so they outlive a restart within
    // one test.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--impl",
        "org.microemu.cldc.file.FileSystem", "cynolia.ExploreMIDlet"});
    midlet = (ExploreMIDlet) MIDletBridge.getCurrentMIDlet();
    return await(null, Displayable.class);
  }

  /** Waits for the current screen to be of the type and other than the old one. */
  protected Displayable await(Displayable old, Class type) throws InterruptedException {
    // Up to 100 tries of 50 ms, about 5 seconds in all.
    for (int i = 0; i < 100; i++) {
      Displayable current = Display.getDisplay(midlet).getCurrent();
      if (current != old && type.isInstance(current))
        return current;
      Thread.sleep(50);
    }
    fail("no new " + type.getName() + " shown");
    return null;
  }

  protected void awaitEnd() throws InterruptedException {
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++)
      Thread.sleep(50);
    assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
  }

  /** Presses the screen's command with this label, as the emulator's soft key does. */
  protected Displayable press(String label) throws Exception {
    Displayable shown = Display.getDisplay(midlet).getCurrent();
    Vector commands = (Vector) call(shown, "getCommands");
    for (int i = 0; i < commands.size(); i++) {
      Command command = (Command) commands.elementAt(i);
      if (command.getLabel().equals(label)) {
        ((CommandListener) call(shown, "getCommandListener")).commandAction(command, shown);
        // Returns the pressed screen, so it can be passed to await as the old one.
        return shown;
      }
    }
    fail("no command " + label);
    return null;
  }

  /** Picks the row with this name in the file list, and returns that list. */
  protected List pick(List list, String name) throws Exception {
    for (int i = 0; i < list.size(); i++)
      if (list.getString(i).equals(name)) {
        list.setSelectedIndex(i, true);
        // Sends SELECT_COMMAND to the midlet's fswatcher, as the list's select key would.
        midlet.fswatcher.commandAction(List.SELECT_COMMAND, list);
        return list;
      }
    fail("no row " + name);
    return null;
  }

  protected static String[] rows(List list) {
    String[] rows = new String[list.size()];
    for (int i = 0; i < rows.length; i++)
      rows[i] = list.getString(i);
    return rows;
  }

  /** A real PNG of one colour. */
  protected static byte[] png(int width, int height, int rgb) throws IOException {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++)
        image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  private static Object call(Displayable shown, String name) throws Exception {
    // getDeclaredMethod only finds methods declared on Displayable itself, and setAccessible opens
    // them for the call.
    Method method = Displayable.class.getDeclaredMethod(name);
    method.setAccessible(true);
    return method.invoke(shown);
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    for (int i = 0; children != null && i < children.length; i++)
      delete(children[i]);
    // Children go first, since File.delete fails on a folder that is not empty.
    file.delete();
  }
}
