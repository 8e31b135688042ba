/*
 * Keeps one shared message console: a window whose embedded browser shows HTML messages grouped
 * under headers, with a tray balloon when the window is hidden. Static helpers build order,
 * shipping and account messages and pass them through addLineToHeader to the console that
 * MessageConsoleProvider returns, which lands in addMessage. addMessage adds a heading when the
 * header changes, then addDiv turns the text into a JavaScript call that runs on the SWT thread.
 * The header state is static and doClear resets it together with the page. In dummy mode no window
 * is made and only the last line is kept, for tests.
 */
package com.selsavio.ui.messageconsole;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreMessageConsole;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.Debug;
import com.selsavio.cordage.util.ErrorHandler;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.data.OrderTableColumn;
import com.selsavio.data.SemiAbstractTableColumn;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.ui.DeveloperConsole;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.TrayIcon;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SFileDialog;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessageConsole extends ShellController implements ErrorHandler, CoreMessageConsole {
	private static Logger log = Logger.getLogger(MessageConsole.class);
	public static Logger trace = Logger.getLogger("trace");
	private static final String SECRET_DEBUG_CODE = "I MAY KNOW THE ANSWERS";
	/**
	 * Counts how many characters of the key sequence have been typed in a row; the key filter in
	 * initView moves it forward or sets it back to zero.
	 */
	private int codeIndex = 0;
	
	private static MessageConsole instance;
	/**
	 * Static, so every instance shares it; it holds the last header written, and a later message
	 * with the same header is added without a new heading.
	 */
	@Nullable private static String currentHeader;
	@Nullable private String baseHtml = null;
	@Nullable private final MessageConsoleShell shell;
	
	public static boolean dummyMode = false;
	public static String lastMessageDisplayed;
	
	
	private MessageConsole() {
		super("Message Console");
		
		baseHtml = CoreUtil.readStringFromJar(this.getClass(), "base.html");
		// Fills the font placeholders in the page template; the size is 11 on Windows and 10
		// elsewhere.
		baseHtml = baseHtml.replace("<font_family>", Fonts.systemFontName).replace("<font_size>", CoreUtil.isWindows() ? "11" : "10");
		
		if (!dummyMode) {
			// A one-element array lets the anonymous Runnable hand back the shell, which syncExec
			// builds on the SWT thread before the constructor goes on.
			MessageConsoleShell[] shellHolder = new MessageConsoleShell[1];
			SwtThread.syncExec(new Runnable() {
				public void run() {
					shellHolder[0] = new MessageConsoleShell(null);
				}
			});
			shell = shellHolder[0];
			// Loads the base page later on the SWT thread; messages sent before it runs are queued
			// behind it by the same asyncExec.
			SwtThread.asyncExec(new Runnable() {
				public void run() { doClear(); }
			});
		} else {
			shell = null;
		}
	}
	
	/**
	 * Takes a ready-made shell and does not read the base page template.
	 */
	MessageConsole(MessageConsoleShell shell) {
		super("Message Console");
		this.shell = shell;
	}
	
	/**
	 * Synchronized, so callers on any thread get the same single instance.
	 */
	public synchronized static MessageConsole getInstance() {
		if (instance == null) {
			instance = new MessageConsole();
		}
		return instance;
	}
	
	/**
	 * Only works if called before the first getInstance, since the constructor reads dummyMode to
	 * decide whether to make a window.
	 */
	public static void initTestMode() {
		dummyMode = true;
		lastMessageDisplayed = null;
	}
	
	protected void initView() {
		shell.getClearButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doClear();
			}
		});
		
		shell.getBrowser().addLocationListener(new LocationListener() {
			public void changed(LocationEvent event) {
				Logger.getLogger("trace").info(Debug.dump(event));
			}

			// Stops the browser from loading a link when LinkHandler reports it has handled it.
			public void changing(@NotNull LocationEvent event) {
				String link = event.location;
				if(new LinkHandler().handleLink(link)) {
					event.doit = false;
				}
			}
		});
		
		setView(shell);
	
		// Typing the secret code with Shift held in the active console opens the developer console.
		shell.getDisplay().addFilter(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e) {
				if (shell.isDisposed() || shell.getDisplay().getActiveShell() != shell) {
					return;
				}
				// The index moves forward only when the console is the active shell, Shift is held
				// and the character matches. A wrong key, or any key after the full sequence, sets
				// it back to zero.
				if (codeIndex < SECRET_DEBUG_CODE.length() && (e.stateMask & SWT.SHIFT) > 0 && e.character == SECRET_DEBUG_CODE.charAt(codeIndex++)) {
					if (codeIndex == SECRET_DEBUG_CODE.length()) {
						DeveloperConsole.getSharedConsole().show();
					}
				} else {
					codeIndex = 0;
				}
			}
		});
	}

	protected void destroyView() {
	}

	@Override
	public void setDefaultViewBounds() {
		Shell parent = MainFrame.getShell();
		
		// Places the console 10 pixels below the main window and as wide as it. With parent y=100
		// and height 600, top is 710 and bottom 1010; if the monitor ends at 900, top moves up to
		// 600 so the console stays on screen.
		final int desiredHeight = 300;
		shell.setSize(parent.getSize().x, desiredHeight);
		int top = parent.getBounds().y + parent.getBounds().height;
		top += 10;
		int bottom = top + desiredHeight;
		int bottomOfMonitor = parent.getMonitor().getBounds().y + parent.getMonitor().getBounds().height;
		if (bottom > bottomOfMonitor) {
			top = bottomOfMonitor - desiredHeight;
		}
		
		shell.setLocation(parent.getBounds().x, top);	
	}
	
	public static void addShipErrors(@NotNull Order o, @NotNull List<String> messages) {
		// Drops only repeats that sit next to each other: [A, A, B, A] becomes [A, B, A].
		List<String> cleansed_messages = new ArrayList<String>();
		for (int i = 0; i < messages.size(); i++) {
			if (i > 0 && messages.get(i-1).equals(messages.get(i))) {
				continue;
			}
			cleansed_messages.add(messages.get(i));
		}
		
		String errorMessage;
		// With one message left it uses the single-line form. An empty list makes get(0) throw.
		if (cleansed_messages.size() > 1) {
			// Two or more messages
			errorMessage = "<b style='color:blue;'>Order " + escapeHtml(getOrderIdString(o)) +
				"</b> has the following problems:<blockquote>" + arrayToBL(cleansed_messages.toArray(new String[cleansed_messages.size()])) + "</blockquote>";
		} else {
			// Only one message.
			errorMessage = orderMessage(o, cleansed_messages.get(0));
		}
		
		MessageConsole.addLineToHeader("Shipping Warnings", "Shipping errors", errorMessage);
	}
	
	public void addShipErrorsMessages(@NotNull Order o, @NotNull List<String> messages) {
		MessageConsole.addShipErrors(o, messages);
	}
	
	@NotNull public static String orderMessage(@NotNull Order o, String message) {
		return "<b style='color:blue;'>Order " + escapeHtml(getOrderIdString(o)) + "</b>: " + message;
	}
	
	@NotNull public String makeOrderMessage(@NotNull Order o, String message) {
		return MessageConsole.orderMessage(o, message);
	}
	
	@NotNull public static String buildSettingsLinkMessageForStoreAccount(@NotNull StoreAccount account) {
		return "<a href=\"" + account.getSettingsLink() + "\">Click Here</a> to update " + escapeHtml(account.getDisplayStoreName()) + " account settings.";
	}

	/**
	 * Escapes only text such as order ids and store names. The message text itself goes through
	 * unchanged, so it may hold markup. Returns null for null.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static void addImportCredentialsMissingMessageForStoreAccount(@NotNull StoreAccount account) {
		addLineToHeader("Import Error", (account.getAccountType().getName() + " Error"),
				"Orders cannot be imported from " + account.getAccountType().getName() + " because at least one of the required credentials is missing. " +
				buildSettingsLinkMessageForStoreAccount(account));
	}
	
	public static void addExportCredentialsMissingMessageForStoreAccount(@NotNull StoreAccount account) {
		addLineToHeader("Export Warnings", (account.getAccountType().getName() + " Error"),
				"Orders cannot be exported to " + account.getAccountType().getName() + " because at least one of the required credentials is missing. " +
				buildSettingsLinkMessageForStoreAccount(account));
	}

	/**
	 * A shown primary-id column wins as soon as it is found. Otherwise a shown order-number column
	 * uses the order number if it is set. In every other case, including any exception while
	 * reading the columns, the primary id is used.
	 */
	private static String getOrderIdString(@NotNull Order o) {
		String orderPrimaryId = o.getId();
		// We only use the order number reference if it is included in the view.
		try {
			SemiAbstractTableColumn[] columns = OrdersController.getInstance().getModel().getActiveColumns();
			boolean orderNumberActive = false;
			for (SemiAbstractTableColumn c : columns) {
				if (OrderTableColumn.PRIMARY_ID.getColumnValue() == c) {
					return orderPrimaryId;
				}
				if (OrderTableColumn.ORDER_NUMBER.getColumnValue() == c) {
					orderNumberActive = true;
				}
			}
			if (orderNumberActive) {
				DBLong orderNumber = o.getOrderNumberEffective();
				return orderNumber.isSet()? orderNumber.toString() : orderPrimaryId;
			}
		} catch (Exception e) {
		}
		return orderPrimaryId;
	}
	
	public static void addShipError(@NotNull Order order, String string) {
		if (string != null) {
			// Rewrites one term in the text before passing it on as a one-element list.
			string = string.replaceAll("cubic", "Flat Rate Select");
		}
		addShipErrors(order, Arrays.asList(new String[] { string }));
	}
	
	public void addShipErrorMessage(@NotNull Order order, String string) {
		addShipError(order, string);
	}
	
	public static void addLineToHeader(@NotNull String logTitle, @NotNull String header, @Nullable String line) {
		// This static path always counts as urgent.
		addLineToHeader(logTitle, header, line, true);
	}

	public void showError(@NotNull String logTitle, @NotNull String header, @Nullable String line) {
		addLineToHeader(logTitle, header, line);
	}

	/**
	 * @param urgent If true, a hidden message console is shown; otherwise a tray notification
	 * is given instead (except on Mac, where the console is always shown).
	 */
	public static void addLineToHeader(@NotNull String logTitle, @NotNull String header, @Nullable String line, boolean urgent) {
		MessageConsoleProvider.getInstance().getMessageConsole().addMessage(logTitle, header, line, urgent);
	}

	@Override
	public void addMessage(@NotNull String logTitle, @NotNull String header, @Nullable String line) {
		// The non-urgent path, so a hidden console gets a tray balloon and is not shown (except on
		// Mac).
		addMessage(logTitle, header, line, false); // In the case of 'CoreMessageConsole' interface there is no urgent flag.
	}

	@Override
	public  void addMessage(@NotNull final String logTitle, @NotNull String header, @Nullable String line, final boolean urgent) {
		if (dummyMode) {
			MessageConsole.lastMessageDisplayed = line;
			return;
		}

		// Add a little H3 header if we changed subjects
		String msg = line;
		// A null line, or the literal text "null", is logged with a stack trace and shown as a
		// generic message.
		if (msg == null || msg.equals("null")) {
			MessageConsole.log.error("addLineToHeader called with 'null' error message", new Exception());
			msg = "Unknown error.";
		}
		if (!header.equals(currentHeader)) {
			currentHeader = header;
			msg = "<h3>" + header + "</h3>" + msg;
		}

		getInstance().addDiv(msg);

		// Runs after the queued addDiv, so the message is in the page before the console is shown
		// or the balloon appears.
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				// If it is not visible at the moment, show it in the tray.
				if(!getInstance().isVisible()) {
					// The console will show automatically if we are forcing it or running on Mac
					if(!urgent && !CoreUtil.isMac())
						showTrayNotification("New " + logTitle);
					else
						getInstance().setVisible(true);
				}
			}
		});
	}
	
	public static void logOther(@NotNull String header, String line) {
		addLineToHeader("Other Messages", header, line);
	}
	
	private void addDiv(@NotNull String content) {
		// Builds a single-quoted JavaScript string: newlines are removed first, then backslashes
		// are doubled, then quotes are escaped. Escaping in this order keeps the backslash added
		// before a quote from being doubled; a'b\c becomes a\'b\\c.
		String quoted = content.replaceAll("\n|\r", "");
		quoted = quoted.replaceAll("\\\\", "\\\\\\\\");
		quoted = quoted.replaceAll("'", "\\\\'");

		final String command = "window.addMessage('" + quoted + "', false);";

		SwtThread.asyncExec(new Runnable() {
			public void run() {
				if (shell.isDisposed() || shell.getBrowser().isDisposed()) {
					return;
				}
				// Brings the console in front of other windows each time a message arrives.
				shell.moveAbove(null);
				shell.getBrowser().execute(command);
			}
		});
	}

	/**
	 * Resets the browser to the base page. The currentHeader is cleared as well so that
	 * the next message starts with a new header.
	 */
	private void doClear() {
		currentHeader = null;
		shell.getBrowser().setText(baseHtml);
	}

	private void doPrint() {
		shell.getBrowser().execute("window.print();");
	}

	private void doSave() {
		final SFileDialog dlg = new SFileDialog(shell, SWT.SAVE);
		dlg.setText("Save ReadyShipper Log");
		dlg.setFilterNames(new String[] { "ReadyShipper Logs (*.html)" });
		dlg.setFilterExtensions(new String[] { "*.html" });
		String filename = dlg.open();
		if (filename == null) {
			return;
		}
		try {
			// Adds the extension when missing, so "log" is saved as "log.html"; the file holds the
			// browser's current HTML. Write errors are only logged.
			if (!filename.endsWith(".html")) {
				filename = filename + ".html";
			}
			FileWriter writer = new FileWriter(filename);
			writer.write(shell.getBrowser().getText());
			writer.close();
		} catch (Exception e) {
			log.error(e, e);
		}
	}
	
	public void showConsole() {
		setVisible(true);
		// Restores a minimized window and raises it, since setVisible alone does neither.
		shell.setMinimized(false);
		shell.moveAbove(null);
	}
	
	public static void showTrayNotification(String title) {
		final String fTitle = title;
		Display display = Display.getDefault();
		display.asyncExec(new Runnable() {
			public void run() {
				// On Windows 2000 the balloon gets no click action and only points to the View
				// menu.
				if(!Native.isWindows2000()) {
					TrayIcon.showTrayBalloon(fTitle, "Click here or use the View menu to view the Message Console.", SWT.ICON_WARNING, new Runnable() {
						public void run() {
							MessageConsole.getInstance().showConsole();
						}
					});
				} else {
					TrayIcon.showTrayBalloon(fTitle, "Use the View menu to view the Message Console.", SWT.ICON_WARNING, null);
				}
			}
		});
	}
	
	/**
	 * Puts a line break after each entry, the last one included.
	 */
	@NotNull public static String arrayToBL(@NotNull String[] lines) {
		StringBuilder r = new StringBuilder();
		for (String line : lines) {
			r.append(line);
			r.append("<br>\n");
		}
		return r.toString();
	}

	public static void debug(String string) {
		MessageConsole.addLineToHeader("Other Messages", "Debug", string);
	}
}
