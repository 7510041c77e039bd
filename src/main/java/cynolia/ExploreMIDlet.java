/*
 * Runs one filtering pass per chosen file: an about alert leads to the file watcher, the chosen
 * name is filtered on a background thread while a progress canvas shows, and the matches are then
 * listed in an image view. The constructor wires each screen's exit or stop action back to a
 * method here and registers the signatures with the shared FileFilter. startFilter calls checkNext
 * until it returns false or a stop is requested, and writes each match to a numbered file in a
 * folder named after the input path. foundFiles is the image canvas's own vector, so names added
 * here are what that canvas lists.
 */
package cynolia;

import filter.EmptyOutputStream;
import filter.FileFilter;

import gui.FileWatcher;
import gui.FilterProgressCanvas;
import gui.ImagesViewCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that asks for the name of a file to filter PNG images from, and
 * saves the found images into a ".foundpng" folder next to the filtered
 * file if the FileConnection API is available.
 */
public class ExploreMIDlet extends MIDlet implements CommandListener {
    /**
     * The three signature arrays are parallel. Index i of each gives the type name, start marker
     * and end marker that go together to addSignature, so the arrays must keep equal lengths.
     */
    public static final String[] SIGNATURE_TYPES = {
        "png",
    };
	
    public static final byte[][] SIGNATURE_STARTS = {
        { (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A },
    };
	
    public static final byte[][] SIGNATURE_ENDS = {
        { 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82 },
    };

    public static final Command COMMAND_RUN = new Command("Ok", Command.OK, 1);
    public static final Command COMMAND_EXIT = new Command("Thoa\u0301t", Command.EXIT, 2);
    
    /**
     * Shown first at start and reused to report any exception from startFilter, where its text and
     * type are set to the error and not set back.
     */
    private Alert aboutAlert = 
	new Alert("PNG Filter v1.0", "(c) Kestrum , H\u00f4\u0303 tr\u01a1\u0323 ti\u0300m ki\u00ea\u0301m hi\u0300nh a\u0309nh \u0111i\u0323nh da\u0323ng PNG trong b\u00e2\u0301t ky\u0300 t\u00ea\u0323p tin. Translated by Orlenda!", 
		  null, AlertType.INFO);
    
    public FileWatcher fswatcher;
    
    public String fileName;
    
    private FilterProgressCanvas filterProgressCanvas;
    
    /**
     * Written by doStopAction and read by the loop in startFilter, which runs on the thread
     * started in watcherExitAction.
     */
    private volatile boolean operationCanceled;
    
    private FileFilter fileFilter;
    
    private ImagesViewCanvas viewCanvas;
    
    /**
     * This is the same Vector object that viewCanvas holds. Its size also numbers the next output
     * file.
     */
    private Vector foundFiles;

    public ExploreMIDlet() {
	aboutAlert.addCommand(COMMAND_EXIT);
	aboutAlert.addCommand(COMMAND_RUN);
	// Both commands reach commandAction, which acts only when this alert is the source.
	aboutAlert.setCommandListener(this);
	fswatcher = new FileWatcher(Display.getDisplay(this));
	fswatcher.setExitAction(new Runnable() {
		public void run() {
		    watcherExitAction();
		}
		});
	filterProgressCanvas = new FilterProgressCanvas();
	filterProgressCanvas.setStopAction(new Runnable() {
		public void run() {
		    doStopAction();
		}
		});
	fileFilter = new FileFilter();
	fileFilter.setProgressChecker(filterProgressCanvas);
	for (int i = 0; i < SIGNATURE_TYPES.length; i++) {
	    fileFilter.addSignature(SIGNATURE_TYPES[i], SIGNATURE_STARTS[i], SIGNATURE_ENDS[i]);
	}
	viewCanvas = new ImagesViewCanvas();
	foundFiles = viewCanvas.getImagesVector();
	viewCanvas.setExitAction(new Runnable() {
		public void run() {
		    doExitAction();
		}
		});
    }

    public void startApp() {
	Display.getDisplay(this).setCurrent(aboutAlert);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
	// Also reached from the alert's exit command and when the watcher returns no name.
	fswatcher.unalloc();
	notifyDestroyed();
    }
    
    //Use JSR-75
    public void startFilter(String path) {
	// Either slash counts as a separator. The name after the separator is shown, so "dir/a.bin" gives
	// "a.bin"; with no separator the whole path is used.
	int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
	String fileNameOnly = null;
	if (separator < 0) fileNameOnly = path;
	else fileNameOnly = path.substring(separator + 1);

	InputConnection connection = null;
	InputStream stream = null;

	try {
	    connection = (InputConnection) Connector.open(path);
	    stream = connection.openInputStream();
	    
	    boolean hasFileApi = false;
	    
	    try {
		// Probes for the optional file API by class name. Any Throwable leaves hasFileApi false,
		// and the stream is still read.
		Class.forName("javax.microedition.io.file.FileConnection");
		
		hasFileApi = true;
	    } catch (Throwable t) {}
	    
	    long size = -1;
	    
	    if (hasFileApi) {
		size = ((FileConnection) connection).fileSize();
	    }
	    
	    // A negative fileSize falls back to available(), and a result of zero or less sets the
	    // total to -1. For example, fileSize 2048 keeps 2048, while -1 with available 0 gives -1.
	    if (size < 0 && (size = stream.available()) <= 0) {
		filterProgressCanvas.setTotalProgress(-1);
	    } else {
		filterProgressCanvas.setTotalProgress(size);
	    }
	    filterProgressCanvas.setCurrentProgress(0);
	    filterProgressCanvas.setFileName(fileNameOnly);
	    
	    // This is cleared for each run before the progress canvas shows, so a stop pressed there is
	    // kept; doStopAction sets it from the progress canvas to end the loop after the current match.
	    operationCanceled = false;
	    
	    Display.getDisplay(this).setCurrent(filterProgressCanvas);
	    fileFilter.startFilter(stream);
	    
	    // Each true from checkNext marks one match, which copyToOutput then writes to a file, or
	    // to an EmptyOutputStream when there is no file API.
	    while (!operationCanceled && fileFilter.checkNext()) {
		if (hasFileApi) {
		    FileConnection outputConnection = null;
		    
		    try {
			// A failure to open or create the folder is only printed, and the file write below is
			// still tried.
			outputConnection = (FileConnection) Connector.open(path + ".foundpng/");

			if (!outputConnection.exists()) {
			    outputConnection.mkdir();
			}
		    } catch (IOException ioe) {
			ioe.printStackTrace();
		    } finally {
			if (outputConnection != null) {
			    try {outputConnection.close();} catch (IOException ie) {}
			}
		    }
		    
		    OutputStream outputStream = null;
		    
		    try {
			// The name uses the count before it grows, so the first match is file0.png and the
			// second is file1.png. An existing file of that name is deleted and created again.
			outputConnection = (FileConnection) Connector.open(path + ".foundpng/file" + foundFiles.size() + ".png");
			
			if (outputConnection.exists()) {
			    outputConnection.delete();
			}
			outputConnection.create();
			outputStream = outputConnection.openOutputStream();
			
			fileFilter.copyToOutput(outputStream);
		    } catch (IOException ioe) {
			ioe.printStackTrace();
		    } finally {
			if (outputConnection != null) {
			    try {outputConnection.close();} catch (IOException ie) {}
			}
			if (outputStream != null) {
			    try {outputStream.close();} catch (IOException ie) {}
			}
		    }
		} else {
		    fileFilter.copyToOutput(new EmptyOutputStream());
		}
		
		// The name is recorded even without the file API or after a failed write. size() is read
		// before addElement, so it gives the same index as the file name above.
		foundFiles.addElement(path + ".foundpng/file" + foundFiles.size() + ".png");
		filterProgressCanvas.incrementFilesFound();
	    }
	    
	    Display.getDisplay(this).setCurrent(viewCanvas);
	} catch (Exception e) {
	    e.printStackTrace();
	    aboutAlert.setString(e.toString());
	    aboutAlert.setType(AlertType.ERROR);
	    Display.getDisplay(this).setCurrent(aboutAlert);
	} finally {
	    if (stream != null) {
		try {stream.close();} catch (IOException ie) {}
	    }
	    if (connection != null) {
		try {connection.close();} catch (IOException ie) {}
	    }
	    // This runs on success and on failure, so the filter input and the progress counters are
	    // reset before the next file is picked.
	    fileFilter.resetInput();
	    filterProgressCanvas.resetProgress();
	}
    }
    
    public void watcherExitAction() {
	fileName = fswatcher.getFileName();
	
	if (fileName != null) {
	  new Thread(new Runnable() {
		public void run() {
		    startFilter("file:///" + fileName);
		}
	      }).start();
	} else {
	  destroyApp(false);
	}
    }
    
    public void doStopAction() {
	operationCanceled = true;
    }
    
    public void doExitAction() {
	// Clearing the shared vector empties the view's list and restarts numbering at file0, so
	// filtering the same file again overwrites the earlier outputs.
	foundFiles.removeAllElements();
	fswatcher.showWatcher();
    }

    public void commandAction(Command command, Displayable displayable) {
	if (displayable == aboutAlert) {
	  if (command == COMMAND_EXIT) {
	      destroyApp(false);
	  } else if (command == COMMAND_RUN) {
	      fswatcher.showWatcher();
	  }
	}
    }
}
