/*
 * Settings panel for an existing Yahoo account. From top to bottom it shows a wrapped description,
 * an Account Settings group (alias, store ID, masked token, starting order ID and help link), an
 * Import Options group for the ready-to-ship order statuses, and a feedback label. The constructor
 * builds everything through createContents in that order, because each add method appends a row to
 * this composite's single-column grid. The widget fields are package-visible so the controller in
 * the same package can fill them and listen to them. Validation results come back through
 * setFeedback.
 */
package com.selsavio.plugins.modules.yahoows.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class YahooAccountView extends Composite {

	/**
	 * Fixed width for the first-column labels: 150 on Mac and 190 elsewhere. Both groups use the
	 * same hint, so their label columns line up even though each group has its own grid.
	 */
	private static final int LABEL_WIDTH = CoreUtil.isMac() ? 150 : 190;
	
	SHintText accountNameText;
	Text storeId;
	Text token;
	SHintText startingOrderId;
	SHintText orderStatusReadyToShip;
	Link yahooHelpLink;
	
	private FeedbackLabel feedbackLabel;
	
	public YahooAccountView(Composite parent, int style) {
		super(parent, style);
		
		createContents();
	}
	
	protected void createContents() {
		setupLayout();
		
		addDescription();
		addAccountSettingsGroup();
		addImportOptionsGroupUI();
		addFeedbackLabel();
	}

	/**
	 * Zero horizontal margin lets the groups span the panel's full width. The 15-pixel top and
	 * bottom margins and the 10-pixel spacing keep the rows apart.
	 */
	private void setupLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 0;

		setLayout(gridLayout);
	}

	private void addImportOptionsGroupUI() {
		Group groupImportOptions = new Group(this, SWT.NONE);
		groupImportOptions.setText("Import Options");
		GridLayout glGroupImportOptions = new GridLayout(2, false);
		glGroupImportOptions.marginHeight = 10;
		glGroupImportOptions.marginWidth = 10;
		
		groupImportOptions.setLayout(glGroupImportOptions);
		groupImportOptions.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

		Label readyToShipStatusLabel = new Label(groupImportOptions, SWT.NONE);
		GridData gd_readyToShipStatusLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_readyToShipStatusLabel.widthHint = LABEL_WIDTH;
		readyToShipStatusLabel.setLayoutData(gd_readyToShipStatusLabel);
		readyToShipStatusLabel.setAlignment(SWT.RIGHT);
		readyToShipStatusLabel.setText("Ready to Ship Order Status:");
		
		orderStatusReadyToShip = new SHintText(groupImportOptions, SWT.BORDER);
		orderStatusReadyToShip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The tooltip and the hint describe the expected comma-separated list of statuses; the
		// controller stores the field's trimmed text as the account's ready-to-ship statuses.
		orderStatusReadyToShip.setToolTipText("Comma-separated list of Yahoo! order statuses which are ready to ship in ReadyShipper.\r\n" +
				"Order statuses indicating pending payment or an on-hold state shouldn't be in the list.\r\n" +
				"By default Unshipped and Partially Shipped statuses are interpreted as ready to ship and imported by ReadyShipper.");
		orderStatusReadyToShip.setHint("e.g. Unshipped, Partially Shipped");
	}

	private void addAccountSettingsGroup() {
		Group groupCredentials = new Group(this, SWT.NONE);
		groupCredentials.setText("Account Settings");
		GridLayout glGroupCredentials = new GridLayout(2, false);
		glGroupCredentials.marginHeight = 10;
		glGroupCredentials.marginWidth = 10;
		groupCredentials.setLayout(glGroupCredentials);
		groupCredentials.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label accountNameLabel = new Label(groupCredentials, SWT.NONE);
		accountNameLabel.setAlignment(SWT.RIGHT);
		GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		accountNameLabelData.widthHint = LABEL_WIDTH;
		accountNameLabel.setLayoutData(accountNameLabelData);
		accountNameLabel.setText("Account alias:");
		
		// Uses the same width override as the token field: a 100-pixel preferred width when no
		// hint is given keeps a long alias from widening the panel, and FILL still stretches the
		// field. The empty checkSubclass lets SWT accept the subclass.
		accountNameText = new SHintText(groupCredentials, SWT.BORDER){
			@Override
			public @NotNull Point computeSize(int wHint, int hHint, boolean changed) {
				return (wHint == SWT.DEFAULT) ? new Point(100, super.computeSize(wHint, hHint, changed).y) : super.computeSize(wHint, hHint, changed);
			}

			@Override
			protected void checkSubclass() {}
		};
		accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblStoreId = new Label(groupCredentials, SWT.NONE);
		lblStoreId.setAlignment(SWT.RIGHT);
		GridData gdLblStoreId = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gdLblStoreId.widthHint = LABEL_WIDTH;
		lblStoreId.setLayoutData(gdLblStoreId);
		lblStoreId.setText("Store ID:");

		storeId = new Text(groupCredentials, SWT.BORDER);
		GridData gdStoreId = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// This hint is the widest preferred size in the second column, so it sets how wide the
		// grid asks that column to be; FILL with grab lets it grow beyond that.
		gdStoreId.widthHint = 342;
		storeId.setLayoutData(gdStoreId);
	
		Label lblToken = new Label(groupCredentials, SWT.NONE);
		lblToken.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblToken.setText("Partner Access Token:");
		lblToken.setAlignment(SWT.RIGHT);

		token = new Text(groupCredentials, SWT.BORDER | SWT.PASSWORD){
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				return (wHint == SWT.DEFAULT) ? new Point(100, super.computeSize(wHint, hHint, changed).y) : super.computeSize(wHint, hHint, changed);
			}

			@Override
			protected void checkSubclass() {}
		};
		token.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label lblStartingOrderId = new Label(groupCredentials, SWT.NONE);
		lblStartingOrderId.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		lblStartingOrderId.setText("Starting Order ID:");
		lblStartingOrderId.setAlignment(SWT.RIGHT);
				
		startingOrderId = new SHintText(groupCredentials, SWT.BORDER);
		startingOrderId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		startingOrderId.setHint("First Order Id with the required Ready-to-Ship Order status");
		
		// Filler label in the first column, so the help link sits under the fields in the second
		// column.
		new Label(groupCredentials, SWT.NONE);
		yahooHelpLink = new Link(groupCredentials, SWT.WRAP);
		yahooHelpLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		yahooHelpLink.setText("<a>Click here</a> for detailed instructions.");
	}
	
	private void addDescription() {
		Label description = new Label(this, SWT.WRAP);
		description.setText("Please enter your Yahoo! Small Business Merchant Store ID and Partner Access Token for ReadyShipper to connect " +
				"to the Yahoo!'s Small Business Web Services system.");
		GridData gdDescription = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gdDescription.horizontalIndent = 10;
		description.setLayoutData(gdDescription);
	}
	
	private void addFeedbackLabel() {
		// SWT.WRAP lets long error messages, which include the details the service returned, break
		// across lines within the panel's width.
		feedbackLabel = new FeedbackLabel(this, SWT.WRAP);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}
	
	/**
	 * SWT widgets may only be touched on the UI thread, so background code reaches this method
	 * through SwtThread.syncExec, as the controller does.
	 */
	protected void setFeedback(FeedbackStatus status, String message) {
		feedbackLabel.setFeedback(status, message);
	}
}
