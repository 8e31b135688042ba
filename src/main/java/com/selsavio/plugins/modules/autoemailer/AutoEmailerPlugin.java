/*
 * Acts as the automation plugin that emails customers after their orders ship, and holds the email
 * template and SMTP settings that the sender reads. On startup, initialize registers this
 * instance, migrates any legacy serialized settings file, builds the Emailer from the stored
 * template, and moves legacy SMTP registry values into plugin settings. It then subscribes
 * handleShippedEvent to ship notifications, which sends one email per shipped order on a
 * background task. The template is edited in memory on the Emailer and only written back to
 * settings when save is called.
 */
package com.selsavio.plugins.modules.autoemailer;

import com.google.common.base.Preconditions;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.email.EmailSendAction;
import com.selsavio.email.EmailSettings;
import com.selsavio.email.Emailer;
import com.selsavio.email.wizard.AccountSetupWizard;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;

import java.io.File;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AutoEmailerPlugin extends AutomationPlugin implements EmailSettings {
	/**
	 * Set by initialize before migration runs, because MigrateOldPropertiesUpdate builds its file
	 * path from getInstance() when that class first loads.
	 */
	private static Logger log = Logger.getLogger(AutoEmailerPlugin.class);
	private static AutoEmailerPlugin instance;

	protected Emailer emailer;

	public String getSettingsPath() {
		return CoreUtil.getOrCreateDirectory(
				new File(Native.getWriteableDataFolder() + "/modules/emailer/"));
	}

	/**
	 * Each accessor maps one stored setting key to a typed getter and setter on this plugin; all
	 * values are strings except the tracking flag.
	 */
	private static final SettingPropertyAccessor emailFrom = new SettingPropertyAccessor("EMAIL_FROM");
	private static final SettingPropertyAccessor emailCC = new SettingPropertyAccessor("EMAIL_CC");
	private static final SettingPropertyAccessor emailBCC = new SettingPropertyAccessor("EMAIL_BCC");
	private static final SettingPropertyAccessor emailReplyTo = new SettingPropertyAccessor("EMAIL_REPLYTO");
	private static final SettingPropertyAccessor emailSubject = new SettingPropertyAccessor("EMAIL_SUBJECT");
	private static final SettingPropertyAccessor emailBody = new SettingPropertyAccessor("EMAIL_BODY");
	private static final SettingPropertyAccessor emailImageOffsets = new SettingPropertyAccessor("EMAIL_IMAGE_OFFSETS");
	private static final SettingPropertyAccessor emailImageFiles = new SettingPropertyAccessor("EMAIL_IMAGE_FILES");
	/**
	 * Converted to DBBoolean so callers can read it with a default, as initialize does with
	 * booleanValue(false).
	 */
	private static final PropertyAccessor<DBBoolean> emailIncludeTrackingNumbers =
			new SettingPropertyAccessor("EMAIL_INCLUDE_TRACKING_NUMBERS").withConversionTo(DBBoolean.class);

	private final String helpText = "Automatically send confirmation emails after every shipment.\n\n" +
			"ReadyShipper\u2019s auto-emailer sends your customer service message, complete with package tracking numbers.\n\n" +
			"Get started by entering your Ship From and Return Email Address " +
			"in the fields provided. You can also use the drop down menus to select an email address already stored " +
			"in the Ship From tab.\n\n" +
			"Create your email message with text and graphics. Simply type in your customer " +
			"service message, and drag and drop your JPEG logo into the email Body.\n\n" +
			"To view your custom email, click on the Preview button. From the Preview " +
			"screen you also have the option to email yourself, or others, a test version.\n\n" +
			"When you are satisfied with the results, check the Auto-Emailer active." +
			"\n\n";

	//Allow moving over old settings
	private void transferAndKillSetting(RegistryKey source, String target){
		// Copies only when the legacy key is present, then stores null under it so later starts
		// skip the copy instead of overwriting newer values.
		if (Preferences.isSet(source)){
			setSetting(target, Preferences.get(source).toString());
			Preferences.put(source, null);
		}
	}

	@Override
	public boolean initialize() {
		pluginUI = new AutoEmailerPluginUI(this);
		// Must precede the migration below, whose static settings path calls getInstance().
		instance = this;
		// Runs before the Emailer is built, so migrated values are the ones it is built from.
		new MigrateOldPropertiesUpdate(this).run();

		// A template is built only when both sender and body exist; otherwise an empty Emailer is
		// used until the user configures one.
		if (getEmailFrom() != null && getEmailBody() != null) {
			emailer = new Emailer(getEmailFrom(), getEmailCC(),
					getEmailBCC(), getEmailReplyTo(), getEmailSubject(), getEmailBody(),
					getEmailImageOffsets(), getEmailImageFiles(),
					getEmailIncludeTrackingNumbers().booleanValue(false));
		} else {
			emailer = new Emailer();
		}

		emailSendAction = new EmailSendAction(this);
		actions.add(emailSendAction);

		transferAndKillSetting(RegistryKey.EMAIL_SMTP_SERVER_HOST, "SMTP_HOST");
		transferAndKillSetting(RegistryKey.EMAIL_SMTP_SERVER_USER, "SMTP_LOGIN");
		transferAndKillSetting(RegistryKey.EMAIL_SMTP_SERVER_PASSWORD, "SMTP_PASSWORD");
		transferAndKillSetting(RegistryKey.EMAIL_SMTP_SERVER_PORT, "SMTP_PORT");

		// The callback is looked up by the method name string, so renaming handleShippedEvent
		// breaks delivery without a compile error.
		NotificationCenter.defaultCenter().addObserver(this, "handleShippedEvent",
				"OrderDidShipNotification", null);

		return super.initialize();
	}

	public String getDebugName() {
		return "Auto-Emailer V2";
	}

	public String getName() {
		return "Auto Emailer";
	}

	public String getDescription() {
		return "Sends out an email to the customer when a package ships.";
	}

	public String getHelpText() {
		return helpText;
	}

	private EmailSendAction emailSendAction;

	@CallbackTarget
	public void handleShippedEvent(@NotNull final Notification notification) {
		// Does nothing unless the plugin is switched to automatic mode.
		if (!isAutomatic()) {
			return;
		}

		new BackgroundTask("Email Confirmation Task") {
			@Override
			public Object call() throws Exception {
				// The notification object must be the order's primary key as a Long; a null makes
				// checkNotNull throw inside the background task rather than on the notifying
				// thread.
				Order o = OrderBuffer.getInstance().getOrderByPK(
						(Long) Preconditions.checkNotNull(notification.getObject()));

				// Skips orders that are no longer buffered or are not marked shipped by the time
				// the task runs.
				if (o != null && o.hasShipped()) {
					//Orders from Amazon get no confirmation email
					if (!o.getSource().equalsIgnoreCase(DBString.of("Amazon"))) {
						EmailSendAction.performSingle(o);
					}
				}
				return null;
			}
		}.start();
	}

	/* --- SETTINGS */

	public void save() throws AutomationException {
		// The directory must exist before the body's images are written into it.
		new File(getSettingsPath()).mkdirs();
		emailer.getBody().saveImagesForAutoEmailer(getSettingsPath());

		// Copies every template field from the in-memory Emailer into settings; isAutosave returns
		// false, so edits persist only through this call.
		setEmailFrom(emailer.getFromName());
		setEmailCC(emailer.getCCString());
		setEmailBCC(emailer.getBCCString());
		setEmailReplyTo(emailer.getReplyToString());
		setEmailSubject(emailer.getSubject());
		setEmailBody(emailer.getBodyText());
		setEmailImageOffsets(emailer.getBody().getImageOffsets());
		setEmailImageFiles(emailer.getImageFiles());
		setEmailIncludeTrackingNumbers(DBBoolean.of(emailer.getIncludeTracking()));
	}

	public void displayAccountWizard() {
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				AccountSetupWizard wz = new AccountSetupWizard(MainFrame.getShell(), AutoEmailerPlugin.this);
				wz.open();

			}
		});
	}

	protected static AutoEmailerPlugin getInstance() {
		return instance;
	}

	public boolean isConfigured() {
		// Configured means both a sender address and an SMTP host are non-empty; port and login
		// are optional.
		return getSetting("SMTP_FROM_ADDRESS", "").length() > 0 &&
				getSetting("SMTP_HOST", "").length() > 0;

	}

	public int getEffectivePort() {
		// An unset port yields -1 and falls back by SSL flag: for example, "true" gives 465 and
		// "false" or unset gives 25, while a stored "587" is returned as is. A stored "0" is also
		// returned, since only negatives fall back, and non-numeric text makes parseInt throw
		// NumberFormatException.
		int port = Integer.parseInt(getSetting("SMTP_PORT", "-1"));
		if (port > -1) {
			return port;
		} else {
			boolean ssl = Boolean.parseBoolean(getSetting("SMTP_SSL", "false"));
			if (ssl) {
				return 465;
			} else {
				return 25;
			}
		}
	}

	//Email settings
	public String getEmailFrom() {
		return emailFrom.getValue(this);
	}

	public void setEmailFrom(String emailFrom) {
		AutoEmailerPlugin.emailFrom.setValue(this, emailFrom);
	}

	public String getEmailCC() {
		return emailCC.getValue(this);
	}

	public void setEmailCC(String emailCC) {
		AutoEmailerPlugin.emailCC.setValue(this, emailCC);
	}

	public String getEmailBCC() {
		return emailBCC.getValue(this);
	}

	public void setEmailBCC(String emailBCC) {
		AutoEmailerPlugin.emailBCC.setValue(this, emailBCC);
	}

	public String getEmailReplyTo() {
		return emailReplyTo.getValue(this);
	}

	public void setEmailReplyTo(String emailReplyTo) {
		AutoEmailerPlugin.emailReplyTo.setValue(this, emailReplyTo);
	}

	public String getEmailBody() {
		return emailBody.getValue(this);
	}

	public void setEmailBody(String emailBody) {
		AutoEmailerPlugin.emailBody.setValue(this, emailBody);
	}

	public String getEmailSubject() {
		return emailSubject.getValue(this);
	}

	public void setEmailSubject(String emailSubject) {
		AutoEmailerPlugin.emailSubject.setValue(this, emailSubject);
	}

	public String getEmailImageOffsetsString() {
		return emailImageOffsets.getValue(this);
	}

	public void setEmailImageOffsetsString(String offsets) {
		AutoEmailerPlugin.emailImageOffsets.setValue(this, offsets);
	}

	public int[] getEmailImageOffsets() {
		// Offsets are stored as comma-separated integers: "12,40" parses to {12, 40}, and an empty
		// value gives a zero-length array; any blank or non-digit entry makes parseInt throw.
		if (DBString.of(getEmailImageOffsetsString()).isEmpty()) {
			return new int[0];
		} else {
			String[] numbers = this.getEmailImageOffsetsString().split(",");
			int[] offsets = new int[numbers.length];
			for (int i = 0; i < numbers.length; i++) {
				offsets[i] = Integer.parseInt(numbers[i]);
			}
			return offsets;
		}
	}

	public void setEmailImageOffsets(int[] offsets) {
		// Boxes the ints so they can be joined with commas, producing the same format that
		// getEmailImageOffsets parses.
		this.setEmailImageOffsetsString(CoreUtil.join(Arrays.asList(SUtility.toIntegerArray(offsets)), ","));
	}

	public String getEmailImageFilesString() {
		return emailImageFiles.getValue(this);
	}

	public void setEmailImageFilesString(String imageFilesString) {
		emailImageFiles.setValue(this, imageFilesString);
	}

	public String[] getEmailImageFiles() {
		// Splitting an empty string returns a one-element array holding "", not an empty array.
		return this.getEmailImageFilesString().split(",");
	}

	public void setEmailImageFiles(String[] imageFiles) {
		this.setEmailImageFilesString(CoreUtil.join(Arrays.asList(imageFiles), ","));
	}

	public DBBoolean getEmailIncludeTrackingNumbers() {
		return emailIncludeTrackingNumbers.getValue(this);
	}

	public void setEmailIncludeTrackingNumbers(DBBoolean value) {
		emailIncludeTrackingNumbers.setValue(this, value);
	}

	public Emailer getEmailer() {
		return emailer;
	}

	public boolean isAutosave() {
		return false;
	}

	@Override
	public EmailSendAction getEmailSendAction() {
		return emailSendAction;
	}


}
