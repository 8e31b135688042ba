/*
 * Holds the settings of a send-email step in an automation rule: sender, CC, BCC, reply-to, body,
 * subject and a tracking-number flag. getEmailer copies these fields onto one reused Emailer, and
 * getJSONObject adds them to the base node's JSON. addToUI registers the node as a send-email
 * action, and save hands off to the rule-creation shell controller, which saves the whole rule.
 * Image offsets and image files are not kept: their getters return null or empty arrays, and their
 * setters ignore the input.
 */
package com.selsavio.plugins.scripting.model;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.scripting.automation.ui.AutomationRuleStepsUI;
import com.selsavio.cordage.plugins.scripting.model.AutomationAction;
import com.selsavio.cordage.plugins.scripting.model.BaseAutomationRuleNode;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.email.EmailSettings;
import com.selsavio.email.Emailer;
import com.selsavio.email.wizard.AccountSetupWizard;
import com.selsavio.plugins.PluginManager;
import com.selsavio.plugins.scripting.automation.ui.CreateAutomationRuleShellController;
import com.selsavio.util.gui.styledtext.SwtStyledTextModel;

import javax.mail.internet.AddressException;

import org.eclipse.swt.custom.StyleRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailAutomationRuleNode extends BaseAutomationRuleNode implements EmailSettings{
	
	@Nullable private String emailFrom;
	@Nullable private String emailCC;
	@Nullable private String emailBCC;
	@Nullable private String emailReplyTo;
	@Nullable private String emailBody;
	@Nullable private String emailSubject;
	
	/**
	 * Starts as FALSE rather than null, because getEmailer and getJSONObject call booleanValue on
	 * it without a null check.
	 */
	@NotNull private DBBoolean emailIncludeTrackingNumbers = DBBoolean.FALSE;
	
	/**
	 * Created on the first getEmailer call and reused after that; the three private address
	 * helpers dereference it, so only getEmailer may call them.
	 */
	@Nullable private Emailer emailer;
	
	public EmailAutomationRuleNode() {
		// Both constructors pass the "send-email" type to the base node; the other one also takes
		// a given node id.
		super("send-email");
	}

	public EmailAutomationRuleNode(@NotNull String nodeId) {
		super(nodeId, "send-email");
	}

	@Override
	public String getEmailFrom() {
		return emailFrom;
	}

	@Override
	public void setEmailFrom(String emailFrom) {
		this.emailFrom = emailFrom;

	}

	@Override
	public String getEmailCC() {
		return emailCC;
	}

	@Override
	public void setEmailCC(String emailCC) {
		this.emailCC = emailCC;
	}

	@Override
	public String getEmailBCC() {
		return emailBCC;
	}

	@Override
	public void setEmailBCC(String emailBCC) {
		this.emailBCC = emailBCC;
	}

	@Override
	public String getEmailReplyTo() {
		return emailReplyTo;
	}

	@Override
	public void setEmailReplyTo(String emailReplyTo) {
		this.emailReplyTo = emailReplyTo;
	}

	@Override
	public String getEmailBody() {
		return emailBody;
	}

	@Override
	public void setEmailBody(String emailBody) {
		this.emailBody = emailBody;
	}

	@Override
	public String getEmailSubject() {
		return emailSubject;
	}

	@Override
	public void setEmailSubject(String emailSubject) {
		this.emailSubject = emailSubject;
	}

	@Override
	public DBBoolean getEmailIncludeTrackingNumbers() {
		return emailIncludeTrackingNumbers;
	}

	@Override
	public void setEmailIncludeTrackingNumbers(DBBoolean emailIncludeTrackingNumbers) {
		this.emailIncludeTrackingNumbers = emailIncludeTrackingNumbers;
	}

	//doesnt matter for auto email rule
	@Override
	@Nullable
	public String getEmailImageOffsetsString() {
		return null;
	}
	
	@Override
	public void setEmailImageOffsetsString(@Nullable final String offsets) {
		//no-op
	}

	@Override
	@NotNull
	public int[] getEmailImageOffsets() {
		// Returns an empty array rather than null, so callers can loop over the result with no
		// check.
		return new int[0];
	}

	@Override
	public void setEmailImageOffsets(@NotNull final int[] offsets) {
		//no-op
	}

	@Override
	@Nullable
	public String getEmailImageFilesString() {
		return null;
	}
	
	@Override
	public void setEmailImageFilesString(@Nullable String imageFilesString) {
		//no-op
	}

	@Override
	@NotNull public String[] getEmailImageFiles() {
		return new String[0];
	}

	@Override
	public void setEmailImageFiles(@NotNull String[] imageFiles) {
		//no-op
	}

	@Override
	public void save() {
		CreateAutomationRuleShellController.getInstance().saveRule();
	}

	@Override
	public void displayAccountWizard() {
		// If no plugin with this id is loaded, the method returns and no wizard is shown.
		final Plugin autoEmailerPlugin = PluginManager.getPluginById("Auto-Emailer V2");
		if (autoEmailerPlugin == null) {
			return;
		}
		// Builds and opens the wizard later on the SWT thread, so this method returns before the
		// wizard appears.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				AccountSetupWizard wz = new AccountSetupWizard(MainFrame.getShell(), autoEmailerPlugin);
				wz.open();
			}
		});
	}

	@Override
	public String getSettingsPath() {
		return null;
	}

	@Override
	public Emailer getEmailer() {
		// Each call applies every field again to the same instance. A null CC, BCC or reply-to is
		// skipped, so a value set by an earlier call stays. For example, with CC "a@x" and then CC
		// null, the emailer still carries "a@x".
		if(emailer == null) {
			emailer = new Emailer();
		}
		emailer.setFromName(emailFrom);
		if(emailCC != null){
			setEmailerCCSafely(emailCC);
		}
		if(emailBCC != null){
			setEmailerBCCSafely(emailBCC);
		}
		if(emailReplyTo != null){
			setEmailerReplyTo(emailReplyTo);
		}
		// The body is wrapped as styled text with no style ranges, so it is sent as plain text.
		emailer.setBody(new SwtStyledTextModel(emailBody, new StyleRange[0]));
		emailer.setIncludeTracking(emailIncludeTrackingNumbers.booleanValue(false));
		emailer.setSubject(emailSubject);
		return emailer;
	}

	@Override
	public boolean isConfigured() {
		// These answers are fixed: always configured, port 0 and autosave on.
		return true;
	}

	@Override
	public int getEffectivePort() {
		return 0;
	}

	@Override
	public boolean isAutosave() {
		return true;
	}
	
	@Override
	public JSONObject getJSONObject() throws JSONException {
		// Each email field goes under a key named after the field, and the tracking flag is stored
		// as a plain boolean.
		final JSONObject action = super.getJSONObject();
		
		action.put("emailFrom", emailFrom);
		action.put("emailCC", emailCC);
		action.put("emailBCC", emailBCC);
		action.put("emailReplyTo", emailReplyTo);
		action.put("emailBody", emailBody);
		action.put("emailSubject", emailSubject);
		action.put("emailIncludeTrackingNumbers", emailIncludeTrackingNumbers.booleanValue(false));
		
		return action;
	}

	@Override
	public void addToUI(final AutomationRuleStepsUI ruleStepsComposite) {
		// Adds this node to the steps composite as a SEND_EMAIL action, so the UI edits this
		// object directly.
		ruleStepsComposite.addAction(AutomationAction.SEND_EMAIL, this);
		
	}

	/**
	 * An AddressException from a bad address is caught and dropped, so getEmailer still returns
	 * the emailer.
	 */
	private void setEmailerCCSafely(@NotNull final String emailCC) {
		try {
			emailer.setCC(emailCC);
		} catch (AddressException e) {
			// TODO: display error
		}
	}
	
	private void setEmailerBCCSafely(@NotNull final String emailBCC) {
		try {
			emailer.setBCC(emailBCC);
		} catch (AddressException e) {
			// TODO: display error
		}
		
	}
	
	private void setEmailerReplyTo(@NotNull final String emailReplyTo) {
		try {
			emailer.setReplyTo(emailReplyTo);
		} catch (AddressException e) {
			// TODO: display error
		}
	}
	
}
