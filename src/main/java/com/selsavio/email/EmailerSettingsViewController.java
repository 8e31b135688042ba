/*
 * Binds an EmailerSettingsView's fields to the Emailer held by an EmailSettings, which is either a
 * plugin or an e-mail step of an automation rule. Construction creates or adopts the view, wires
 * listeners, copies the emailer's values into the fields and then clears the modified flag. Every
 * field edit marks the controller modified, which enables the optional Revert and Save buttons.
 * Autosaving settings also copy every field into the settings and save on each edit. Save writes
 * the fields into the emailer after validating the addresses, and Revert refills the fields from
 * it. Preview renders the body against a sample order, and ship-origin preference changes rebuild
 * the From and Return Address combos.
 */
package com.selsavio.email;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.email.TemplateEngine;
import com.selsavio.cordage.email.TemplateVariable;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.scripting.automation.ui.AutomationRuleStepsComposite;
import com.selsavio.plugins.scripting.automation.ui.EmailActionEditorComposite;
import com.selsavio.plugins.scripting.model.EmailAutomationRuleNode;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.styledtext.SwtStyledTextModel;

import org.apache.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;

import javax.mail.internet.AddressException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementing InsertVariableCallback lets the view hand a chosen variable name back to
 * insertVariable; wireEvents registers this controller as the callback.
 */
public class EmailerSettingsViewController implements EmailerSettingsView.InsertVariableCallback {
	private static final Logger log = Logger.getLogger(EmailerSettingsViewController.class);
	/**
	 * Every field is read from and written to this settings object, through its emailer or, when
	 * autosaving, through its own setters.
	 */
	private final EmailSettings emailSettings;
	private final Composite parent;
	private final TemplateEngine templateEngine = new TemplateEngine();
	private EmailerSettingsView view;
	private boolean modified;// Whether any settings have been modified
	/**
	 * Guards handleModify from autosaving while fillInData's setters fire Modify events on the
	 * fields.
	 */
	private boolean filling;// Whether fillInData is writing the emailer's values into the view

	/**
	 Create a new controller with the provied plugin and open as a child of `parent`.
	 */
	public EmailerSettingsViewController(EmailSettings plugin, Composite parent) {
		// The view is still null at this point, so init builds one under parent.
		this.emailSettings = plugin;
		this.parent = parent;
		this.init();
	}

	public EmailerSettingsViewController(@NotNull EmailerSettingsView view, @Nullable EmailAutomationRuleNode emailSettings) {
		// A missing rule node is replaced by a new one whose body comes from getDefaultEmailBody,
		// which is empty when the plugin is not loaded.
		if (emailSettings == null) {
			this.emailSettings = new EmailAutomationRuleNode();
			this.emailSettings.setEmailBody(getDefaultEmailBody());
		} else {
			this.emailSettings = emailSettings;
		}
		this.view = view;
		this.parent = view.getParent();// We do in fact need this b/c whether it's an `EmailActionEditorComposite` or the shell is important.
		init();
	}

	public EmailerSettingsView getView() {
		return view;
	}

	/**
	 Initialize data.
	 */
	protected void init() {
		// A view passed to the constructor is kept; otherwise a Shell parent gets createInShell
		// and any other composite gets a plain view.
		if (view == null && parent instanceof Shell)
			view = EmailerSettingsView.createInShell((Shell) parent);
		else if (view == null)
			view = new EmailerSettingsView(parent);
		// Listeners are wired before fillInData, so filling fires handleModify and sets modified
		// to true; setModified(false) afterwards resets it and disables Revert and Save.
		wireEvents();
		fillInData();
		setModified(false);
	}

	private void wireEvents() {
		// Preview
		view.getPreviewButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				previewClicked();
			}
		});
		view.getSettingsButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				settingsClicked();
			}
		});
		// The Revert and Save buttons may be absent, so a listener is added only when the view
		// returns one.
		Button revertButton = view.getRevertButton();
		if (revertButton != null) {
			revertButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
					revert();
				}
			});
		}
		Button saveButton = view.getSaveButton();
		if (saveButton != null) {
			view.getSaveButton().addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
					save();
				}
			});
		}

		// Modify events from all six text fields, plus selection of the tracking checkbox, go to
		// handleModify.
		view.getFromCombo().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getSubjectField().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getCcField().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getBccField().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getReturnAddressCombo().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getBodyField().addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event e) {
				handleModify();
			}
		});
		view.getIncludeTrackingNumbersBelowBodyCheckbox().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
				handleModify();
			}
		});
		// Close handling exists only when the view sits in a rule's action editor; a mouse-down on
		// its close button removes that editor from the enclosing steps composite.
		if (parent instanceof EmailActionEditorComposite) {
			((EmailActionEditorComposite) parent).getCloseBtn().addMouseListener(new MouseListener() {
				@Override public void mouseUp(MouseEvent e) {}
				@Override
				public void mouseDown(MouseEvent e) {
					// The removal runs later on the SWT thread, by which time the widgets may be
					// disposed, hence the early return.
					SwtThread.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (view.isDisposed() || parent.isDisposed())
								return;
							AutomationRuleStepsComposite stepsComposite = (AutomationRuleStepsComposite) parent.getParent();
							stepsComposite.removeAction((EmailActionEditorComposite) parent);
							// Passing -1, SWT.DEFAULT, asks for the preferred height while the
							// width stays fixed at 520.
							stepsComposite.setSize(520, stepsComposite.computeSize(-1, -1).y);
							stepsComposite.getShell().layout(true);// Whew! Recursive layout!
						}
					});
				}

				@Override public void mouseDoubleClick(MouseEvent e) {}
			});
		}
		// Listen for changes to preferences b/c we want ship origins to update ASAP.
		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChange", "PreferenceDidChangeNotification", null);
		view.insertVariableCallback = this;
	}

	private void fillInData() {
		filling = true;
		// The variable picker lists every TemplateVariable value in string form.
		view.setVariables(Arrays.asList(CoreUtil.toString(TemplateVariable.values())));
		Emailer emailer = emailSettings.getEmailer();
		view.setFrom(emailer.getFromName());
		view.setSubject(emailer.getSubject());
		// Address lists are shown as comma-separated text; save parses them back and can reject
		// them.
		view.setCC(Emailer.addressesToCSV(emailer.getCC()));
		view.setBCC(Emailer.addressesToCSV(emailer.getBCC()));
		view.setReturnAddress(Emailer.addressesToCSV(emailer.getReplyTo()));
		view.setBody(emailer.getBody());
		view.setIncludeTrackingNumbersBelowBody(emailer.getIncludeTracking());
		// Ship origin(s)
		populateCombos();
		filling = false;
	}

	public void handleModify() {
		setModified(true);
		// Setters run only for autosaving settings and never while filling; the view's current
		// values are copied wholesale, not just the edited field.
		if (emailSettings.isAutosave() && !filling) {
			// A rule's e-mail step autosaves: its own fields are set, since its emailer is
			// rebuilt from them on each getEmailer().
			emailSettings.setEmailFrom(view.getFrom());
			emailSettings.setEmailSubject(view.getSubject());
			emailSettings.setEmailCC(view.getCC());
			emailSettings.setEmailBCC(view.getBCC());
			emailSettings.setEmailReplyTo(view.getReturnAddress());
			emailSettings.setEmailBody(view.getBody().getText());
			emailSettings.setEmailIncludeTrackingNumbers(DBBoolean.of(view.isIncludeTrackingNumbersBelowBody()));
			try {
				emailSettings.save();// Hmm, should this happen sooner? Like keystroke by keystroke?
			} catch (AutomationException e) {
				log.error("Failed to save Email Settings", e);
			}
		}
	}

	/**
	 * Both buttons follow the modified flag, so they are disabled right after a fill, revert or
	 * successful save.
	 */
	private void updateRevertAndSaveButtons() {
		Button revertButton = view.getRevertButton();
		Button saveButton = view.getSaveButton();
		if (revertButton != null) revertButton.setEnabled(modified);
		if (saveButton != null) saveButton.setEnabled(modified);
	}

	/**
	 Just rebuild the combos.
	 */
	@CallbackTarget
	public void handlePreferenceChange(@NotNull Notification notification) {
		// Only a change to the ship-origins key rebuilds the combos, and asyncExec moves that
		// rebuild onto the SWT thread.
		if (notification.getObject() == RegistryKey.SETTINGS_ORIGINS) {
			SwtThread.asyncExec(new Runnable() {
				@Override
				public void run() {
					populateCombos();
				}
			});
		}
	}

	private void populateCombos() {
		// The notification can arrive after the view is disposed; touching its combos would then
		// fail.
		if (view == null || view.isDisposed()) return;
		ArrayList<String> emailAddresses = new ArrayList<String>();
		// Only origins whose address has a non-empty e-mail add an entry; for example, three
		// origins with one blank e-mail yield two items in each combo.
		for (OriginDefinition d : Preferences.getInstance().getShipOrigins()) {
			OrderAddress address = d.getAddress();
			DBString emailAddress = address.getEmail();
			if (!emailAddress.isEmpty()) emailAddresses.add(emailAddress.toString(""));
		}
		// Existing items are cleared before the origin addresses are added, then the combo's
		// current text is passed to SGuiUtil.select.
		view.getFromCombo().remove(0, view.getFromCombo().getItemCount() - 1);
		view.getFromCombo().addAll(emailAddresses);
		SGuiUtil.select(view.getFromCombo(), view.getFromCombo().getText(), false);// This ok? Bit hacky but should work 99% of the time
		view.getReturnAddressCombo().remove(0, view.getReturnAddressCombo().getItemCount() - 1);
		view.getReturnAddressCombo().addAll(emailAddresses);
		SGuiUtil.select(view.getReturnAddressCombo(), view.getReturnAddressCombo().getText(), false);// This ok? Bit hacky but should work 99% of the time
	}

	public void previewClicked() {
		// Preview needs the plugin's settings path for the HTML and the output file, so it does
		// nothing when the plugin is not loaded.
		Plugin autoEmailerPlugin = PluginManager.getPluginById("Auto-Emailer V2");
		if (autoEmailerPlugin == null)
			return;
		EmailSettings plugin = (EmailSettings) autoEmailerPlugin;

		SwtStyledTextModel emDoc = view.getBody();
		Emailer snapsnotEmailer = null;
		try {
			// A failure to snapshot the emailer is logged and ends the preview before any file is
			// written.
			snapsnotEmailer = view.getSnapshotEmailer();
		} catch (AutomationException e) {
			log.error(e, e);
			return;
		}

		// The body is converted to HTML and rendered by the template engine against the sample
		// order, so variables show sample values. The result is written to preview.htm in the
		// settings path, and a path of /p/ gives the URL file:/p/preview.htm.
		String html = emDoc.asHTML(plugin.getSettingsPath());
		Order o = createSampleOrder();
		html = templateEngine.render(html, o);
		CoreUtil.saveFileFromBytes(plugin.getSettingsPath() + "preview.htm", html.getBytes());

		// create url for true browser
		String fileUrl = "file:" + plugin.getSettingsPath() + "preview.htm";
		EmailPreviewController preview = new EmailPreviewController(view.getShell());
		preview.setSnapshotEmailer(snapsnotEmailer);
		preview.getView().setReply(view.getReturnAddress());
		preview.getView().setFrom(view.getFrom());
		preview.getView().setSubject(view.getSubject());
		preview.getView().setSubject(view.getSubject());
		preview.getView().setBodyUrl(fileUrl);
		// The preview is addressed to the test e-mail address from preferences.
		preview.getView().setEmailToAddress(Preferences.getInstance().getTestEmailAddress());
		preview.open();
	}

	@NotNull
	public static Order createSampleOrder() {
		Order o = new Order();
		o.setShipVia(DBString.of("UPS OnLine"));
		o.setShipType(DBString.of("Ground"));
		o.setOrderNumber(DBLong.of((long) 123));
		o.getShippingAddress().setName(DBString.of("Jane Doe"));
		o.getShippingAddress().setAddress1(DBString.of("100 SAMPLE ROAD SUITE"));
		o.getShippingAddress().setAddressApt(DBString.of("5A"));
		o.getShippingAddress().setCity(DBString.of("TUCSON"));
		o.getShippingAddress().setState(DBString.of("AZ"));
		o.getShippingAddress().setCountryString(DBString.of("US"));
		o.getShippingAddress().setZip(DBString.of("85705"));
		o.getShippingAddress().setPhone(DBString.of("111-222-3333"));
		o.setShipTime(DBLong.of(System.currentTimeMillis() / 1000));// epoch seconds
		OrderBox box1 = new OrderBox();
		box1.setWeight(DBWeight.of(100));
		o.addBox(box1);
		OrderItem i1 = new OrderItem();
		i1.setPartNumber(DBString.of("ITMA"));
		i1.setDescription(DBString.of("Sample Item A"));
		i1.setQuantity(2);
		box1.addItem(i1);
		OrderItem i2 = new OrderItem();
		i2.setPartNumber(DBString.of("ITMB"));
		i2.setDescription(DBString.of("Sample Item B"));
		i2.setQuantity(1);
		box1.addItem(i2);
		box1.setTrackingNumber(DBString.of("1234567890TRACK"));
		return o;
	}

	public void settingsClicked() {
		emailSettings.displayAccountWizard();
	}

	/**
	 Revert all modifications since the last save.
	 */
	public void revert() {
		// The fields are refilled from the emailer's stored values, which discards unsaved edits.
		fillInData();
		setModified(false);
	}

	private void setModified(boolean newModified) {
		this.modified = newModified;
		updateRevertAndSaveButtons();
	}

	/**
	 Save all modifications since the last save.
	 */
	private void save() {
		// Save everything to the plugin's emailer
		Emailer emailer = emailSettings.getEmailer();
		// Values are written to the emailer field by field. An invalid CC, BCC or Reply To address
		// shows a dialog and returns before the save call, with the earlier fields already written
		// and modified still true.
		emailer.setFromName(view.getFrom());
		emailer.setSubject(view.getSubject());
		try {
			emailer.setCC(view.getCC());
		} catch (AddressException e) {
			log.error(e, e);
			Application.displayErrorDialog("Invalid CC address.");
			return;
		}
		try {
			emailer.setBCC(view.getBCC());
		} catch (AddressException e) {
			log.error(e, e);
			Application.displayErrorDialog("Invalid BCC address.");
			return;
		}
		try {
			emailer.setReplyTo(view.getReturnAddress());
		} catch (AddressException e) {
			log.error(e, e);
			Application.displayErrorDialog("Invalid Reply To address.");
			return;
		}
		emailer.setBody(view.getBody());
		emailer.setIncludeTracking(view.isIncludeTrackingNumbersBelowBody());
		// save em up
		try {
			// When persisting fails, modified stays true, so Save remains enabled for another
			// attempt.
			emailSettings.save();
		} catch (AutomationException e) {
			log.error(e, e);
			Application.displayErrorDialog("Unable to save.");
			return;
		}

		setModified(false);
	}

	/**
	 Insert provided variable into the template builder.

	 @param variable a `String` representation of an `TemplateVariable` enum
	 @see TemplateVariable
	 */
	@Override
	public void insertVariable(String variable) {
		// The picker passes the variable's description; the matching enum's template text is
		// inserted into the body field.
		TemplateVariable v = TemplateVariable.findByDescription(variable);
		view.getBodyField().insert(v.getTemplate());
	}

	@NotNull
	public EmailSettings getEmailSettings() {
		return emailSettings;
	}

	/**
	 * Gives the plugin's stored body as the starting text for a new rule step, or an empty string
	 * when the plugin is not loaded.
	 */
	private String getDefaultEmailBody() {
		Plugin autoEmailerPlugin = PluginManager.getPluginById("Auto-Emailer V2");
		if (autoEmailerPlugin == null)
			return "";
		EmailSettings plugin = (EmailSettings) autoEmailerPlugin;
		return plugin.getEmailBody();
	}
}
