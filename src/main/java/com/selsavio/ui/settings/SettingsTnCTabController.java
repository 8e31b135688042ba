/*
 * Binds a settings tab to Preferences in both directions. The tab holds terms text, an order
 * message and two override check boxes. getView builds the SettingsTnCTab once, fills it from
 * Preferences through refreshUI and then attaches listeners, so each edit or toggle is written
 * straight back to its RegistryKey. A settings-reload notification, observed from construction
 * until dispose, schedules refreshUI again. updateFormPreview fills a separate link and label from
 * a JasperForm, and a click on that link opens the form's purchase URL.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.printing.JasperForm;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsTnCTabController {

	/**
	 * Null until the first getView call; widget code either checks it or runs only from listeners
	 * that initView attaches after setting it.
	 */
	@Nullable private SettingsTnCTab view = null;
	/**
	 * Shared controller made lazily by getInstance; the constructor stays public, so other
	 * instances can still be created directly.
	 */
	@Nullable private static SettingsTnCTabController instance = null;

	/**
	 * Registers with the default NotificationCenter so that a SettingsDidReloadNotification calls
	 * handleSettingsReload by name; the registration lasts until dispose removes it.
	 */
	public SettingsTnCTabController() {
		NotificationCenter.defaultCenter().addObserver(this,
				"handleSettingsReload",
				"SettingsDidReloadNotification",
				null);
	}
	
	/**
	 * Builds the view on the first call only; later calls return the same control and ignore
	 * parent.
	 */
	public Control getView(Composite parent) {
		if (this.view == null) { this.initView(parent); }
		return this.view;
	}
	
	/**
	 * Double-checked locking: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from making two controllers.
	 */
	public @NotNull static SettingsTnCTabController getInstance() {
		if (SettingsTnCTabController.instance == null) {
			synchronized (SettingsTnCTabController.class) {
				if (SettingsTnCTabController.instance == null) {
					SettingsTnCTabController.instance = new SettingsTnCTabController();
				}
			}
		}
		return SettingsTnCTabController.instance;
	}
	
	public void updateFormPreview(@NotNull JasperForm f) {
		// Does nothing before the view exists or once its link or label has been disposed.
		if (SGuiUtil.checkNullOrDisposed(this.view) ||
			SGuiUtil.checkNullOrDisposed(this.view.formLink, this.view.formLabel)) { return; }
		// The link shows an anchor only when the form has a purchase URL; otherwise its text is
		// blank.
		this.view.formLink.setText(f.getPurchaseUrl() != null ? "<a>Buy ReadyLabels</a>" : "");
		// The URL, or null, is kept on the link for doFormLinkClicked, which casts it back to URL.
		this.view.formLink.setData(f.getPurchaseUrl());
		FormPreviewManager.getInstance().updateFormLabel(f.getPreviewTerms(), this.view.formLabel);
	}
	
	public void dispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}
	
	protected void finalize() throws Throwable {
		this.dispose();
		super.finalize();
	}
	
	//////////////////////////////////////////////////
	// notification callbacks
	//////////////////////////////////////////////////
	
	@CallbackTarget
	public void handleSettingsReload() {
		// SWT widgets may only be touched on the UI thread, so the refresh is queued through
		// SwtThread.asyncExec rather than run on whatever thread posted the notification.
		SwtThread.asyncExec(new Runnable() { public void run() {
			refreshUI();
		}});
	}
	
	//////////////////////////////////////////////////
	// view
	//////////////////////////////////////////////////
	
	private void initView(Composite parent) {
		this.view = new SettingsTnCTab(parent);
		// Filling before wireEvents matters: setText on a Text fires SWT.Modify, and with
		// listeners already attached the initial fill would be written straight back to
		// Preferences.
		this.refreshUI();
		this.wireEvents();
	}
	
	private void refreshUI() {
		if (SGuiUtil.checkNullOrDisposed(this.view)) { return; }
		// Returns if any of the four widgets is null or disposed, so a half-disposed tab is left
		// untouched.
		if (SGuiUtil.checkNullOrDisposed(this.view.termsText,
									     this.view.messageText,
		                                 this.view.overrideMessages,
										 this.view.overrideTermAndConditions)) { return; }
		this.view.termsText.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_TERMS).toString());
		this.view.messageText.setText(Preferences.getInstance().getValue(RegistryKey.SETTINGS_ORDER_MESSAGE).toString());
		// Both override values are read as Boolean objects and unboxed into the check boxes.
		this.view.overrideMessages.setSelection((Boolean)Preferences.getInstance().getValue(RegistryKey.SETTINGS_ORDER_MESSAGE_OVERRIDE));
		this.view.overrideTermAndConditions.setSelection((Boolean)Preferences.getInstance().getValue(RegistryKey.SETTINGS_ORDER_TERMS_OVERRIDE));
	}
	
	private void wireEvents() {
		// Each text field saves on every Modify event, that is on each keystroke, not on focus
		// loss.
		this.view.termsText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) { doSaveTerms(); }
		});
		this.view.messageText.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) { doSaveMessage(); }
		});
		this.view.overrideMessages.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doOverrideMessages(); }
		});
		this.view.overrideTermAndConditions.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doOverrideTermsAndConditions(); }
		});
		this.view.formLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) { doFormLinkClicked(); }
		});
	}
	
	//////////////////////////////////////////////////
	// ui handlers
	//////////////////////////////////////////////////
	
	private void doSaveTerms() {
		Preferences.getInstance().setValue(RegistryKey.SETTINGS_TERMS, this.view.termsText.getText());
	}
	
	private void doSaveMessage() {
		Preferences.getInstance().setValue(RegistryKey.SETTINGS_ORDER_MESSAGE, this.view.messageText.getText());
	}
	
	private void doOverrideMessages() {
		Preferences.getInstance().setValue(RegistryKey.SETTINGS_ORDER_MESSAGE_OVERRIDE, this.view.overrideMessages.getSelection());
	}
	
	private void doOverrideTermsAndConditions() {
		Preferences.getInstance().setValue(RegistryKey.SETTINGS_ORDER_TERMS_OVERRIDE, this.view.overrideTermAndConditions.getSelection());
	}
	
	private void doFormLinkClicked() {
		// A form without a purchase URL leaves null here, so a click does nothing.
		if (this.view.formLink.getData() == null) { return; }
		Native.openURL(((URL)this.view.formLink.getData()).toExternalForm());
	}
	
}
