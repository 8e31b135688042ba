/*
 * Builds the modal dialog used for the pass phrase reset. It holds an account number display, an
 * email field and two masked pass phrase fields, a hidden security question group, and a feedback
 * row with Cancel and OK buttons. The widgets are exposed to the controller in the same package,
 * which attaches listeners and validators to them. The constructor lays out the form in a
 * two-column grid, then createSecurityQuestionGroup and createButtons append their rows in that
 * order. The question group starts invisible and excluded from layout.
 * setSecurityQuestionGroupVisible fills in the question text, toggles both flags, and either
 * animates the shell to its new preferred size or just re-lays it out.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.base.Icons;
import com.selsavio.ui.Images;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.nebula.cwt.animation.AnimationRunner;
import org.eclipse.nebula.cwt.animation.effects.Resize;
import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class EndiciaResetPassPhraseShell extends Shell
{
	/**
	 * Left empty here; the controller fills in its text after construction.
	 */
	@NotNull protected final Label accountNumberLabel;

	protected final Text emailField;
	protected final Text passPhrase;
	protected final Text passPhraseConfirm;

	private Label securityQuestionLabel;
	private Text securityQuestionAnswer;

	protected Button cancelButton;
	protected Button okButton;
	protected FeedbackLabel feedbackLabel;

	private Group securityQuestionGroup;

	public EndiciaResetPassPhraseShell(Shell parent, int style)
	{
		super(parent, style);

		this.setText("Reset Endicia Pass Phrase");

		// Two columns: the icon and description share the first row, and the later rows span both
		// columns.
		GridLayout shellLayout = new GridLayout(2, false);
		shellLayout.marginHeight = 15;
		shellLayout.marginWidth = 15;
		this.setLayout(shellLayout);

		// icon and description
		Label icon = new Label(this, SWT.NONE);
		icon.setImage(Images.imageWithName(Icons.endiciaMediumIcon));

		Label description = new Label(this, SWT.NONE);
		description.setText(
							 "Please enter and confirm your new pass phrase.");
		GridData descriptionData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		descriptionData.horizontalIndent = 10;
		description.setLayoutData(descriptionData);

		// main group
		Composite group = new Composite(this, SWT.NONE);
		// Spanning 2 puts the form grid on its own row under the icon and description.
		GridData groupData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);
		// The inner grid pairs a right-aligned caption with a field that grabs the remaining width
		// in each row; zero margins keep it aligned with the outer content.
		GridLayout groupLayout = new GridLayout(2, false);
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		group.setLayout(groupLayout);

		Label accNumLabel = new Label(group, 1);
		accNumLabel.setText("Account number:");
		accNumLabel.setAlignment(SWT.RIGHT);
		accNumLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		this.accountNumberLabel = new Label(group, SWT.NONE);
		this.accountNumberLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label emailLabel = new Label(group, SWT.NONE);
		emailLabel.setText("E-Mail:");
		emailLabel.setAlignment(SWT.RIGHT);
		emailLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		this.emailField = new Text(group, SWT.BORDER);
		this.emailField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// A Link rather than a Label, so the "(?)" anchor is clickable and opens the help text.
		Link newPassLink = new Link(group, SWT.NONE);
		newPassLink.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		newPassLink.setText("New Pass Phrase <A>(?)</A>:");
		newPassLink.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				showTrueHelp();
			}
		});
		// SWT.PASSWORD masks input in both pass phrase fields.
		this.passPhrase = new Text(group, SWT.BORDER | SWT.PASSWORD);
		this.passPhrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label passConfLabel = new Label(group, SWT.NONE);
		passConfLabel.setText("Confirm Pass Phrase:");
		passConfLabel.setAlignment(SWT.RIGHT);
		passConfLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		this.passPhraseConfirm = new Text(group, SWT.BORDER | SWT.PASSWORD);
		this.passPhraseConfirm.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Order matters: both methods append children to this shell's grid, so the question group
		// lands above the button row.
		createSecurityQuestionGroup();
		createButtons();
	}

	/**
	 * Second step of resetting the Endicia account is to get the security question's answer from the user.
	 */
	private void createSecurityQuestionGroup()
	{
		new Label(this, SWT.NONE);
		this.securityQuestionGroup = new Group(this, SWT.NONE);
		this.securityQuestionGroup.setText("Security Question");
		// Hidden and excluded together, so the group takes no space when the dialog is first
		// sized; setSecurityQuestionGroupVisible flips both.
		this.securityQuestionGroup.setVisible(false);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		layoutData.exclude = true;
		this.securityQuestionGroup.setLayoutData(layoutData);
		// A single column stacks the question text above the answer field.
		GridLayout securityQuestionGroupLayout = new GridLayout(1, false);
		securityQuestionGroupLayout.marginHeight = 10;
		securityQuestionGroupLayout.marginWidth = 10;
		this.securityQuestionGroup.setLayout(securityQuestionGroupLayout);

		// create controls
		this.securityQuestionLabel = new Label(this.securityQuestionGroup, SWT.NONE);
		this.securityQuestionLabel.setText("");
		this.securityQuestionLabel.setAlignment(SWT.LEFT);
		this.securityQuestionLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		this.securityQuestionAnswer = new Text(this.securityQuestionGroup, SWT.BORDER);
		this.securityQuestionAnswer.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	/**
	 * Sets the question text even when hiding, then toggles visibility and layout exclusion
	 * together. With resize true, the shell animates over 200 ms from its current size to its
	 * computed preferred size and packs when the effect ends. Otherwise it only re-lays out at the
	 * current size.
	 */
	protected void setSecurityQuestionGroupVisible(boolean visible, boolean resize, String question)
	{
		this.securityQuestionLabel.setText(question);

		this.securityQuestionGroup.setVisible(visible);
		((GridData) this.securityQuestionGroup.getLayoutData()).exclude = !visible;
		if (resize) {
			Point src = this.getSize();
			// The preferred size is computed after exclude has been updated, so when showing it
			// already includes the group's height.
			Point destination = this.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			new AnimationRunner().runEffect(new Resize(this, src, destination, 200L, new LinearInOut(),
			  new Runnable()
			  {
				  @Override
				  public void run()
				  {
					  pack();
				  }
			  }, null
			));
		}
		else this.layout();
	}

	private void createButtons()
	{
		Composite buttonsWrapper = new Composite(this, SWT.NONE);
		GridData buttonsData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		buttonsData.verticalIndent = 5;
		buttonsWrapper.setLayoutData(buttonsData);
		// Four columns: the feedback label, a filler label that grabs spare width, then Cancel and
		// OK pushed to the right edge.
		GridLayout buttonsLayout = new GridLayout(4, false);
		buttonsLayout.marginWidth = 0;
		buttonsLayout.marginHeight = 0;
		buttonsWrapper.setLayout(buttonsLayout);

		this.feedbackLabel = new FeedbackLabel(buttonsWrapper, SWT.WRAP, 150);
		this.feedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		new Label(buttonsWrapper, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		this.cancelButton = new Button(buttonsWrapper, SWT.NONE);
		GridData cancelButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		// Fixed width hints keep both buttons steady, with OK wider to fit its longer caption.
		cancelButtonData.widthHint = 80;
		this.cancelButton.setLayoutData(cancelButtonData);
		this.cancelButton.setText("Cancel");

		this.okButton = new Button(buttonsWrapper, SWT.NONE);
		GridData okButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		okButtonData.widthHint = 160;
		this.okButton.setLayoutData(okButtonData);
		this.okButton.setText("Change Pass Phrase");
		// As the default button, OK is triggered by Enter in the dialog's fields, which the
		// controller routes to doResetPassPhrase.
		this.setDefaultButton(this.okButton);
	}

	/**
	 * SWT's Shell rejects subclasses from outside its own package unless checkSubclass is
	 * overridden; the empty body lets this class extend Shell.
	 */
	protected void checkSubclass()
	{
	}

	/**
	 * The controller uses an empty answer to decide that the first step has not finished.
	 */
	public String getSecurityQuestionAnswer()
	{
		return this.securityQuestionAnswer.getText();
	}

	/**
	 * Builds a multi-paragraph help text, with blank lines between paragraphs, and shows it
	 * through HelpController attached to this shell.
	 */
	private void showTrueHelp()
	{
		String helpText = "A Pass Phrase is required to activate your Endicia Internet Postage account. ";
		helpText += "ReadyShipper leverages an advanced Internet Postage technology different from that used in Endicia's Dazzle software. ";
		helpText += "As a result, you will need to register a new Pass Phrase through this system. Dazzle account numbers and Pass Phrases will not work.\n\n";
		helpText += "A Pass Phrase is really no different from a password. It can be one word over 5 characters long, a short phrase, or a sentence. ";
		helpText += "It's up to you.\n\n";
		helpText += " After registration you will receive a confirmation email from Endicia titled \"Welcome to Endicia\". ";
		helpText += "This email has your Endicia account number. Enter this account number and your Pass Phrase when adding your ";
		helpText += "Endicia account to ReadyShipper's to make your Internet Postage ready.\n\n";
		helpText += "In the event that you lose your account information or Pass Phrase, you will need to contact Endicia customer support to have a new ";
		helpText += "pass-phrase assigned.";
		helpText += "Call anytime from 6am-5pm (Pacific) Mon-Fri and an Endicia customer support representative will help you re-activate your account.\n\n";

		helpText += "Email: support@endicia.com\n\n";
		helpText += "Phone: 1-800-576-3279 x130\n\n";

		HelpController.showHelpText("Endicia Pass Phrases", helpText, this);
	}
}
