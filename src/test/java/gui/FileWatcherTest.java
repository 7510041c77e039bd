/*
 * Checks ExploreMIDlet's folder browser in the emulator: roots list c/, e/, f/; folder e/ lists
 * subfolders with a trailing slash ahead of files, each group sorted by name; BACK reselects the
 * row of the folder just left; and the next start reopens the folder and row of the last exit.
 */
package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cynolia.EmulatorTest;

import java.io.File;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

public class FileWatcherTest extends EmulatorTest {

  static final String BACK = "Tr\u01a1\u0309 v\u00ea\u0300";
  static final String[] ROOTS = {"c/", "e/", "f/"};
  static final String[] FOLDER_E = {"a/", "b/", "x.bin", "z.bin"};

  @Before
  public void makeFolders() throws Exception {
    // Created out of order so that FOLDER_E's order must come from the browser itself.
    new File(FILES, "f").mkdirs();
    new File(FILES, "e/b").mkdirs();
    new File(FILES, "e/z.bin").createNewFile();
    new File(FILES, "e/a").mkdirs();
    new File(FILES, "e/x.bin").createNewFile();
  }

  @Test
  public void backReselectsTheParentRowAlsoAfterAFileWasFiltered() throws Exception {
    start();
    List roots = (List) await(press("Ok"), List.class);
    assertArrayEquals(ROOTS, rows(roots));
    List folder = (List) await(pick(roots, "e/"), List.class);
    assertArrayEquals(FOLDER_E, rows(folder));
    ImagesViewCanvas viewer = (ImagesViewCanvas) await(pick(folder, "x.bin"), ImagesViewCanvas.class);
    viewer.keyPressed(viewer.getKeyCode(ImagesViewCanvas.FIRE));
    await(viewer, List.class);
    roots = (List) await(press(BACK), List.class);
    assertArrayEquals(ROOTS, rows(roots));
    // Row 1 is e/, the folder just left.
    assertEquals(1, roots.getSelectedIndex());
    press(BACK);
    awaitEnd();
  }

  @Test
  public void theNextStartOpensTheFolderAndRowOfTheLastExit() throws Exception {
    start();
    List folder = (List) await(pick((List) await(press("Ok"), List.class), "e/"), List.class);
    // Row 3 is z.bin, which the next start must reselect.
    folder.setSelectedIndex(3, true);
    midlet.destroyApp(true);
    awaitEnd();

    start();
    folder = (List) await(press("Ok"), List.class);
    assertArrayEquals(FOLDER_E, rows(folder));
    assertEquals(3, folder.getSelectedIndex());
    List roots = (List) await(press(BACK), List.class);
    assertEquals(1, roots.getSelectedIndex());
    press(BACK);
    awaitEnd();

    start();
    // The last exit was BACK from the roots, so this start shows the roots again.
    assertArrayEquals(ROOTS, rows((List) await(press("Ok"), List.class)));
  }
}
