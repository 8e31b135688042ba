/*
 * Lays out the pass-phrase dialog as a two-column grid. An icon sits beside an instruction line,
 * followed by a nested two-column group of labels and fields for the account username, the new
 * pass phrase and its confirmation. Below that comes a four-column button row holding a feedback
 * label, a stretching filler, Cancel and OK. The widgets are protected final fields, so the
 * controller in the same package fills in the username, attaches listeners and validation, and
 * reports progress. The shell holds no logic beyond layout and a help link that opens a fixed
 * text.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.base.Icons;
import com.selsavio.ui.Images;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class EndiciaPassPhraseShell extends Shell {

	/**
	 * Left empty here; the controller sets its text to the account username.
	 */
	@NotNull
	protected final Label accountNumberLabel;

	/**
	 * Both pass-phrase fields use SWT.PASSWORD, so typed characters are masked.
	 */
	protected final Text passPhrase;
	protected final Text passPhraseConfirm;

	protected final Button cancelButton;
	protected final Button okButton;

	protected final FeedbackLabel feedbackLabel;

	/**
	 * Create the shell.
	 */
	public EndiciaPassPhraseShell(Shell parent, int style) {
		super(parent, style);

		setText("Change Endicia Pass Phrase");

		// Two columns: the icon and the message share the first row, while the field group and the
		// button row each span both columns.
		GridLayout shellLayout = new GridLayout(2, false);
		shellLayout.marginHeight = 15;
		shellLayout.marginWidth = 15;
		setLayout(shellLayout);

		Label icon = new Label(this, SWT.NONE);
		icon.setImage( Images.imageWithName(Icons.endiciaMediumIcon));

		Label mainMessage = new Label(this, SWT.NONE);
		mainMessage.setText("Please enter and confirm your new pass phrase.");
		GridData mainMessageData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		mainMessageData.horizontalIndent = 10;
		mainMessage.setLayoutData(mainMessageData);

		Composite group = new Composite(this, SWT.NONE);
		GridData groupData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		groupData.verticalIndent = 10;
		group.setLayoutData(groupData);
		GridLayout groupLayout = new GridLayout(2, false);
		groupLayout.marginHeight = 0;
		groupLayout.marginWidth = 0;
		group.setLayout(groupLayout);

		Label accNumberDescLabel = new Label(group, 1);
		accNumberDescLabel.setText("Account number:");
		accNumberDescLabel.setAlignment(SWT.RIGHT);
		accNumberDescLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		accountNumberLabel = new Label(group, SWT.NONE);
		accountNumberLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// A Link rather than a Label so the (?) anchor is clickable; selecting it opens the help
		// text.
		Link newPasswordLabel = new Link(group, SWT.NONE);
		newPasswordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		newPasswordLabel.setText("New Pass Phrase <A>(?)</A>:");
		newPasswordLabel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				showTrueHelp();
			}
		});

		// Grabs the group's spare width so the field stretches as the dialog widens.
		passPhrase = new Text(group, SWT.BORDER | SWT.PASSWORD);
		passPhrase.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label passwordConfirmLabel = new Label(group, SWT.NONE);
		passwordConfirmLabel.setText("Confirm Pass Phrase:");
		passwordConfirmLabel.setAlignment(SWT.RIGHT);
		passwordConfirmLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

		passPhraseConfirm = new Text(group, SWT.BORDER | SWT.PASSWORD);
		passPhraseConfirm.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		//buttons
		Composite buttonsComposite = new Composite(this, SWT.NONE);
		// The composite spans both shell columns.
		GridData buttonsCompositeData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		buttonsCompositeData.verticalIndent = 5;
		buttonsComposite.setLayoutData(buttonsCompositeData);
		// Four columns: feedback, filler, Cancel and OK. The filler grabs the extra width and
		// pushes both buttons to the right edge.
		GridLayout buttonsCompositeLayout = new GridLayout(4, false);
		buttonsCompositeLayout.marginWidth = 0;
		buttonsCompositeLayout.marginHeight = 0;
		buttonsComposite.setLayout(buttonsCompositeLayout);

		feedbackLabel = new FeedbackLabel(buttonsComposite, SWT.WRAP, 150);
		// The feedback label neither grabs space nor stretches, so long messages wrap inside it
		// instead of widening the row.
		feedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		Label filler = new Label(buttonsComposite, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		cancelButton = new Button(buttonsComposite, SWT.NONE);
		GridData cancelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		cancelData.widthHint = 80;
		cancelButton.setLayoutData(cancelData);
		cancelButton.setText("Cancel");

		okButton = new Button(buttonsComposite, SWT.NONE);
		GridData okData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		// OK gets twice Cancel's width hint, 160 against 80, to fit its longer caption.
		okData.widthHint = 160;
		okButton.setLayoutData(okData);
		okButton.setText("Change Pass Phrase");

		// Pressing Return in a field triggers OK, which the controller keeps disabled until
		// validation passes.
		setDefaultButton(okButton);

	}

	/**
	 * Shell's constructor calls checkSubclass, which by default rejects subclasses outside SWT;
	 * the empty override lets this class be constructed.
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * The text keeps its blank lines as paragraph breaks and is shown by HelpController with this
	 * shell as owner.
	 */
	private void showTrueHelp() {
		String helpText = "A Pass Phrase is required to activate your Endicia Internet Postage account. ReadyShipper leverages an advanced Internet Postage technology different from that used in Endicia's Dazzle software. As a result, you will need to register a new Pass Phrase through this system. Dazzle account numbers and Pass Phrases will not work.\n" +
				"\n" +
				"A Pass Phrase is really no different from a password. It can be one word over 5 characters long, a short phrase, or a sentence. It's up to you.\n" +
				"\n" +
				" After registration you will receive a confirmation email from Endicia titled \"Welcome to Endicia\". This email has your Endicia account number. Enter this account number and your Pass Phrase when adding your Endicia account to ReadyShipper's to make your Internet Postage ready.\n" +
				"\n" +
				"In the event that you lose your account information or Pass Phrase, you will need to contact Endicia customer support to have a new pass-phrase assigned.Call anytime from 6am-5pm (Pacific) Mon-Fri and an Endicia customer support representative will help you re-activate your account.\n" +
				"\n" +
				"Email: support@endicia.com\n" +
				"\n" +
				"Phone: 1-800-576-3279 x130\n" +
				"\n";

		HelpController.showHelpText("Endicia Pass Phrases", helpText, this);
	}
}
