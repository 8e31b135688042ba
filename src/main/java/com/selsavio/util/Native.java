/*
 * Gathers the platform-dependent behaviour the desktop client needs: layout metrics chosen once in
 * a static initializer, OS version checks, per-user data, log, preference and document folders,
 * ODBC data source discovery, and small SWT adjustments. Most methods branch on the same Windows,
 * Mac and Linux tests, then throw or fall back to a default on other systems. Folder and data
 * source lookups run system tools or helper programs, or reach Mac file APIs by reflection, and
 * turn the output into paths or sorted name lists. platformSetup reads the system menu from
 * SwtThread's display, so it needs that display to exist first.
 */
package com.selsavio.util;

import com.sun.management.OperatingSystemMXBean;
import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.ApplicationProvider;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.ui.about.AboutController;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Native {
	/**
	 * General logger for failures.
	 */
	private static Logger log = Logger.getLogger(Native.class);
	/**
	 * Named "trace" logger that records the external commands run and their raw output.
	 */
	private static Logger trace = Logger.getLogger("trace");

    /**
     * Layout metrics set by the static initializer below; on a platform that matches none of its
     * branches they all stay 0 and rightSideCancel stays false.
     */
    public static int H_MARGIN, V_MARGIN, H_SPACING, V_SPACING, V_MINIMAL_SPACING = 0, V_FRIEND_SPACING,
    		BUTTON_SML, BUTTON_MED, BUTTON_LRG, DIALOG_ICON_SIZE;
    public static boolean rightSideCancel;
    public static final int DIALOG_WIDTH = 380;

    // Platform-specific layout metrics.
    static {
        // Windows and Linux derive spacing from the margin with integer division: H_SPACING = 15 /
        // 2 = 7 and V_FRIEND_SPACING = 15 / 2 = 7. The two branches differ only in the three
        // button widths.
        if (CoreUtil.isWindows()) {
            H_MARGIN = 15;
            V_MARGIN = 15;
            H_SPACING = H_MARGIN / 2;
            V_SPACING = V_MARGIN;
            V_FRIEND_SPACING = V_SPACING / 2;
            V_MINIMAL_SPACING = 4;
            BUTTON_SML = 80;
            BUTTON_MED = 120;
            BUTTON_LRG = 150;
            DIALOG_ICON_SIZE = 40;
            rightSideCancel = true;
        } else if (CoreUtil.isMac()) {
            H_MARGIN = 15;
            V_MARGIN = 15;
            H_SPACING = 8;
            V_SPACING = 15;
            V_FRIEND_SPACING = 6;
            V_MINIMAL_SPACING = 0;
            BUTTON_SML = 110;
            BUTTON_MED = 130;
            BUTTON_LRG = 160;
            DIALOG_ICON_SIZE = 45;
            rightSideCancel = false;
        } else if (isLinux()) {
            H_MARGIN = 15;
            V_MARGIN = 15;
            H_SPACING = H_MARGIN / 2;
            V_SPACING = V_MARGIN;
            V_FRIEND_SPACING = V_SPACING / 2;
            V_MINIMAL_SPACING = 4;
            BUTTON_SML = 110;
            BUTTON_MED = 130;
            BUTTON_LRG = 160;
            DIALOG_ICON_SIZE = 40;
            rightSideCancel = true;
        }
    }

	/**
	 * Adds a directory on the native filesystem to the Finder or Explorer.
	 * 
	 * @param folder
	 * @throws UnsupportedOperationException
	 */
    public static void revealFolder(@NotNull File folder) {
        // Both branches resolve the canonical path first, which can throw IOException for an
        // unresolvable folder. That and any launch failure are logged and rethrown as an
        // AssertionError. Other platforms get an UnsupportedOperationException, which the
        // IOException catch does not intercept.
        try {
            if (CoreUtil.isWindows()) {
                Runtime.getRuntime().exec(new String[] {"explorer", folder.getCanonicalPath()});
            } else if (CoreUtil.isMac()) {
            	ShellCommand command = new ShellCommand("open", folder.getCanonicalPath());
                command.exec();
            } else {
            	throw new UnsupportedOperationException("Platform not supported.");
            }
        } catch (IOException e) {
            log.error(e, e);
            throw new AssertionError("Unable to open directory.");
        }
    }
    
    /**
     * Opens an URL in the default web browser.
     * 
     * @param url URL to open. Should be fully specified (http://...)
     * @throws UnsupportedOperationException
     */
	public static void openURL(@NotNull String url) {
		try {
			if (CoreUtil.isWindows()) {
            	if (url.startsWith("file://")) {
            		url = url.substring(7);
            	}
            	String cmd[] = { "rundll32", "url.dll,FileProtocolHandler", url };
		        trace.info("Running " + Debug.dump(cmd));
            	Runtime.getRuntime().exec(cmd);
			} else if (CoreUtil.isMac()) {
				Runtime.getRuntime().exec(new String[] {"open", url });
			} else if (isLinux()) {
				// Each candidate is probed with which. The loop does not stop at a hit, so the
				// last one found wins. If none is installed, nothing is opened and no error is
				// shown.
				String[] browsers = {"firefox", "opera", "konqueror", "epiphany",
				"mozilla", "netscape" };
				String browser = null;
				for (String b : browsers)
				    if (Runtime.getRuntime().exec(
				        new String[] {"which", b }).waitFor() == 0)
				        browser = b;
				if (browser != null)
				    Runtime.getRuntime().exec(new String[] {browser, url } );
			} else {
				throw new UnsupportedOperationException("Platform not supported.");
			}
		} catch (Exception e) {
			log.error(e, e);
			Application.getSharedApplication().displayErrorDialog("ReadyShipper was unable to open your default web browser. Please visit the URL: " + url, false);
		}
	}
	
	@NotNull
	public static String getOs() {
		// Name and version joined by a single space.
		return System.getProperty("os.name") + " " + System.getProperty("os.version");
	}
	
	public static boolean isLeopardOrSnow() {
		if (!CoreUtil.isMac()) {
			return false;
		}
		String version = System.getProperty("os.version");
		// indexOf(...) == 0 is a prefix test, so "10.6.8" matches while "10.10" does not.
		return version.indexOf("10.5") == 0 || version.indexOf("10.6") == 0;
	}

    public static boolean isLionOrAbove() {
        if (!CoreUtil.isMac()) {
            return false;
        }
        return !isLeopardOrSnow();
    }

	public static boolean isYosemite() {
		// Prefix test on os.version, so "10.10.5" matches.
		return CoreUtil.isMac() && System.getProperty("os.version").indexOf("10.10") == 0;
	}

	public static boolean isLinux() {
		// Case-insensitive match against the whole os.name, not a substring test.
		return System.getProperty("os.name").toUpperCase().equals("LINUX");
	}

	public static boolean isWindows2000() {
		return CoreUtil.isWindows() && System.getProperty("os.name").toUpperCase().contains("2000");
	}

	public static boolean isWindowsVistaOrAbove() {
		try {
			// Only the major number counts: "6.1" splits into ["6", "1"], and 6 >= 6 gives true. A
			// missing property or a non-numeric major lands in the catch and yields false.
			String[] version = System.getProperty("os.version").split("\\.");   // split between dots
			return CoreUtil.isWindows() && version.length > 0 && new Integer(version[0]) >= 6;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isWindows10OrAbove() {
		try {
			String[] version = System.getProperty("os.version").split("\\.");
			// Same major-version test with threshold 10, e.g. "10.0" gives 10 >= 10. Only a
			// non-numeric major is caught here.
			return CoreUtil.isWindows() && version.length > 0 && new Integer(version[0]) >= 10;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	public static String getStaticResourcesFolder() {
		// Delegates to the running application's path.
		return ApplicationProvider.getInstance().getApplication().getPath();
	}
	
	public static String getWriteableDataFolder() {
	    File readyDir;
		// Windows uses an application-named folder under the user's Application Data folder.
		if (CoreUtil.isWindows()) {
			String root = System.getProperty("user.home");
			root += File.separator + "Application Data";
			readyDir = new File(root + File.separator + "ReadyShipper");
		} else if (CoreUtil.isMac()) {
            int kApplicationSupportFolder = 0x61737570;  // 'asup' : 1634956656
            short kUserDomain = -32763;
	        String root;
			try {
				// Reflection avoids a compile-time link to com.apple.eio.FileManager. Any lookup
				// or invocation failure becomes a RuntimeException.
				Class c = Class.forName("com.apple.eio.FileManager");
				Method m = c.getMethod("findFolder", new Class[] { Short.TYPE, Integer.TYPE, Boolean.TYPE } );
				root = (String) m.invoke(null, new Object[] { kUserDomain, kApplicationSupportFolder, true });
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to find Application Support folder.");
			}
			readyDir = new File(root + File.separator + "ReadyShipper");
		} else {
		    // Other systems use a hidden .ready_shipper folder in the home directory.
		    String root = System.getProperty("user.home");
            readyDir = new File(root + File.separator + ".ready_shipper");
		}
		// The folder is created if absent. The second exists() check, not the mkdirs() result,
		// decides failure, so a folder created meanwhile by someone else also counts as success.
		if (!readyDir.exists()) {
			readyDir.mkdirs();
		}
		if (!readyDir.exists()) {
			throw new RuntimeException("Unable to locate or create Application Data folder.");
		}
		return readyDir.getAbsolutePath();
	}
	
	public static String getLogFolder() {
	    File logsDir;
		// Same layout as the data folder plus a logs subfolder, except on Mac, where logs go under
		// ~/Library/Logs.
		if (CoreUtil.isWindows()) {
			String root = System.getProperty("user.home");
			root += File.separator + "Application Data";
			logsDir = new File(root + File.separator + "ReadyShipper" + File.separator + "logs");
		} else if (CoreUtil.isMac()) {
	        String root = System.getProperty("user.home");
			logsDir = new File(root + File.separator + "Library" + File.separator + "Logs" + File.separator + "ReadyShipper");
		} else {
		    String root = System.getProperty("user.home");
			logsDir = new File(root + File.separator + ".ready_shipper" + File.separator + "logs");
		}
		// Create, then recheck, as in getWriteableDataFolder.
		if (!logsDir.exists()) {
			logsDir.mkdirs();
		}
		if (!logsDir.exists()) {
			throw new RuntimeException("Unable to locate or create Logs folder.");
		}
		return logsDir.getAbsolutePath();
	}

	/**
	 * Looks up a per-user Mac folder of the given type through FileManager.findFolder(short, int,
	 * boolean) by reflection. Every failure, from a missing class to the invoked call itself,
	 * propagates to the caller.
	 */
	public static String getUserDomainDirOnMac(int kFolderType) throws Exception {
	    short kUserDomain = -32763;
		Class c = Class.forName("com.apple.eio.FileManager");
		Method m = c.getMethod("findFolder", new Class[] { Short.TYPE, Integer.TYPE, Boolean.TYPE } );
		String root = (String) m.invoke(null, new Object[] { kUserDomain, kFolderType, true });
        return root;
	}

	public static String getDocumentsFolderOnMac() {
        try {
			// Any lookup failure is turned into an unchecked RuntimeException.
			return getUserDomainDirOnMac(0x646f6373);  // 'docs'
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Unable to find Documents folder.");
		}
	}
	
	@Nullable
    public static String getDocumentsFolderOnWindows() {
        // The registry is tried first; when it yields null, the JFileChooser's default current
        // directory is used instead.
        String docs = Native.getDocumentsFolderOnWindowsUsingRegistry();
        if (docs != null) {
            log.info("Using Document Folder from Windows Registry");
        } else {
            log.error("Fail-back to JFileChooser way to get Document Folder");
            docs = Native.getDocumentsFolderOnWindowsUsingJFileChooser();
        }
        return docs;
    }

    @Nullable
    private static String getDocumentsFolderOnWindowsUsingRegistry() {
        try {
            // After the key header token, the output comes as name, type, data tokens. After the
            // matching name, the type token is skipped and the data token, the folder path, is
            // returned. Example: ["Personal", "REG_SZ", "C:\Docs"] gives "C:\Docs".
            for (Iterator<String> iter = regQueryShellFolders().iterator(); iter.hasNext();) {
                String each = iter.next();
                if (each.contains("Personal")) { // Use contains instead of equals so that both Personal and Personal REG_EXPAND_SZ works
                    iter.next(); // Skip REG_TYPE line
                    return iter.next();
                }
            }
        } catch (IOException e) {
            // A failed reg command yields null so the caller falls back.
            log.error("Unable to access registry for default personal documents directory: " + e.getMessage() + ". ");
        }
        return null;
    }

    @NotNull
    private static List<String> regQueryShellFolders() throws IOException {
        String command = "reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\"";
        Process p = Runtime.getRuntime().exec(command);
        // Closing the child's stdin up front means reg never waits on input.
        p.getOutputStream().close();
        Scanner s = new Scanner(p.getInputStream());  // reads the command's output
        ArrayList<String> results = new ArrayList<String>();
        s.useDelimiter(Pattern.compile(" {2,}+|[\t\n\r]+"));  // columns are separated by two or more spaces, tabs or line breaks
        // One space is not a delimiter, so a value such as C:\My Docs stays a single token.
        while (s.hasNext()) {
            String line = s.next();
            results.add(line);
        }
        if (trace.isDebugEnabled()) {
            trace.debug(command + ": " + results);
        }
        return results;
    }

    private static String getDocumentsFolderOnWindowsUsingJFileChooser() {
        JFileChooser f = new JFileChooser();
        // Reads the chooser's starting directory without ever showing the dialog.
        return f.getCurrentDirectory().getAbsolutePath();
    }

    @Nullable
    public static String getDocumentsFolder() {
        if (CoreUtil.isMac()) {
            return getDocumentsFolderOnMac();
        } else if (CoreUtil.isWindows()) {
            return getDocumentsFolderOnWindows();
        } else {
            // Other systems use the home directory itself.
            return System.getProperty("user.home");
        }
    }

    @NotNull
	public static String getDatabaseFolder() {
        // Builds <documents>/ReadyShipper/database from getDocumentsFolder, without creating it.
        return getDocumentsFolder() + File.separator + "ReadyShipper" + File.separator + "database";
	}

	public static String getPreferencesFolder() {
		// Only Mac has a separate preferences location; elsewhere preferences share the writable
		// data folder.
		if (CoreUtil.isMac()) {
	        String root;
			try {
				int kPreferencesFolderType = 0x70726566;  // 'pref' : 1886545254
				root = getUserDomainDirOnMac(kPreferencesFolderType);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Unable to find Application Support folder.");
			}
			File prefsDir = new File(root + File.separator + "ReadyShipper");
			if (!prefsDir.exists()) {
				prefsDir.mkdirs();
			}
			if (!prefsDir.exists()) {
				throw new RuntimeException("Unable to locate or create Preferences folder.");
			}
			return prefsDir.getAbsolutePath();
		} else {
			return getWriteableDataFolder();
		}
	}
	
	public enum StandardImage {CHECKED, UNCHECKED};
	
	@NotNull
	private static HashMap<StandardImage, Image> standardImages = new HashMap<StandardImage, Image>();
	
	public static Image getStandardWidget(@NotNull StandardImage image) {
	    // containsKey, not a null check, guards the load. UNCHECKED's stored null is therefore
	    // cached too, and later calls return null without reloading. CHECKED is read from the jar
	    // once, and the same Image is returned after that.
	    if (!standardImages.containsKey(image)) {
			switch (image) {
			case CHECKED:
				standardImages.put(image, SImageUtil.readSWTImageFromJar("/com/selsavio/images/icons/Checkmark15.png"));
				break;
			case UNCHECKED:
				standardImages.put(image, null);
				break;
			}
	    }
		return standardImages.get(image);
	}
	
	@Nullable
	public static ArrayList<String> getSystemOdbcDsnList() {
	    // Mac is tested first, then Linux, then Windows; any other platform throws.
	    if (CoreUtil.isMac()) {
	        return Native.getSystemOdbcDsnListMac();
        } else if (isLinux()) {
            return Native.getSystemOdbcDsnListLinux();
        } else if (CoreUtil.isWindows()) {
	        return Native.getSystemOdbcDsnListWindows();
        } else {
            throw new UnsupportedOperationException("Platform not supported.");
        }
	}

    @Nullable
    private static ArrayList<String> getSystemOdbcDsnListMac() {
	    // The helper path is formed by appending "../listodbc" directly to the application path.
	    // An IOException from running it is logged, and an empty list is returned.
	    String LIST_COMMAND = ApplicationProvider.getInstance().getApplication().getPath() + "../listodbc";
	    ArrayList<String> result = null;
        try {
            result = Native.iodbctest(LIST_COMMAND);
        } catch (IOException e) {
            log.error(e, e);
        }
    	if (result == null) {
    		result = new ArrayList<String>();
    	}
	    return result;
	}

    /**
     * The data sources of the user's and the system's odbc.ini files, where unixODBC and iODBC keep
     * them: each section but the list section and the manager's settings names one.
     */
    @NotNull
    private static ArrayList<String> getSystemOdbcDsnListLinux() {
        ArrayList<String> result = new ArrayList<String>();
        // MULTILINE lets ^ and $ match per line, so each line of the form [name], with optional
        // surrounding blanks, is a section. Example: "  [Sales DB] " yields "Sales DB".
        Pattern section = Pattern.compile("^\\s*\\[(.+?)\\]\\s*$", Pattern.MULTILINE);
        // The user's ~/.odbc.ini is read before /etc/odbc.ini. A name already found in the first
        // file is not added again.
        for (File ini : new File[] {new File(System.getProperty("user.home"), ".odbc.ini"), new File("/etc/odbc.ini")}) {
            try {
                Matcher matcher = section.matcher(new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
                while (matcher.find()) {
                    String name = matcher.group(1);
                    if (!name.equals("ODBC Data Sources") && !name.equals("ODBC") && !result.contains(name)) {
                        result.add(name);
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable file is only traced, and the other file is still read.
                trace.info("No ODBC sources read from " + ini + ": " + e);
            }
        }
        // Sorting makes the order independent of which file a name came from.
        Collections.sort(result);
        return result;
    }

    @NotNull
    private static ArrayList<String> iodbctest(String command) throws IOException {
        // Runs the helper and waits for it. A non-zero exit is rejected before stdout is read.
        Process p = Runtime.getRuntime().exec(new String[] {command});
        p.getOutputStream().close();
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
			p.waitFor();
		} catch (InterruptedException e) {}
	    if (p.exitValue() != 0) {
	    	throw new IOException("listodbc failed.");
	    }
        ArrayList<String> results = new ArrayList<String>();
        String s;
        // Each output line is taken as one data source name; the list is returned sorted.
        while ((s = stdInput.readLine()) != null) {
            results.add(s);
        }
        Collections.sort(results);
        return results;
    }

    @NotNull
    private static ArrayList<String> getSystemOdbcDsnListWindows() {
		// Both helpers are run and their names merged without duplicates. A helper that fails to
		// run is logged and skipped, so the list may be partial or empty.
		String LIST_COMMANDS[] = new String[]{"odbc_list.exe", "odbc_list_x64.exe"};
        ArrayList<String> result = new ArrayList<String>();
	    for (String cmd : LIST_COMMANDS) {
            try {
                ArrayList<String> newResults = odbcList(cmd);
                for (String r : newResults) {
                    if (!result.contains(r)) {
                        result.add(r);
                    }
                }
            } catch (IOException e) {
                log.error(e, e);
            }
	    }
	    Collections.sort(result);
	    return result;
	}

    @NotNull
	private static ArrayList<String> odbcList(String cmd) throws IOException {
        // The helper is expected in the application's directory. Its stdout is decoded as ASCII
        // and parsed as one JSON object with "user" and "system" sections.
        String[] completeCommand = {ApplicationProvider.getInstance().getApplication().getPath() + cmd};
        trace.info("ODBC list command: " + SUtility.join(completeCommand, " "));
	    Process p = Runtime.getRuntime().exec(completeCommand);
		p.getOutputStream().close();
		String s = new String(CoreUtil.readBytesFromStream(p.getInputStream()), "ascii");
		trace.info("Result: " + s);
		ArrayList<String> r = new ArrayList<String>();
		JSONObject robj;
		try {
			// Unparseable output gives an empty list rather than an exception.
			robj = new JSONObject(s);
		} catch (JSONException e) {
			log.error("Unable to parse odbc_list result", e);
			return r;
		}
		// Each section is read on its own, so a JSONException drops only that section. Example:
		// {"user":{"list":[{"name":"A"}]},"system":{"error":1}} gives ["A"].
		try {
			r.addAll(odbcGetSublist("user", robj));
		} catch (JSONException ignored) {
		}
		try {
			r.addAll(odbcGetSublist("system", robj));
		} catch (JSONException ignored) {
		}
		return r;
	}
	
    /**
     * Collects the names of one section. A positive "error" field yields an empty list, and empty
     * names are skipped. An entry lacking "name" makes org.json's getString throw, which discards
     * the whole section.
     */
    @NotNull
    private static ArrayList<String> odbcGetSublist(String type, @Nullable JSONObject robj) throws JSONException {
		ArrayList<String> r = new ArrayList<String>();
		if (robj == null) {
			return r;
		}
		// getJSONObject throws JSONException when the section is missing; the caller swallows it.
		robj = robj.getJSONObject(type);
		if (robj.optInt("error") > 0) {
			return r;
		}
		JSONArray responseList = robj.getJSONArray("list");
		for (int i = 0; i < responseList.length(); ++i) {
			JSONObject entry = responseList.getJSONObject(i);
			String name = entry.getString("name");
			if (name != null && name.length() > 0) {
				r.add(name);
			}
		}
		return r;
		
	}

    @NotNull
	private static ArrayList<String> regQueryOdbc(String path) throws IOException {
        // Runs reg query on the given key and returns the data source names parsed from its
        // output, sorted.
        String[] completeCommand = {"reg", "query", path};
		trace.info("ODBC list command: " + SUtility.join(completeCommand, " "));
		Process p = Runtime.getRuntime().exec(completeCommand);
		p.getOutputStream().close();
		String s = new String(CoreUtil.readBytesFromStream(p.getInputStream()), "ascii");
		trace.info("Result: " + s);
		ArrayList<String> results = parseReqQueryOdbc(s);
        Collections.sort(results);
		return results;
	}

	@NotNull
	protected static ArrayList<String> parseReqQueryOdbc(String regqueryResult) {
		ArrayList<String> results = new ArrayList<String>();
		// Captures whatever follows ODBC.INI\ on each line starting with HKEY, dropping trailing
		// blanks. The match is case-insensitive. Example:
		// "HKEY_CURRENT_USER\Software\ODBC\ODBC.INI\Sales  " gives "Sales". The bare ODBC.INI key
		// line has no backslash after it, so it is not matched.
		Pattern pattern = Pattern.compile("^HKEY.*?ODBC.INI\\\\(.*?)\\s*$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(regqueryResult);
		while (matcher.find()) {
			results.add(matcher.group(1));
		}
		trace.info("Matched ODBC sources: " + regqueryResult + "\n" + Debug.dump(results));
		return results;
	}

	@Nullable
	static MenuItem getItem(@NotNull Menu menu, int id) {
        // Linear scan by SWT item ID; returns null when no item has that ID.
        MenuItem[] items = menu.getItems();
        for (MenuItem item : items) {
            if (item.getID() == id) {
                return item;
            }
        }
		return null;
	}

	/**
	 * Performs any OS-specific setup.
	 */
	public static void platformSetup() {
		// Platforms other than Mac and Windows get no setup here.
		if (CoreUtil.isMac()) {
			Menu systemMenu = SwtThread.getDisplay().getSystemMenu();
			// getSystemMenu can return null, in which case no hooks are installed.
			if (systemMenu != null) {
				MenuItem sysItem = Native.getItem(systemMenu, SWT.ID_QUIT);
				sysItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(@NotNull SelectionEvent e) {
	                    // Cancelling the event stops SWT's default quit, so Application.maybeQuit
	                    // decides whether to exit.
	                    e.doit = false;
						Application.maybeQuit();
					}
				});

				sysItem = Native.getItem(systemMenu, SWT.ID_PREFERENCES);
				sysItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						MainFrame.showSettings();
					}
				});
				// The About text is replaced before its listener is added.
				sysItem = Native.getItem(systemMenu, SWT.ID_ABOUT);
				sysItem.setText("About ReadyShipper");
				sysItem.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						AboutController.getInstance().setVisible(true);
					}
				});
			}
        } else if (CoreUtil.isWindows()) {
            // Loaded by name so the exe4j startup listener is only registered on Windows.
            try {
                // Constructing the handler registers its listener. Each reflective failure is
                // rethrown as an AssertionError.
                @SuppressWarnings("rawtypes")
                Class c = Class.forName("com.selsavio.util.NativeOpenDocHandler");
                c.newInstance();
            } catch (ClassNotFoundException e) {
                throw new AssertionError("Unable to find com.selsavio.util.NativeOpenDocHandler.");
            } catch (InstantiationException e) {
                throw new AssertionError("Unable to instantiate com.selsavio.util.NativeOpenDocHandler.");
            } catch (IllegalAccessException e) {
                throw new AssertionError("Unable to access com.selsavio.util.NativeOpenDocHandler.");
            }
		}
	}

    /**
     * Copies <code>source</code> directory and all files within it to <code>destination</code>.
     * 
     * @param source
     * @param destination
     * @throws IOException
     */
    public static void copyFolder(@NotNull File source, @NotNull File destination) throws IOException {
    	String[] cmd;
    	// xcopy's /E and /I copy all subfolders into a destination treated as a folder, and /Y and
    	// /H overwrite without prompting and include hidden files. Elsewhere, cp -Rf copies
    	// recursively and forces overwrites.
    	if (CoreUtil.isWindows()) {
    		cmd = new String[]{"cmd", "/c", "xcopy", "/Y", "/H", "/E", "/I", source.getAbsolutePath(), destination.getAbsolutePath()};
    	} else {
    		cmd = new String[] {"/bin/cp", "-Rf", source.getAbsolutePath(), destination.getAbsolutePath()};
    	}
    	trace.info("Executing " + Debug.dump(cmd));
        Process p = Runtime.getRuntime().exec(cmd);
        p.getOutputStream().close();
        BufferedInputStream buffer = new BufferedInputStream(p.getInputStream());
        BufferedReader commandResult = new BufferedReader(new InputStreamReader(buffer));
        String thisLine; 
        String result = "";
        // stdout is drained fully and traced before waiting. A non-zero exit code then becomes
        // IOException("Copy failed.").
        while ((thisLine = commandResult.readLine()) != null) { 
            result += thisLine + "\n";
        }
        commandResult.close();
        trace.info(result);
        try {
			if (p.waitFor() != 0) {
				throw new IOException("Copy failed.");
			}
		} catch (InterruptedException e) {}
    }

    /**
     * Works only on Windows: walks the menu tree, appending each item's accelerator text after a
     * tab. A null menu, as for items without a submenu, ends the recursion.
     */
    public static void fixMenuAccelerators(@Nullable Menu menu) {
        if (menu == null) {
            return;
        }
        if (!CoreUtil.isWindows()) {
            return;
        }
        for (MenuItem menuItem : menu.getItems()) {
            fixMenuItemAccelerators(menuItem);
        }
    }

    public static void fixMenuItemAccelerators(@NotNull MenuItem menuItem) {
        // The tab check makes repeated calls harmless: text that already has a tab is left alone.
        // "Save" gains "\t" plus the converted accelerator only once.
        if (menuItem.getAccelerator() != 0 && !menuItem.getText().contains("\t")) {
            String acceleratorDescription = Action.convertAccelerator(menuItem.getAccelerator());
            menuItem.setText(menuItem.getText() + "\t" + acceleratorDescription);
        }
        // Recurse into the item's submenu, if it has one.
        fixMenuAccelerators(menuItem.getMenu());
    }

    /**
     * Sets the size of a SWT {@link Button} to the minimum platform-specific width for layouts.
     * 
     * @param button    SWT {@link Button} to alter.
     * @param winSize   A size hint for Windows, in pixels.  No action is performed on other platforms.
     */
    public static void setSizeButton(@NotNull Button button, int winSize) {
        Object layoutData = button.getLayoutData();
        // A button without layout data gets data matching its parent's layout.
        if (layoutData == null) {
            if (button.getParent().getLayout() instanceof GridLayout) {
                button.setLayoutData(new GridData());
            } else if (button.getParent().getLayout() instanceof FormLayout) {
                button.setLayoutData(new FormData());
            }
        }
        layoutData = button.getLayoutData();
        // The width is applied only on Windows. Layout data of any other kind, including none when
        // the parent uses neither grid nor form layout, throws on every platform.
        if (layoutData instanceof FormData) {
            if (CoreUtil.isWindows()) {
                ((FormData)layoutData).width = winSize;
            }
        } else if (layoutData instanceof GridData) {
            if (CoreUtil.isWindows()) {
                ((GridData)layoutData).widthHint = winSize;
            }
        } else {
            throw new UnsupportedOperationException("Unknown layout data.");
        }
    }

    /**
     * Gets the user-facing name of the computer, as displayed in system preferences or Explorer.
     *
     * @return name of the computer
     */
	@Nullable
	public static String getComputerName() {

		String computerName = null;

		// Mac asks scutil and Windows reads COMPUTERNAME. A null from either, or any other
		// platform, falls back to the network host name.
		if (CoreUtil.isMac()) {
			computerName = getComputerNameOSX();
		} else if (CoreUtil.isWindows()) {
			computerName = System.getenv("COMPUTERNAME");
		}

		if (computerName == null) {
			computerName = getComputerNameDefault();
		}

		return computerName;

	}

	private static String getComputerNameDefault() {
		try {
			// Returns an empty string if the local host cannot be resolved.
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			trace.error("Failed to get computer name!", e);
			return "";
		}
	}

	/**
	 * Gets the name in "System Preferences > Sharing > Computer Name".
	 *
	 * <p>
	 * This is the "pretty print" version of the computer name,
	 * in contrast to the hostname.
	 *
	 * @see Native#getComputerName()
	 */
	@Nullable
	private static String getComputerNameOSX() {

		try {
			// An IOException gives null, so getComputerName falls back to the host name.
			return new ShellCommand("scutil", "--get", "ComputerName").getOutput();
		} catch (IOException e) {
			trace.error("Failed to get computer name!", e);
			return null;
		}

	}

	public static long getTotalPhysicalMemorySize() {
		// The cast to the com.sun.management extension exposes total physical memory, in bytes.
		OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return os.getTotalPhysicalMemorySize();
	}
}
