/*
 * Edits the outgoing SMTP account settings stored in the plugin through the account form, and the
 * plugin is the only source the wizard uses to decide whether Next is enabled. Each widget event
 * calls refresh, which copies every field into plugin settings and then asks the wizard to
 * re-evaluate its buttons. updateViewFromModel fills the form from the settings while
 * suppressEvents is raised, so the Modify events caused by its own setText calls do not write
 * half-filled values back. next saves once more and reports an invalid from-address.
 */
package com.selsavio.email.wizard;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class AccountSetupPage extends SwtWizardPage {
	/**
	 * Null until getView runs, and both update methods dereference it, so neither may be called
	 * before the view is built.
	 */
	private AccountSetupPageComposite view;
	
	/**
	 * Prevent events from causing refresh().
	 */
	private boolean suppressEvents;

	private final Plugin plugin;

	public AccountSetupPage(SwtWizard wizard, Plugin plugin) {
		super(wizard);
		this.plugin = plugin;
	}

	public Composite getView(Composite parent) {
		view = new AccountSetupPageComposite(parent);

		// Each field pushes its value to the plugin on focus loss, and the email as it is typed,
		// so isNextAllowed, which reads the plugin and not the widgets, stays current.
		view.fromEmailText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				refresh();
			}});
		view.loginText.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				refresh();
			}});
		view.passwordText.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				refresh();
			}});
		view.hostText.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				refresh();
			}});
		view.btnUseSecureSockets.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}});
		view.portText.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event e) {
				refresh();
			}});
		
		// Load the stored values first, then refresh so the wizard's Next state reflects them at
		// once.
		updateViewFromModel();
		refresh();
		
		return view;
	}

	public String getTitle() {
		return "Setup Email Account";
	}

	public void updateModelFromView() {
		String fromEmail = view.fromEmailText.getText().trim();
		if (isValidEmailAddress(fromEmail))
			plugin.setSetting("SMTP_FROM_ADDRESS", fromEmail);

		// Login and password are stored exactly as typed, without trimming.
		plugin.setSetting("SMTP_LOGIN", view.loginText.getText());
		plugin.setSetting("SMTP_PASSWORD", view.passwordText.getText());
		plugin.setSetting("SMTP_HOST", view.hostText.getText().trim());
		// Stored as the string "true" or "false".
		plugin.setSetting("SMTP_SSL", "" + view.btnUseSecureSockets.getSelection());
		
		try {
			// " 587 " is trimmed and saved as "587". Empty text, letters or a number too large for
			// an int throw, and the port setting is cleared.
			int i = Integer.parseInt(view.portText.getText().trim());
			plugin.setSetting("SMTP_PORT", "" + i);
		}
		catch (NumberFormatException e) {
			// Custom port is not entered, set to null
			plugin.setSetting("SMTP_PORT", null);
		}
	}

	public void updateViewFromModel() {
		//------------------
		suppressEvents = true;
		//------------------
		
		view.fromEmailText.setText(plugin.getSetting("SMTP_FROM_ADDRESS", ""));

		view.loginText.setText(plugin.getSetting("SMTP_LOGIN", ""));
		view.passwordText.setText(plugin.getSetting("SMTP_PASSWORD", ""));
		view.hostText.setText(plugin.getSetting("SMTP_HOST", ""));
		// Boolean.valueOf yields false for anything but "true" in any case, including the defaults
		// used here.
		Boolean ssl = Boolean.valueOf(plugin.getSetting("SMTP_SSL", "false"));
		Boolean tls = Boolean.valueOf(plugin.getSetting("SMTP_TLS", "false"));
		
		// If either is true, assume true for the checkbox
		view.btnUseSecureSockets.setSelection(ssl || tls);
		view.portText.setText(plugin.getSetting("SMTP_PORT", ""));

		//---------------------------------
		suppressEvents = false;
		//---------------------------------
	}
	
	/**
	 * Called by every widget listener and once from getView.
	 */
	private void refresh() {
		//------
		if (suppressEvents) return;
		//------
		
		updateModelFromView();
		wizard.refresh();
	}

	@Override
	protected void next() {
		// Fields are saved on focus loss, so the latest values are saved here again before the
		// check.
		updateModelFromView();
		
		String fromEmail = view.fromEmailText.getText();
		// Reads the widget text as it stands, not the stored setting.
		if (!isValidEmailAddress(fromEmail)) {
			view.fromEmailText.forceFocus();
			SStandardDialog.displayErrorDialog("Enter a valid email address.");
			return;
		}
	}
	
	@Override
	protected boolean isNextAllowed() {
		// Host is trimmed when saved, so a host of only spaces is stored as "" and keeps Next
		// disabled.
		return isValidEmailAddress(plugin.getSetting("SMTP_FROM_ADDRESS"))
				&& plugin.getSetting("SMTP_HOST") != null
				&& plugin.getSetting("SMTP_HOST").length() > 0;
	}
	
	private static final Pattern rfc2822 = Pattern.compile(
			"^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@" +
					"(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$",
			Pattern.CASE_INSENSITIVE);
	
	protected static boolean isValidEmailAddress(@Nullable String email) {
		// Null or empty input returns false without running the matcher.
		return (!(email == null || email.length() == 0)) && rfc2822.matcher(email).matches();
	}
}
