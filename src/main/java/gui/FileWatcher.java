/*
 * Lets the user browse the device file system through JSR-75 and pick one file. The constructor
 * restores the last browse path, a stack of row indexes and the selected row from a record store,
 * and unalloc writes them back. showWatcher works on a new thread: a directory path gets a sorted
 * list, and a file path becomes the chosen file before the exit action runs. commandAction walks
 * into folders through openChild(name) and back up through openChild(null), pushing and popping
 * rows so that the folder just left is reselected.
 */
package gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class FileWatcher implements CommandListener, Runnable {

  public static final Command OK_COMMAND = new Command("Ok", Command.OK, 1);
  public static final Command BACK_COMMAND = new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 2);
  public static final Image FOLDER_IMAGE = loadImage("/res/dir.png");
  public static final Image UNKNOWN_IMAGE = loadImage("/res/unk.png");
  public static final Image PNG_IMAGE = loadImage("/res/png.png");
  public static final String STORE_NAME = "PNGFilter_filew_path";
  /**
   * Stack of list rows, one pushed for each folder entered and popped when going back; it is saved
   * and restored together with path.
   */
  private Vector indexes = new Vector();
  private RecordStore store;
  private Display display; 
  private Runnable exit;
  private String path;
  private String file;
  /**
   * Pending error text; showWatcherThis shows it once in the alert in front of the list and then
   * clears it.
   */
  private String message;
  private List list;
  private Alert error;
  /**
   * Row to preselect when a list is rebuilt; -1 skips preselection.
   */
  private int currentIndex;

  public FileWatcher(Display display) {
    this.display = display;
    
    this.error = new Alert("R\u00e2\u0301t ti\u00ea\u0301c!....", "", null, AlertType.ERROR);
    this.error.addCommand(OK_COMMAND);
    this.error.setCommandListener(this);

    try {
      // Record 1 holds a UTF path, an int count, that many row ints and the current row. An empty
      // store leaves path null and currentIndex 0, so browsing starts at the roots.
      store = RecordStore.openRecordStore(STORE_NAME, true);
      if (store.getNumRecords() > 0) {
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        indexes.removeAllElements();
        path = dis.readUTF();
        int count = dis.readInt();
        for (int i = 0; i < count; i++)
          indexes.addElement(new Integer(dis.readInt()));
        currentIndex = dis.readInt();
      }
    } catch (RecordStoreException rse) {
      this.message = "V ch\u01b0\u01a1ng tri\u0300nh. Vui lo\u0300ng li\u00ean h\u00ea\u0323 v\u01a1\u0301i ta\u0301c gia\u0309.\n" + "code.Part : " + this.getClass().getName() + "\n" + rse.getClass().getName() + ((rse.getMessage() != null) ? (" : " + rse.getMessage()) : "");
    } catch (java.io.IOException ioe) {
      System.out.println("warning! an i/o exception has been ocurred while reading filewatcher settings");
    } finally {
      // The store is open only while loading or saving; it is closed and nulled here whether the
      // read succeeded or not.
      if (store != null)
        try {
          this.store.closeRecordStore();
        } catch (RecordStoreException rse) {}
      store = null;
    }
  }

  /**
   * sets an action that will be executed when the watcher is left
   * (a file was chosen, back pressed at the top level, or an error confirmed)
   */
  public void setExitAction(Runnable exit) {
    this.exit = exit;
  }

  /**
   * returns filename choosed by user or null if no file was choosed
   * @return name of choosed file
   */
  public String getFileName() {
    return file;
  }

  public void showWatcher() {
    // The caller returns at once, and the listing I/O in buildList runs on the new thread.
    new Thread(this).start();
  }

  public void run() {
    showWatcherThis();
  }
  private void showWatcherThis() {
    // A null or "/"-terminated path shows a directory. Any other path was reached by selecting a
    // file.
    if ((path == null) || (path.endsWith("/"))) {
      file = null;
      // An existing list is reused, which keeps the parent list after a file pick. Only a null
      // list is rebuilt and preselected.
      if (list == null) {
        list = buildList();
        if (this.currentIndex >= 0)
          try {
            // An out-of-range index throws, and it is ignored here, so a stale saved row just
            // leaves the default selection.
            this.list.setSelectedIndex(currentIndex, true);
          } catch (Exception e) {
          }
      }
      if (message == null)
        display.setCurrent(list);
      else {
        this.error.setString(message);
        message = null;
        // The alert is shown first, and its OK command comes back to commandAction, which shows
        // the list again.
        display.setCurrent(this.error, list);
      }
    } else {
      // For example "E:/pics/a.png" becomes the file, and openChild(null) steps path back to
      // "E:/pics/" before the exit action runs.
      file = path;
      openChild(null);
      if (exit != null)
        exit.run();
    }
  }

  private List buildList() {
    String[] allNames = null;
    try {
      // If the file API class is missing this throws. The Throwable catch then leaves allNames
      // null, which gives an empty list.
      Class.forName("javax.microedition.io.file.FileConnection");
      Vector allNamesVector = new Vector();
      Enumeration e = null;
      // Roots come back in a form such as "E:/", so appending child names in openChild builds full
      // paths. list("*", true) includes hidden entries.
      if ((path == null) || (path.length() == 0)) {
        e = FileSystemRegistry.listRoots();
      } else {
        FileConnection c = null;
        try {
          c = (FileConnection) Connector.open("file:///" + path);
          e = c.list("*", true);
        } catch (Exception ex) {
          // An unreadable directory falls back to the roots and also resets path, so the next back
          // press exits.
          path = null;
          e = FileSystemRegistry.listRoots();
        } finally {
          if (c != null)
            c.close();
        }
      }
      if (e != null) {
        while (e.hasMoreElements())
          allNamesVector.addElement(e.nextElement());
      }
      allNames = new String[allNamesVector.size()];
      allNamesVector.copyInto(allNames);
    } catch (Throwable ef) {
    }
    // no file API or listing failed: show an empty list
    if (allNames == null)
      allNames = new String[0];
    // sorting
    for (int gap = allNames.length >> 1; gap > 0; gap >>= 1)
      for (int i = gap; i < allNames.length; i++) {
        int j = i;
        String temp = allNames[j];
        // Shell sort with gaps that halve each pass; 5 names use gaps 2 then 1. It orders rows by
        // compareNames.
        while ((j >= gap) && (compareNames(allNames[j - gap], temp) > 0)) {
          allNames[j] = allNames[j - gap];
          j -= gap;
        }
        allNames[j] = temp;
      }
      // Icons are picked by suffix only. They can be null if their resource failed to load,
      // because loadImage returns null.
      Image[] allImages = new Image[allNames.length];
      for (int i = 0; i < allImages.length; i++) {
        if (allNames[i].endsWith("/")) {
          allImages[i] = FOLDER_IMAGE;
        } else if (allNames[i].endsWith(".png") || allNames[i].endsWith(".PNG")) {
          allImages[i] = PNG_IMAGE;
        } else {
          allImages[i] = UNKNOWN_IMAGE;
        }
      }
      
       // An IMPLICIT list reports a row pick as List.SELECT_COMMAND to commandAction.
       List result = new List("Danh sa\u0301ch t\u00ea\u0323p tin", List.IMPLICIT, allNames, allImages);    
       result.addCommand(BACK_COMMAND);
       result.setCommandListener(this);
       return result;
   }

  /**
   * Folders, which end in "/", sort before files. Within each group compareTo orders by char code,
   * so "B.png" comes before "a.png".
   */
  private int compareNames(String o1, String o2) {
    if (o1.endsWith("/")) {
      if (o2.endsWith("/"))
        return o1.compareTo(o2);
      else
        return -1;
    }
    if (o2.endsWith("/"))
      return 1;
    return o1.compareTo(o2);
  }

  /**
   * Each char is rebuilt from two bytes, high byte first; 0x00,0x41 gives 'A'. An odd length
   * throws.
   */
  private String bytes2String(byte[] buffer) {
    if ((buffer.length & 0x01) != 0)
      throw new IllegalArgumentException("byte array is not convertible to char array because byte array's length is not odd");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < buffer.length >> 1; i++)
      sb.append((char) (((buffer[i << 1] & 0xFF) << 8) | (buffer[(i << 1)+ 1] & 0xFF)));
    return sb.toString();
  }

  /**
   * Inverse of bytes2String: 'A' becomes 0x00,0x41, and the output is always twice the string
   * length.
   */
  private byte[] string2Bytes(String str) {
    byte[] buffer = new byte[str.length() << 1];
    for (int i = 0; i < str.length(); i++) {
      buffer[i << 1] = (byte) (str.charAt(i) >> 8);
      buffer[(i << 1)+ 1] = (byte) str.charAt(i);
    }
    return buffer;
  }

  /**
   * With null this goes up one level. The search starts at length-2 so the trailing "/" is
   * skipped: "E:/pics/" becomes "E:/", and "E:/" has no earlier "/" so it becomes null. It returns
   * false only when already at the roots, and a non-null name always returns true.
   */
  public boolean openChild(String name) {
    if (name == null) {
      if ((path == null) || (path.length() == 0))
        return false;
      int index = path.lastIndexOf('/', path.length() - 2);
      if (index < 0)
        path = null;
      else
        path = path.substring(0, index + 1);
      return true;
    }
    if (path == null)
      path = name;
    else
      path += name;
    return true;
  }

  /**
   * The selected row is read before saving. The store is deleted and recreated, so the single
   * record added gets id 1, the one the constructor reads. A null path leaves the store empty.
   */
  public void unalloc() {
    if (list != null)
      currentIndex = list.getSelectedIndex();

    try {
      try {
        RecordStore.deleteRecordStore(STORE_NAME);
      } catch (RecordStoreException rse) {
      }
      this.store = RecordStore.openRecordStore(STORE_NAME, true);
      if (path != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(path);
        dos.writeInt(indexes.size());
        for (int i = 0; i < indexes.size(); i++)
          dos.writeInt(((Integer) indexes.elementAt(i)).intValue());
        dos.writeInt(currentIndex);
        byte[] save = baos.toByteArray();
        this.store.addRecord(save, 0, save.length);
      }
    } catch (RecordStoreException rse) {
      this.message = "V ch\u01b0\u01a1ng tri\u0300nh. Vui lo\u0300ng li\u00ean h\u00ea\u0323 v\u01a1\u0301i ta\u0301c gia\u0309.\n" + "code.Part : " + this.getClass().getName() + rse.getClass().getName() + ((rse.getMessage() != null) ? (" : " + rse.getMessage()) : "");
    } catch (java.io.IOException ioe) {
      System.out.println("warning! an i/o exception has been ocurred while writing filewatcher settings");
    } finally {
      if (this.store != null)
        try {
          this.store.closeRecordStore();
        } catch (RecordStoreException rse) {
        }
      this.store = null;
    }
  }

  public void commandAction(Command c, Displayable d) {
    if (d == list) {
      if (c == List.SELECT_COMMAND) {
        int selected = list.getSelectedIndex();
        // Invalid rows are ignored. openChild(name) always succeeds, so the only early return here
        // comes from the bounds checks.
        if ((selected < 0) || (selected >= list.size()) || !openChild(list.getString(selected)))
          return;
        // Only a folder is entered: its row is pushed so that going back up can reselect it through
        // restoreIndex, and it needs a new list. For a file the old list is kept, and showWatcherThis
        // hands the file over.
        if (path.endsWith("/")) {
          storeIndex(selected);
          list = null;
        }
        // The new folder list starts without preselection. For a file the kept list is shown
        // unchanged.
        currentIndex = -1;
        showWatcher();
      } else if (c == BACK_COMMAND) {
        if (path == null) { // Back from main directory to main menu
          if (this.exit != null)
            exit.run();
        } else {
          if (!openChild(null))
            return;
          list = null;
          // Pops the row of the folder just left so the parent list reselects it; an empty stack
          // gives row 0.
          currentIndex = restoreIndex();
          showWatcher();
        }
      }
    }
    // Confirming an error shows the list again if one exists, otherwise it leaves through the exit
    // action.
    if ((d == this.error) && (c == OK_COMMAND))
      if (list != null) {
        this.currentIndex = -1;
        showWatcher();
      } else if (exit != null)
        exit.run();
  }

  private void storeIndex(int index) {
    indexes.addElement(new Integer(index));
  }

  private int restoreIndex() {
    if (indexes.size() == 0)
      return 0;
    int result = ((Integer) indexes.lastElement()).intValue();
    indexes.setSize(indexes.size() - 1);
    return result;
  }
  
  /**
   * A missing or unreadable resource yields null rather than an exception, so class loading does
   * not fail.
   */
  private static Image loadImage(String name) {
     Image i = null;
     try {
        i = Image.createImage(name);
     } catch (Exception e1) {
        // ignored, image stays null
     }
     return i;
  }
}
