/*
 * Sends a test email with the stored SMTP settings as soon as the page is prepared, then reports
 * the outcome. prepare disables navigation, builds an AccountVerifierTask from plugin settings and
 * starts it. On finish, verificationFinished re-enables navigation and shows the result. After a
 * success it switches the stored settings to TLS when only the TLS retry worked, and closes the
 * wizard five seconds later. Next is allowed once the send succeeds or the user ticks Skip
 * Verification.
 */
package com.selsavio.email.wizard;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.email.EmailSettings;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

public class AccountVerifyPage extends SwtWizardPage {
	private AccountVerifyPageComposite view;

	/**
	 * Prevent events from causing refresh().
	 */
	private boolean suppressEvents;
	/**
	 * Set to true only after a successful test send. isNextAllowed reads it.
	 */
	private boolean hasVerified;
	private final Plugin plugin;

	/**
	 * Replaced on each prepare. verificationFinished reads the result of the most recent task.
	 */
	private AccountVerifierTask avt;

	public AccountVerifyPage(SwtWizard wizard, Plugin plugin) {
		super(wizard);
		this.plugin = plugin;
	}

	public Composite getView(Composite parent) {
		view = new AccountVerifyPageComposite(parent);
		updateViewFromModel();
		refresh();
		// Ticking Skip changes isNextAllowed, so the wizard must re-evaluate its buttons.
		view.getBtnSkipVerification().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}});
		return view;
	}

	public String getTitle() {
		return "Verify Account";
	}

	public void updateViewFromModel() {
		view.getEmailAccountLabel().setText(plugin.getSetting("SMTP_FROM_ADDRESS", ""));
		view.getResultLabel().setText("");
	}

	private void refresh() {
		//------
		if (suppressEvents) return;
		//------

		wizard.refresh();
	}

	@Override
	protected void prepare() {
		// Kept off until verificationFinished, so the user cannot move between pages while the
		// send is running.
		wizard.setNavigationEnabled(false);

		// Prepare the verification task
		updateViewFromModel();
		// Skip stays disabled and hidden while sending and is offered only after a failure.
		view.getBtnSkipVerification().setEnabled(false);

		// "False" still parses as false, because Boolean.valueOf ignores case. The cast requires
		// the plugin to be an EmailSettings, or a ClassCastException is thrown here.
		avt   = new AccountVerifierTask(
				plugin.getSetting("SMTP_FROM_ADDRESS"),
				plugin.getSetting("SMTP_LOGIN", ""),
				plugin.getSetting("SMTP_PASSWORD", ""),
				plugin.getSetting("SMTP_HOST", ""),
				Boolean.valueOf(plugin.getSetting("SMTP_SSL", "False")),
				((EmailSettings)plugin).getEffectivePort()
				);

		// verificationFinished changes widgets, so it is wrapped with SwtThread.asyncRunnable and
		// not run directly from the task.
		avt.setOnFinishCallback(SwtThread.asyncRunnable(new Runnable(){
			public void run() {
				verificationFinished();
			}}));
		view.getProgressBar().setEnabled(true);
		view.getProgressBar().setVisible(true);
		view.getBtnSkipVerification().setVisible(false);
		avt.start();
	}

	protected void next() {
		// Don't do anything, let the verification run through
	}

	/**
	 * Occurs after the verify task has run its course.
	 * If it goes successfully, show a "Success" and then close the wizard.
	 */
	private void verificationFinished() {
		wizard.setNavigationEnabled(true);
		view.getProgressBar().setVisible(false);
		// A null message means the send succeeded. An empty message shows only the generic text,
		// and a non-empty one is appended after a blank line.
		if (avt.errorMessage != null) { 
			String msg = "A test email could not be sent through the specified account. Either skip verification or click Back to correct your settings.";
			if (avt.errorMessage.length() > 0)
				msg += "\n\nError: " + avt.errorMessage;
			view.getResultLabel().setText(msg);
			view.getBtnSkipVerification().setEnabled(true);
			view.getBtnSkipVerification().setVisible(true);
		} else {
			view.getResultLabel().setText("Success.");
			hasVerified = true;

			// TLS/SSL 
			if (avt.isTLS()) {
				plugin.setSetting("SMTP_TLS", "true");
				plugin.setSetting("SMTP_SSL", "false");
			}

		}

		// Re-lays out the parent so the wrapped result label resizes to fit its new text.
		view.getResultLabel().getParent().layout();

		if (hasVerified) {
			wizard.refresh();
			// Dismiss the wizard in 5 seconds
			SwtThread.getDisplay().timerExec(5000, new Runnable() {
				public void run() {
					wizard.close();
				}});
		}
	}

	protected boolean isNextAllowed() {
		// Either a successful send or a ticked Skip Verification box lets the user continue.
		return hasVerified || view.getBtnSkipVerification().getSelection();
	}
}
