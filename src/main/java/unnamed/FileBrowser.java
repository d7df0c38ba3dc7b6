package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class FileBrowser extends CommandCanvas implements CommandListener, UiCommands, CommandHandler {

	private LogCanvas log4 = LogCanvas.getInstance();

	private String path;
	private String header;
	private Displayable previousScreen;

	public Image checkedIcon;
	public Image uncheckedIcon;
	public Image folderIcon;

	private ObjectList selectedPaths;
	private Vector entries;
	private Vector selectedFlags;

	private int cursorOffset;
	private int scrollOffset3;
	private int visibleRows;

	// 0: files are picked, 1: a directory is picked
	private int mode = 0;
	public Object owner;
	public int availableSize;

	public ObjectList attachments;
	private Command createFolderCommand;
	private TextBox folderNameBox;

	/**
	 * Each element is a map wrapped in a SyncItem, and only its filename is kept, so preselection
	 * matches only if those names use the same URL form that fullUrl builds.
	 */
	public FileBrowser(ObjectList selectedPaths) {
		this();
		this.selectedPaths = new ObjectList();
		ElementIterator it = selectedPaths.iterator();
		while (it.hasMore()) {
			SyncItem syncItem = new SyncItem((IntObjectMap)it.next());
			this.selectedPaths.add(syncItem.getFilename());
		}
	}

	public FileBrowser() {
		this(0);
	}

	public FileBrowser(int mode) {
		this.mode = mode;
		setTitle(Localizer.getString("fileBrowser"));

		// A remembered last path from the shared app config opens the browser there; an empty or
		// null value falls back to "/", which lists the file system roots.
		if (Z7Socrates.appConfig.lastPath != null
				&& Z7Socrates.appConfig.lastPath.length() != 0) {
			path = Z7Socrates.appConfig.lastPath;
		} else {
			path = "/";
		}

		selectedPaths = new ObjectList();
		entries = new Vector();
		selectedFlags = new Vector();
		cursorOffset = 0;
		scrollOffset3 = 0;
		previousScreen = Z7Socrates.getCurrentDisplayable();

		int currentLineHeight = Fonts.plainFont.getHeight();
		// One line is taken by the header, so a 200-pixel screen with 20-pixel lines gives 9 rows;
		// DOWN scrolls once the cursor reaches visibleRows - 1.
		visibleRows = getHeight() / currentLineHeight - 1;

		// The sprite holds two icons side by side: the left half is copied as the unchecked box,
		// and drawing at minus half the width puts the right half into the checked one.
		Image checkboxes = ImageLoader.loadImage("checkbox_onoff.png");
		uncheckedIcon = Image.createImage(checkboxes.getWidth() / 2,
				checkboxes.getHeight());
		Graphics g = uncheckedIcon.getGraphics();
		g.drawImage(checkboxes, 0, 0, Graphics.LEFT | Graphics.TOP);
		checkedIcon = Image.createImage(checkboxes.getWidth() / 2, checkboxes
				.getHeight());
		g = checkedIcon.getGraphics();
		g.drawImage(checkboxes, -checkboxes.getWidth() / 2, 0,
				Graphics.LEFT | Graphics.TOP);

		folderIcon = ImageLoader.loadImage("folder.png");

		createFolderCommand = new Command(
				Localizer.getString("commandCreateFolder"), Command.SCREEN, 3);

		// At the root, Back and (in mode 1) Done and Create Folder are withheld, because a root
		// list has no parent and is not a folder to pick; changeDirectory applies the same rules
		// on every move.
		if (path != null && !path.equals("/")) {
			addCommand(backCommand);
		}
		if (mode == 0 || !path.equals("/")) {
			addCommand(UiCommands.doneCommand);
		}
		addCommand(cancelCommand);
		if (mode == 1 && !path.equals("/")) {
			addCommand(createFolderCommand);
		}
		setCommandListener(this);
	}

	public void paintContent(Graphics g) {
		drawStatusBar(g);
	}

	private void drawStatusBar(Graphics g) {
		g.setColor(0x000000);
		g.setFont(Fonts.plainFont);
		final int currentLineHeight = Fonts.plainFont.getHeight();
		// Row i is drawn at (i - scrollOffset3 + 1) line heights, leaving the top line for the
		// header, and the highlighted row is cursorOffset + scrollOffset3.
		g.drawString(header, getWidth() / 2, 0, UiUtil
				.flipAnchor(Graphics.TOP | Graphics.HCENTER));
		if (entries != null) {
			for (int i = scrollOffset3; i < entries.size(); i++) {
				String entry = (String) entries.elementAt(i);

				if (i == cursorOffset + scrollOffset3) {
					g.setColor(0xb4b4b4);
					g.fillRect(0, (i - scrollOffset3) * currentLineHeight
							+ currentLineHeight, getWidth(), currentLineHeight);
					g.setColor(0x000000);
				}

				int iconOffset = (currentLineHeight - checkedIcon.getHeight()) / 2;
				Image icon = isDirectory(entry) || entry.equals("..") ? folderIcon
						: selectedPaths.contains(fullUrl(entry)) ? checkedIcon
								: uncheckedIcon;

				// In mode 1 file rows show no checkbox, since files can't be picked there.
				if (mode != 1 || icon == folderIcon) {
					g.drawImage(icon, UiUtil.mirrorPosition(0, getWidth()),
							(i - scrollOffset3) * currentLineHeight
									+ iconOffset + currentLineHeight, UiUtil
									.flipAnchor(Graphics.LEFT
											| Graphics.TOP));
				}
				g.drawString(entry, UiUtil.mirrorPosition(folderIcon.getWidth(),
						getWidth()), (i - scrollOffset3) * currentLineHeight
						+ currentLineHeight, UiUtil.flipAnchor(Graphics.LEFT
						| Graphics.TOP));
				// Stops once a row's top passes the screen bottom, so rows that are off screen are
				// not drawn.
				if ((i - scrollOffset3) * currentLineHeight + currentLineHeight > getHeight()) {
					break;
				}
			}
			UiUtil.drawVerticalScrollBar(g, entries.size(), visibleRows,
					scrollOffset3, 0, getHeight());
		}
	}

	private static boolean isDirectory(String path) {
		return path.endsWith("/");
	}

	/**
	 * The URL is also the key in selectedPaths, so a check mark survives leaving and re-entering a
	 * directory.
	 */
	private String fullUrl(String entry) {
		StringBuffer sb = new StringBuffer("file://localhost/");
		sb.append(path);
		sb.append(entry);
		return sb.toString();
	}

	public boolean handleKey(int keycode) {
		boolean result = false;
		if (handleGameAction(keycode)) {
			result = true;
		}
		// A directory change clears the flag instead of repainting, because loadDirectory repaints
		// itself once the new listing is in.
		if (skipRepaint) {
			skipRepaint = false;
		} else {
			repaint();
		}
		return result;
	}

	private boolean skipRepaint;

	private boolean handleGameAction(int keyCode) {
		if (getGameAction(keyCode) == Canvas.FIRE) {
			String entry = (String) entries.elementAt(cursorOffset
					+ scrollOffset3);
			// Entries ending in "/" are directories and are appended to path; ".." goes up one
			// level instead.
			if (isDirectory(entry)) {
				try {
					skipRepaint = true;
					changeDirectory(entry);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			} else if (entry.equals("..")) {
				try {
					skipRepaint = true;
					changeDirectory(entry);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return true;
			} else if (mode == 0) {
				String filename = fullUrl(entry);
				if (selectedPaths.contains(filename)) {
					selectedFlags.setElementAt(new Boolean(false), cursorOffset
							+ scrollOffset3);
					selectedPaths.remove(filename);
				} else {
					selectedFlags.setElementAt(new Boolean(true), cursorOffset
							+ scrollOffset3);
					selectedPaths.add(filename);
				}
				return true;
			}
		}

		else if (getGameAction(keyCode) == Canvas.DOWN
				&& scrollOffset3 + cursorOffset < entries.size() - 1) {
			// The cursor moves down within the visible rows; at the last visible row the list
			// scrolls instead, up to the last entry.
			if (cursorOffset < visibleRows - 1) {
				cursorOffset++;
			} else {
				scrollOffset3++;
			}
			return true;
		}

		else if (getGameAction(keyCode) == Canvas.UP
				&& (scrollOffset3 > 0 || cursorOffset >= 0)) {
			if (cursorOffset > 0) {
				cursorOffset--;
			} else if (scrollOffset3 > 0) {
				scrollOffset3--;
			}
			return true;
		}
		return false;
	}

	public void commandAction(Command command, Displayable d) {
		if (d == folderNameBox) {
			if (command == UiCommands.okCommand) {
				// The folder is created off the UI thread; on success getSoftKeyY relists the same
				// path, which also brings the browser back on screen.
				Thread t = new Thread() {
					public void run() {
						if (FileUtil.createFolder("file:///" + path
								+ folderNameBox.getString() + "/")) {
							getSoftKeyY();
							folderNameBox = null;
						} else {
							folderNameBox = null;
							Z7Socrates.showDisplayable(FileBrowser.this);
							showDialog(new MessageDialog(Localizer
									.getString("cannotCreateDirectory"),
									1024));
						}
					}
				};
				t.start();
			} else if (command == UiCommands.cancelCommand) {
				Z7Socrates.showDisplayable(FileBrowser.this);
				folderNameBox = null;
				return;
			}
		}
		if (command == UiCommands.backCommand) {
			// Back pressed on another screen, such as a media screen, first cancels it and returns
			// to the browser.
			if (d != this) {
				if (d instanceof MediaScreen) {
					((MediaScreen) d).cancel();
				}
				Z7Socrates.showDisplayable(this);
			}
			// Away from the root Back goes up one level and stays in the browser; only at the root
			// does it leave for the previous screen.
			if (path != null && !path.equals("/")) {
				try {
					changeDirectory("..");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			d = previousScreen;
		} else if (command == UiCommands.cancelCommand) {
			d = previousScreen;
		} else if (command == UiCommands.doneCommand) {
			if (previousScreen instanceof ComposeScreen) {
				// Sizes are summed to ask before attaching; 2500 bytes gives 2500 / 1024 = 2 and a
				// prompt in kB, 700 bytes a prompt in B, and 0 bytes skips the prompt. The answer
				// arrives in handleCommand, which hands over attachments.
				attachments = selectedFiles();
				long size = 0;
				ElementIterator it = attachments.iterator();
				while (it.hasMore()) {
					SyncItem item = (SyncItem) it.next();
					size += item.getAttachmentInfo().getFullSize();
				}
				if (size / 1024 > 0) {
					MessageDialog md = new MessageDialog(Localizer
							.getString("wantToAttach")
							+ " "
							+ size / 1024
							+ Localizer.getString("kB")
							+ "?", 16);
					md.fallbackListener = this;
					showDialog(md);
					return;
				} else if (size > 0) {
					MessageDialog md = new MessageDialog(Localizer
							.getString("wantToAttach")
							+ " "
							+ size
							+ Localizer.getString("B") + "?",
							16);
					md.fallbackListener = this;
					showDialog(md);
					return;
				}
				d = previousScreen;
			} else if (owner instanceof MessageViewer) {
				// The owner gets the current directory path on its own thread, and the browser
				// stays shown.
				Thread t = new Thread() {
					public void run() {
						((MessageViewer) owner).dialPhone(path);
					}
				};
				t.start();
				return;
			} else {
				d = previousScreen;
			}
		} else if (command == UiCommands.playCommand) {
			((MediaScreen) d).play();
			return;
		} else if (command == createFolderCommand) {
			folderNameBox = new TextBox(Localizer
					.getString("createDirectory"), "", 128, TextField.URL
					| TextField.NON_PREDICTIVE);
			folderNameBox.addCommand(UiCommands.okCommand);
			folderNameBox.addCommand(UiCommands.cancelCommand);
			folderNameBox.setCommandListener(this);
			d = folderNameBox;
		} else {
			return;
		}
		Z7Socrates.showDisplayable(d);
	}

	private ObjectList selectedFiles() {
		ObjectList result = new ObjectList();
		for (int i = 0; i < selectedPaths.size(); i++) {
			String filename = (String) selectedPaths.get(i);
			FileConnection fc = null;
			try {
				// Each selected URL is opened read-only to read its size; a file that fails to
				// open is left out, and the connection is closed either way.
				fc = (FileConnection) Connector.open(filename, Connector.READ);
				result.add(new SyncItem(filename, (int) fc.fileSize(),
						(int) fc.fileSize(), ""));
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fc != null) {
					try {
						fc.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

	public void getSoftKeyY() {
		loadDirectory(path);
	}

	/**
	 * restoreOnFailure is the path to go back to if listing throws, so a failed move keeps the old
	 * path and listing.
	 */
	private void loadDirectory(final String restoreOnFailure) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				FileConnection fc = null;
				try {
					Vector entries = new Vector();
					Enumeration enu = null;
					// At the root the roots are listed instead of a directory, and in mode 1 Done
					// and Create Folder are removed.
					if ("/".equals(path)) {
						enu = FileSystemRegistry.listRoots();
						if (mode == 1) {
							removeCommand(UiCommands.doneCommand);
							removeCommand(createFolderCommand);
						}
					} else {
						log4.debug("accessing file:///" + path);
						fc = (FileConnection) Connector.open("file:///" + path);
						// A vanished directory sends the browser back to the root listing, started
						// on a fresh thread.
						if (!fc.exists()) {
							path = "/";
							loadDirectory(restoreOnFailure);
							return;
						}
						// Capped at the int range: a plain cast wraps above 2 GiB.
						long free = fc.availableSize();
						availableSize = free > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) free;
						if (availableSize < 0) {
							availableSize = -availableSize;
						}
						enu = fc.list();
						// Every non-root listing begins with "..", so a listing never starts empty
						// below a root.
						entries.addElement("..");
						selectedFlags.addElement(new Boolean(false));
					}
					// directories first, each group sorted case-insensitively
					Vector tmp = new Vector();
					int noDirs = 0;
					while (enu.hasMoreElements()) {
						String path = (String) enu.nextElement();
						int position = 0;
						if (path.charAt(path.length() - 1) == '/') {
							// Insertion sort: a directory is placed among the first noDirs slots,
							// and a file from noDirs on. Listing "b.txt", "x/", "A/" gives
							// [b.txt], then [x/, b.txt], then [A/, x/, b.txt].
							while (position < noDirs) {
								if (position < tmp.size()) {
									if (((String) tmp.elementAt(position))
											.toLowerCase().compareTo(
													path.toLowerCase()) < 0) {
										position++;
									} else {
										break;
									}
								} else {
									break;
								}
							}
							noDirs++;
						} else {
							position = noDirs;
							while (position < tmp.size()) {
								if (((String) tmp.elementAt(position))
										.toLowerCase().compareTo(
												path.toLowerCase()) < 0) {
									position++;
								} else {
									break;
								}
							}
						}
						if (position >= tmp.size()) {
							tmp.addElement(path);
						} else {
							tmp.insertElementAt(path, position);
						}
					}
					Enumeration entekenu = tmp.elements();
					while (entekenu.hasMoreElements()) {
						String path = (String) entekenu.nextElement();
						if (path.charAt(path.length() - 1) == '/') {
							entries.addElement(path);
							selectedFlags.addElement(new Boolean(false));
						} else if (selectedPaths.contains(fullUrl(path))) {
							entries.addElement(path);
							selectedFlags.addElement(new Boolean(true));
						} else {
							entries.addElement(path);
							selectedFlags.addElement(new Boolean(false));
						}
					}

					// The new list replaces the field in one assignment, so painting sees either
					// the old or the new listing, never a half-built one.
					FileBrowser.this.entries = entries;
					if (fc != null) {
						fc.close();
					}
				} catch (SecurityException s) {
					showDialog(new MessageDialog(Localizer
							.getString("notAllowedtoRead"),
							1024));
					Z7Socrates.showDisplayable(previousScreen);
					return;
				} catch (Throwable e) {
					log4.errorWithCause("FileBrowserDisplayable.doListing() "
							+ "caught a generic throwable: ", e);
					path = restoreOnFailure;
					return;
				} finally {
					if (fc != null) {
						try {
							fc.close();
						} catch (IOException e) {
						}
					}
				}
				log4.debug("Listing done");

				header = path;
				if (header.endsWith("/")) {
					header = header.substring(0, header.length() - 1);
				}

				int maxLength = getWidth() - 8;
				String trimHeader = ".../";
				boolean truncateAtEnd = false;
				// While path plus "/" is wider than the screen less 8 pixels, leading components
				// are dropped behind ".../": "a/b/c" becomes ".../b/c" and then ".../c". With no
				// "/" left, substring(-1) throws, and the catch trims the last name to fit, adding
				// "...".
				while (Fonts.plainFont.stringWidth(header + "/") > maxLength
						&& truncateAtEnd == false) {
					try {
						if (header.startsWith(trimHeader)) {
							header = header.substring(trimHeader.length());
						}
						header = trimHeader
								+ header.substring((header.indexOf("/") < 0) ? -1
										: header.indexOf("/") + 1);
					} catch (StringIndexOutOfBoundsException e) {
						int i = 0;
						while (Fonts.plainFont.stringWidth(trimHeader
								+ header.substring(0, i) + "...") < maxLength
								&& i < header.length()) {
							i++;
						}
						header = trimHeader + header.substring(0, i) + "...";
						truncateAtEnd = true;
					}
				}
				if (truncateAtEnd == false) {
					header += "/";
				}
				// Resets the cursor after this thread's listing completes; changeDirectory also
				// resets it at once on the calling thread.
				cursorOffset = 0;
				scrollOffset3 = 0;
				Z7Socrates.showDisplayable(FileBrowser.this);
				repaint();
			}
		});
		t.start();
	}

	private void changeDirectory(String entry) throws IOException {
		// Root entries come from listRoots and replace path whole; ".." trims the last component,
		// so "E:/docs/" becomes "E:/", and "E:/" becomes "/".
		String restoreOnFailure = path;
		if (path.equals("/")) {
			path = entry;
		} else if (entry.equals("..")) {
			if (path.equals("/")) {
				return;
			}
			int parentDir = path.substring(0, path.length() - 1).lastIndexOf(
					'/');
			if (parentDir != -1) {
				path = path.substring(0, parentDir + 1);
			} else {
				path = "/";
			}
		} else {
			StringBuffer pathbuf = new StringBuffer(path);
			pathbuf.append(entry);
			path = pathbuf.toString();
		}
		// The listing runs on its own thread, so the commands below are rebuilt before it
		// finishes.
		loadDirectory(restoreOnFailure);
		cursorOffset = 0;
		scrollOffset3 = 0;

		clearCommands();

		if (path != null && !path.equals("/")) {
			addCommand(backCommand);
		}
		if (mode == 0 || !path.equals("/")) {
			addCommand(UiCommands.doneCommand);
		}
		addCommand(cancelCommand);
		if (mode == 1 && !path.equals("/")) {
			addCommand(createFolderCommand);
		}
	}

	public void handleCommand(Command c, MessageDialog messageDialog) {
		// A ticked box on the dialog adds its type to the app config flags and saves the settings;
		// on Yes a compose screen receives the attachments and has item 8 selected.
		if (c == messageDialog.positiveCommand) {
			if (messageDialog.isChecked()) {
				Z7Socrates.appConfig
						.addFlags(messageDialog.type);
				Z7Socrates.getInstance().appState.dataStore
						.saveSettings(Z7Socrates.appConfig);
			}
			if (previousScreen instanceof ComposeScreen) {
				((ComposeScreen) previousScreen).setAttachments(attachments);
				((ComposeScreen) previousScreen).selectItem(8);
			}
			Z7Socrates.showDisplayable(previousScreen);
		}
		// The dialog is removed on every command, positive or not.
		CommandCanvas.removeDialog(messageDialog);
	}

	public void fireLeftSoftKey() {
		selectedPaths.clear();
	}

}
