/*
 * Every step that touches widgets runs on the SWT thread through SwtThread.syncExec, and results
 * come back to the test thread in atomic references or one-element arrays. previewAndSend stores
 * the SMTP account in the plugin and builds the settings controller under a new child shell. It
 * then inserts the order variable, opens the preview, finds the dialog among that shell's child
 * shells and clicks Send. The first two tests then check the written preview.htm and GreenMail's
 * inbox, or poll the dialog's labels for the connection error. The third test fills the wizard's
 * fields, found by their labels through the recursive helpers field and button.
 */
package com.selsavio.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.email.wizard.AccountSetupWizard;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.modules.autoemailer.AutoEmailerPlugin;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import javax.mail.internet.MimeMessage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The auto-emailer's settings: the account as the set-up wizard stores it, a body with an order
 * variable shown in the preview, and the preview's sample e-mail sent to the account's server
 * (GreenMail's SMTP server on this machine).
 */
public class EmailJobTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void thePreviewFillsTheOrderAndItsSendReachesTheServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so
		// GreenMail can bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// GreenMail listens for SMTP only, on the loopback address, which is the host that
		// previewAndSend stores.
		GreenMail server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		server.start();
		try {
			EmailPreviewDialog preview = previewAndSend(port);
			// The preview is written to preview.htm in the plugin's settings folder; "Order 123"
			// shows the variable was filled in, and the absence of "{{" shows no placeholder text
			// was left.
			String html = new String(Files.readAllBytes(new File(plugin().getSettingsPath() + "preview.htm").toPath()), "UTF-8");
			assertTrue(html, html.contains("Order 123"));
			assertFalse(html, html.contains("{{"));

			// Waits up to 30 seconds for one message, because the send started by the click is not
			// awaited in previewAndSend.
			assertTrue("no e-mail received", server.waitForIncomingEmail(30000, 1));
			MimeMessage received = server.getReceivedMessages()[0];
			assertEquals("Your order", received.getSubject());
			// The recipient prints with its address in angle brackets, so the check matches the
			// address set in the preview.
			assertTrue(received.getAllRecipients()[0].toString().contains("<customer@example.com>"));
			assertTrue(GreenMailUtil.getBody(received).contains("Order 123"));
			// Closing stays inside the try, so the finally block still stops the server when an
			// assertion fails.
			close(preview);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aServerThatCannotBeReachedIsReported() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		// The port was free a moment ago and is left closed, so nothing should listen there and
		// the send must fail.
		int closedPort = socket.getLocalPort();
		socket.close();
		final EmailPreviewDialog preview = previewAndSend(closedPort);
		final AtomicReference<String> feedback = new AtomicReference<String>("");
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 200 ms for up to 30 seconds; the labels are read inside syncExec because
		// widgets may only be read on the SWT thread, and the failed assertion reports the last
		// text seen.
		while (!feedback.get().contains("Could not connect to email server.")) {
			assertTrue("no send result: " + feedback.get(), System.currentTimeMillis() < deadline);
			Thread.sleep(200);
			SwtThread.syncExec(new Runnable() {
				public void run() {
					feedback.set(texts(preview));
				}
			});
		}
		close(preview);
	}

	@Test
	public void theSetUpWizardTakesAnAddressWithCapitals() throws Exception {
		final AutoEmailerPlugin plugin = plugin();
		// A one-element array lets the anonymous Runnable hand its result back to the test thread.
		final String[] seen = new String[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				AccountSetupWizard wizard = new AccountSetupWizard(MainFrame.getShell(), plugin);
				wizard.setVisible(true);
				wizard.goToNextPage();
				Shell shell = null;
				// The wizard's shell is found among the main shell's child shells by its title
				// prefix; if several match, the last one wins.
				for (Shell s : MainFrame.getShell().getShells())
					if (s.getText().startsWith("Email Account Setup Wizard"))
						shell = s;
				field(shell, "Host:").setText("mail.example.com");
				field(shell, "Email Address:").setText("Shop@Example.com");
				// The setting is read right after this focus-out, so the assertion relies on the
				// event storing the typed address.
				field(shell, "Host:").notifyListeners(SWT.FocusOut, new Event());
				seen[0] = plugin.getSetting(EmailSettings.CONFIG_SMTP_FROM_EMAIL, "") + " " + button(shell, "Continue").isEnabled();
				wizard.dispose();
			}
		});
		assertEquals("Shop@Example.com true", seen[0]);
	}

	/** The text field that follows the label with the given text. */
	private static Text field(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText()))
				return (Text) children[i + 1];
			if (children[i] instanceof Composite && field((Composite) children[i], label) != null)
				return field((Composite) children[i], label);
		}
		return null;
	}

	/**
	 * The first button with that exact text, depth-first, found by the same pattern as field; null
	 * if none.
	 */
	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText()))
				return (Button) c;
			if (c instanceof Composite && button((Composite) c, text) != null)
				return button((Composite) c, text);
		}
		return null;
	}

	private static AutoEmailerPlugin plugin() {
		return (AutoEmailerPlugin) PluginManager.getPluginById("Auto-Emailer V2");
	}

	/**
	 * Sets the account as the set-up wizard stores it, writes a body with an order variable, opens
	 * the preview and sends its sample e-mail.
	 */
	private static EmailPreviewDialog previewAndSend(int port) {
		final AutoEmailerPlugin plugin = plugin();
		plugin.setSetting(EmailSettings.CONFIG_SMTP_FROM_EMAIL, "shop@example.com");
		plugin.setSetting(EmailSettings.CONFIG_SMTP_HOST, "127.0.0.1");
		plugin.setSetting(EmailSettings.CONFIG_SMTP_PORT, "" + port);
		// With the sender, host and port set, the plugin must count as configured, or the Send
		// button would have nothing to use.
		assertTrue(plugin.isConfigured());

		final AtomicReference<EmailPreviewDialog> preview = new AtomicReference<EmailPreviewDialog>();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// The controller lives under a fresh child shell, so the preview dialog opened by
				// previewClicked is found among that shell's children.
				Shell parent = new Shell(MainFrame.getShell());
				EmailerSettingsViewController controller = new EmailerSettingsViewController(plugin, parent);
				controller.getView().setSubject("Your order");
				controller.getView().getBodyField().setText("Order ");
				// "Order " is six characters, so selection 6 puts the caret after the space, and
				// the variable is inserted there.
				controller.getView().getBodyField().setSelection(6);
				controller.insertVariable("Order Number");
				controller.previewClicked();
				for (Shell shell : parent.getShells())
					if (shell instanceof EmailPreviewDialog)
						preview.set((EmailPreviewDialog) shell);
				preview.get().setEmailToAddress("customer@example.com");
				// The Send listeners run with a null event, inside the same syncExec, before the
				// dialog is returned.
				preview.get().getSendButton().notifyListeners(SWT.Selection, null);
			}
		});
		return preview.get();
	}

	private static void close(final EmailPreviewDialog preview) {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// a sent sample closes the preview itself, perhaps before this runs
				if (!preview.isDisposed())
					preview.getParent().dispose();
			}
		});
	}

	/**
	 * Collects the text of every label and link, one per line, depth-first; other controls such as
	 * buttons and text fields are skipped.
	 */
	private static String texts(Composite parent) {
		StringBuilder sb = new StringBuilder();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label)
				sb.append(((Label) c).getText()).append('\n');
			else if (c instanceof Link)
				sb.append(((Link) c).getText()).append('\n');
			else if (c instanceof Composite)
				sb.append(texts((Composite) c));
		}
		return sb.toString();
	}
}
