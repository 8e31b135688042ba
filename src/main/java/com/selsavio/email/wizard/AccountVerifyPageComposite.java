/*
 * Lays out the verification page as a three-column grid whose first column is always blank, with
 * labels in column two and values in column three. Rows in creation order are: the heading across
 * all three columns, a blank row, Account, the progress bar, Result, and the skip checkbox. The
 * page updates these widgets only through the getters, and the progress bar and checkbox start in
 * the states the page later changes.
 */
package com.selsavio.email.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.jetbrains.annotations.NotNull;

public class AccountVerifyPageComposite extends Composite {

	@NotNull
	private final Label lblConfigureTheEmail;
	private final Label resultLabel;
	private final ProgressBar progressBar;
	private final Label emailAccountLabel;
	private final Button btnSkipVerification;
	/**
	 * Create the composite.
	 * @param parent
	 */
	public AccountVerifyPageComposite(Composite parent) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		// Ten pixels between rows also spaces out the blank spacer row below.
		gridLayout.verticalSpacing = 10;
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 20;
		setLayout(gridLayout);
		
		lblConfigureTheEmail = new Label(this, SWT.WRAP);
		lblConfigureTheEmail.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		lblConfigureTheEmail.setText("Your account settings will now be verified.");
		// Three blank cells fill one whole row as a vertical gap under the heading.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		// Column-one cell of the Account row. The rows that follow also begin with blank cells so
		// every value lands in column three.
		new Label(this, SWT.NONE);
		
		Label lblAccount = new Label(this, SWT.NONE);
		lblAccount.setAlignment(SWT.RIGHT);
		GridData gd_lblAccount = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblAccount.widthHint = 70;
		lblAccount.setLayoutData(gd_lblAccount);
		lblAccount.setText("Account:");
		
		emailAccountLabel = new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		// INDETERMINATE animates with no progress value. The page enables and shows it in prepare.
		progressBar = new ProgressBar(this, SWT.SMOOTH | SWT.INDETERMINATE);
		GridData gd_progressBar = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_progressBar.verticalIndent = 10;
		progressBar.setLayoutData(gd_progressBar);
		progressBar.setEnabled(false);
		
		new Label(this, SWT.NONE);
		Label lblResult = new Label(this, SWT.NONE);
		// TOP alignment keeps "Result:" level with the first line of a multi-line wrapped result.
		lblResult.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
		lblResult.setText("Result:");
		
		resultLabel = new Label(this, SWT.WRAP);
		// FILL with horizontal grab gives the wrapped result text the remaining width.
		resultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);
		
		btnSkipVerification = new Button(this, SWT.CHECK);
		// Vertical grab with BOTTOM alignment places the checkbox at the bottom of the page.
		btnSkipVerification.setLayoutData(new GridData(SWT.LEFT, SWT.BOTTOM, false, true, 1, 1));
		btnSkipVerification.setText("Skip Verification");

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	/**
	 * Protected getters give AccountVerifyPage, in the same package, access to the widgets.
	 */
	protected Label getResultLabel() {
		return resultLabel;
	}
	protected ProgressBar getProgressBar() {
		return progressBar;
	}
	protected Label getEmailAccountLabel() {
		return emailAccountLabel;
	}
	protected Button getBtnSkipVerification() {
		return btnSkipVerification;
	}
}
