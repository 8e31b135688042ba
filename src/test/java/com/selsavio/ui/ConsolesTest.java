/*
 * Opens the message, diagnostics, LCOS, help, about and developer-console windows in one UI-thread
 * call and runs a line through the developer console. Seven visibility and content checks are
 * joined into one string compared at once, so a failure shows which of them is false. A second
 * part runs a background task that waits on a latch, checks that it is listed as the one current
 * activity while it waits, and checks that the list empties once it is released.
 */
package com.selsavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.db.lcos.LcosDaemon;
import com.selsavio.db.lcos.LcosShellController;
import com.selsavio.network.NetworkManager;
import com.selsavio.ui.about.AboutController;
import com.selsavio.ui.activity.ActivityDisplayTaskProgress;
import com.selsavio.ui.diagnostic.DiagnosticShell;
import com.selsavio.ui.diagnostic.DiagnosticController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The windows of the View and Help menus and of the developer menu: the message console, the
 * diagnostics with this node and the LCOS window, the developer console running Jython, the
 * activity display, help and about.
 */
public class ConsolesTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
		// as the program's start does in server mode
		if (LcosDaemon.getInstance().getConversionTaskController() == null)
			LcosDaemon.getInstance().init();
	}

	@Test
	public void consolesOpenAndShowWhatTheyAreFor() throws Exception {
		final AtomicReference<String> shown = new AtomicReference<String>();
		// All the windows and widgets are touched inside one syncExec, since SWT allows widget
		// access only on the UI thread.
		SwtThread.syncExec(new Runnable() {
			public void run() {
				MessageConsole.getInstance().setVisible(true);
				DiagnosticController.getInstance().setVisible(true);
				LcosShellController.getInstance().setVisible(true);
				HelpController.showHelpText("Topic", "Some help.");
				AboutController.getInstance().setVisible(true);
				DeveloperMenuController.getInstance().showDeveloperConsole();
				DeveloperConsole console = DeveloperConsole.getSharedConsole();
				// Each Text child gets the line, and inputAction runs once for each.
				for (Control c : console.getChildren()) {
					if (c instanceof org.eclipse.swt.widgets.Text) {
						((org.eclipse.swt.widgets.Text) c).setText("print 6*7");
						console.inputAction();
					}
				}
				String output = "";
				// The text of the last StyledText child is kept as the output.
				for (Control c : console.getChildren()) {
					if (c instanceof StyledText)
						output = ((StyledText) c).getText();
				}
				DiagnosticShell diagnostics = (DiagnosticShell) DiagnosticController.getInstance().getView();
				// The seven values are joined with single spaces in the order the assertion's
				// message names them; the about window is opened but not checked. "\n42" needs 6*7
				// printed at the start of a line.
				shown.set(MessageConsole.getInstance().isVisible() + " " + DiagnosticController.getInstance().isVisible()
						+ " " + LcosShellController.getInstance().isVisible() + " " + HelpController.getInstance().isVisible()
						+ " " + console.isVisible() + " " + output.contains("\n42")
						+ " " + diagnostics.getNetworkTableViewer().getTable().getItem(0).getText(0).startsWith(NetworkManager.getNodeId()));
			}
		});
		assertEquals("message, diagnostics, lcos, help, developer console, jython, node",
				"true true true true true true true", shown.get());

		final CountDownLatch release = new CountDownLatch(1);
		// The task blocks on the latch, so it is still running when the activity count is checked.
		BackgroundTask<Object> task = new BackgroundTask<Object>("Sync orders") {
			public Object call() throws Exception {
				release.await();
				return null;
			}
		};
		ActivityDisplayTaskProgress.execute(task);
		// Exactly one activity also requires that no other activity is running at this point.
		assertEquals(1, ActivityDisplayManager.getInstance().getCurrentActivities().size());
		// Releasing the latch lets call return; the list is then polled every 50 ms for up to 10
		// seconds until it is empty.
		release.countDown();
		long deadline = System.currentTimeMillis() + 10000;
		while (!ActivityDisplayManager.getInstance().getCurrentActivities().isEmpty()) {
			assertTrue("activity not finished", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}
}
