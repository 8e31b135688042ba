/*
 * Builds the settings page for an existing account as two stacked groups that span both columns of
 * a two-column grid. The first group holds the account alias, username, masked API token, API
 * path, a help link and a feedback row. The second holds the ready-to-ship order statuses and the
 * weight-unit drop-down. The constructor builds every widget at once, and all of them are
 * protected fields that the settings controller in the same package fills, reads and wires. The
 * static weights array is shared with that controller, which uses it to map a saved unit back to a
 * drop-down index.
 */
package com.selsavio.plugins.modules.bigcommerce.ui;

import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class BigCommerceAccountView extends org.eclipse.swt.widgets.Composite {
	/**
	 * Width hint for the right-aligned labels, so the input columns of both groups start at the
	 * same offset.
	 */
	private static final int LABEL_WIDTH = 180;
	protected SHintText accountNameText;
	protected Text userKey;
	protected Text apiPath;
	protected Text username;
	protected Link helpLink;

	protected SHintText orderStatusReadyToShip;
	protected Combo weightUnitCombo;
	@NotNull
	public static String[] weights = { "Pounds", "Ounces", "Kilograms", "Grams", "Tonnes" };

	private FeedbackLabel feedbackLabel;
	/**
	 * SWT Link markup: the text inside the anchor is shown as a hyperlink, and the href value
	 * comes back with the selection event.
	 */
	public static String BIGCOMMERCE_HELP = "<a href=\"0\">Authorizing ReadyShipper to access your BigCommerce account</a>";

	public BigCommerceAccountView(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	protected void createContents() {

		// The outer grid has two columns, no side margin and 15 pixels above and below.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		Group group = new Group(this, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		gridLayout_1.marginWidth = 10;
		group.setLayout(gridLayout_1);
		group.setText("Account Settings");

		// Spanning both outer columns lets the group take the full page width.
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gridData.horizontalSpan = 2;
		gridData.verticalIndent = 5;
		group.setLayoutData(gridData);

		Label accountNameLabel = new Label(group, SWT.NONE);
		accountNameLabel.setAlignment(SWT.RIGHT);
		GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		accountNameLabelData.widthHint = LABEL_WIDTH;
		accountNameLabel.setLayoutData(accountNameLabelData);
		accountNameLabel.setText("Account alias:");

		accountNameText = new SHintText(group, SWT.BORDER);
		GridData accountNameTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		accountNameTextData.minimumWidth = 100;
		accountNameText.setLayoutData(accountNameTextData);

		Label usernameLabel = new Label(group, SWT.NONE);
		usernameLabel.setAlignment(SWT.RIGHT);
		GridData usernameData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		usernameData.widthHint = LABEL_WIDTH;
		usernameLabel.setLayoutData(usernameData);
		usernameLabel.setText("Username:");

		// At the default width hint the field reports a width of 50 but keeps the natural height
		// taken from super, so long content does not widen the page; with FILL and grab it still
		// stretches, and minimumWidth keeps it at least 100 pixels wide.
		username = new Text(group, SWT.BORDER) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				}
				return super.computeSize(wHint, hHint, changed);
			}

			// Empty override so this anonymous Text subclass is allowed by SWT.
			protected void checkSubclass() {

			}
		};
		GridData usernameGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		usernameGd.minimumWidth = 100;
		username.setLayoutData(usernameGd);

		Label userKeyLabel = new Label(group, SWT.NONE);
		userKeyLabel.setAlignment(SWT.RIGHT);
		GridData userKeyData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		userKeyData.widthHint = LABEL_WIDTH;
		userKeyLabel.setLayoutData(userKeyData);
		userKeyLabel.setText("API Token:");

		// SWT.PASSWORD masks the token as it is typed.
		userKey = new Text(group, SWT.BORDER | SWT.PASSWORD) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				}
				return super.computeSize(wHint, hHint, changed);
			}

			protected void checkSubclass() {
			}
		};
		GridData userKeyGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		userKeyGd.minimumWidth = 100;
		userKey.setLayoutData(userKeyGd);

		Label apiPathLabel = new Label(group, SWT.NONE);
		apiPathLabel.setAlignment(SWT.RIGHT);
		apiPathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		apiPathLabel.setText("BigCommerce API Path:");

		apiPath = new Text(group, SWT.BORDER) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				if (wHint == SWT.DEFAULT) {
					return new Point(50, super.computeSize(wHint, hHint, changed).y);
				}
				return super.computeSize(wHint, hHint, changed);
			}

			protected void checkSubclass() {
			}
		};
		GridData apiPathGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Unlike the other fields, the API path uses a 100-pixel width hint rather than a minimum
		// width.
		apiPathGd.widthHint = 100;
		apiPath.setLayoutData(apiPathGd);

		// Fills the first column so the help link sits in the second column, under the input
		// fields.
		new Label(group, SWT.NONE);

		// No size override here; the minimumWidth of 100 bounds the wrapped link instead.
		helpLink = new Link(group, SWT.WRAP);

		helpLink.setText(BIGCOMMERCE_HELP);
		GridData helpLink_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		helpLink_gd.minimumWidth = 100;
		helpLink.setLayoutData(helpLink_gd);

		// Another spacer, so the feedback row also starts in the input column.
		new Label(group, SWT.NONE);
		Composite composite = new Composite(group, SWT.NONE);
		GridData gridData1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		composite.setLayoutData(gridData1);

		GridLayout gridLayout_2 = new GridLayout();
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		gridLayout_2.numColumns = 4;
		composite.setLayout(gridLayout_2);

		// The controller gives this label to the account validator, so validation results show
		// here.
		feedbackLabel = new FeedbackLabel(composite, SWT.WRAP);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(composite, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		// For Import Options
		Group grpImportOptions = new Group(this, SWT.NONE);
		GridLayout gridLayout_ImportOption = new GridLayout();
		gridLayout_ImportOption.numColumns = 2;
		gridLayout_ImportOption.marginWidth = 10;
		gridLayout_ImportOption.marginHeight = 10;
		grpImportOptions.setLayout(gridLayout_ImportOption);
		grpImportOptions.setText("Import Options");
		GridData layoutData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		layoutData.verticalIndent = 5;
		grpImportOptions.setLayoutData(layoutData);

		Label lblReadyToShip = new Label(grpImportOptions, SWT.NONE);
		lblReadyToShip.setAlignment(SWT.RIGHT);
		GridData gdReadyToShipLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gdReadyToShipLabel.widthHint = LABEL_WIDTH;
		lblReadyToShip.setLayoutData(gdReadyToShipLabel);
		lblReadyToShip.setText("Ready to Ship Order Status:");

		orderStatusReadyToShip = new SHintText(grpImportOptions, SWT.BORDER);
		// The text is stored as typed apart from trimming, so the comma-separated format is only
		// suggested by this tooltip and the hint.
		orderStatusReadyToShip.setToolTipText(
				"Comma-separated List of BigCommerce order statuses which are ready to ship in ReadyShipper.\r\n"
						+ "Order statuses with pending payment or on-hold shouldn't be on that list.\r\n "
						+ "By default partial and unshipped statuses are meant ready to ship and imported by ReadyShipper.");
		GridData gdStatusReadyToShip = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gdStatusReadyToShip.widthHint = 240;
		orderStatusReadyToShip.setLayoutData(gdStatusReadyToShip);
		orderStatusReadyToShip.setHint("e.g. New, Processing, Unpaid, Hold, Partial");

		Label importWeightLabel = new Label(grpImportOptions, SWT.NONE);
		importWeightLabel.setAlignment(SWT.RIGHT);
		GridData gdimportWeightLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gdimportWeightLabel.widthHint = LABEL_WIDTH;
		importWeightLabel.setLayoutData(gdimportWeightLabel);
		importWeightLabel.setText("Import Product Weight:");

		// READ_ONLY limits the choice to the weights entries, so the selected text always matches
		// one of them.
		weightUnitCombo = new SwtCombo(grpImportOptions, SWT.DROP_DOWN | SWT.READ_ONLY);
		GridData gdWeightUnitCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gdWeightUnitCombo.widthHint = 160;
		weightUnitCombo.setLayoutData(gdWeightUnitCombo);
		weightUnitCombo.setToolTipText("Set the weight unit used for entry and display.");
		weightUnitCombo.setItems(weights);
		// Pounds is preselected; the controller replaces this with the saved unit when it fills
		// the page.
		weightUnitCombo.select(0);
	}

	/**
	 * Lets the controller post a status and message without reaching into the label directly.
	 */
	protected void setFeedback(FeedbackLabel.FeedbackStatus status, String message) {
		feedbackLabel.setFeedback(status, message);
	}

	/**
	 * @return the feedbackLabel
	 */
	public FeedbackLabel getFeedbackLabel() {
		return feedbackLabel;
	}
}
