/*
 * Builds the account form as a two-column grid in which each row is a right-aligned label followed
 * by its input. Widgets are placed in creation order, so a blank Label is created wherever a
 * column-one cell must stay empty. The inputs are protected so the page class in this package can
 * read and listen to them directly, while the labels are private and kept only as references.
 */
package com.selsavio.email.wizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class AccountSetupPageComposite extends Composite {

	/**
	 * Login, password, host, port, email and SSL controls are the fields the page reads. The Label
	 * fields are never read outside this constructor.
	 */
	@NotNull
	protected final Text loginText;
	private final Label lblLogin;
	private final Label lblPassword;
	protected final Text passwordText;
	protected final Button btnUseSecureSockets;
	private final Label lblPort;
	protected final SHintText portText;
	private final Label lblHost;
	protected final Text hostText;
	private final Label lblEmailAddress;
	protected final Text fromEmailText;
	private final Label lblConfigureTheEmail;
	/**
	 * Create the composite.
	 * @param parent
	 */
	public AccountSetupPageComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Two columns: label on the left, input on the right. A control spanning two columns takes
		// a whole row.
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 20;
		setLayout(gridLayout);
		
		lblConfigureTheEmail = new Label(this, SWT.WRAP);
		// Spanning both columns with FILL and horizontal grab gives the WRAP label the full page
		// width to wrap in.
		lblConfigureTheEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		lblConfigureTheEmail.setText("Configure the email account to send email from on this page.");
		
		lblEmailAddress = new Label(this, SWT.NONE);
		GridData gd_lblEmailAddress = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblEmailAddress.verticalIndent = 5;
		lblEmailAddress.setLayoutData(gd_lblEmailAddress);
		lblEmailAddress.setText("Email Address:");
		
		fromEmailText = new Text(this, SWT.BORDER);
		GridData gd_fromEmailText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_fromEmailText.verticalIndent = 5;
		// A width hint of 200 keeps the empty field from collapsing to its minimum size.
		gd_fromEmailText.widthHint = 200;
		fromEmailText.setLayoutData(gd_fromEmailText);
		// Requests keyboard focus for the email field so typing can start there.
		fromEmailText.setFocus();
		// Fills column one, so the section heading created next lands in column two, aligned with
		// the inputs.
		new Label(this, SWT.NONE);
		
		// Section heading for the server fields. The name is kept as it stands.
		Label backupLocationLabel = new Label(this, SWT.NONE);
		GridData gd_backupLocationLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		// Extra top indent separates the server section from the email row above.
		gd_backupLocationLabel.verticalIndent = 10;
		backupLocationLabel.setLayoutData(gd_backupLocationLabel);
		backupLocationLabel.setFont(SWTResourceManager.getFont("Lucida Grande", 11, SWT.BOLD));
		backupLocationLabel.setText("Outgoing Email Server");
		
		lblHost = new Label(this, SWT.NONE);
		lblHost.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblHost.setText("Host:");
		
		hostText = new Text(this, SWT.BORDER);
		GridData gd_hostText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_hostText.widthHint = 200;
		hostText.setLayoutData(gd_hostText);
		
		lblLogin = new Label(this, SWT.NONE);
		lblLogin.setAlignment(SWT.RIGHT);
		GridData gd_lblLogin = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		// The grid sizes column one to its widest cell, so this hint of 70 sets a minimum
		// label-column width.
		gd_lblLogin.widthHint = 70;
		lblLogin.setLayoutData(gd_lblLogin);
		lblLogin.setText("Login:");
		
		loginText = new Text(this, SWT.BORDER);
		GridData gd_loginText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_loginText.widthHint = 130;
		loginText.setLayoutData(gd_loginText);
		
		lblPassword = new Label(this, SWT.NONE);
		lblPassword.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPassword.setText("Password:");
		lblPassword.setAlignment(SWT.RIGHT);
		
		// PASSWORD style shows mask characters in place of the typed text.
		passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
		GridData gd_passwordText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_passwordText.widthHint = 130;
		passwordText.setLayoutData(gd_passwordText);
		// Empty column-one cell, so the SSL checkbox sits under the inputs and not under the
		// labels.
		new Label(this, SWT.NONE);
		
		btnUseSecureSockets = new Button(this, SWT.CHECK);
		btnUseSecureSockets.setText("Use Secure Sockets Layer (SSL)");
		
		lblPort = new Label(this, SWT.NONE);
		lblPort.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPort.setText("Port:");
		
		// Text left empty here is saved by the page as no port setting.
		portText = new SHintText(this, SWT.BORDER);
		portText.setHint("<auto>");
		GridData gd_portText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_portText.widthHint = 70;
		portText.setLayoutData(gd_portText);
	}

	@Override
	protected void checkSubclass() {
		// - Allow subclasses.
	}
}
