/*
 * Lays out the settings view for an existing WooCommerce account. From top to bottom it shows a
 * description, an Account Settings group (alias, plugin URL, help link), an Import Options group
 * (ready-to-ship statuses and a ships-by-itself checkbox) and a feedback label. createContents
 * runs from the constructor, and its call order fixes the vertical order in the one-column layout.
 * The widget fields are package-visible because the controller in the same package fills them,
 * reads them and attaches listeners; the view itself holds no behaviour.
 */
package com.selsavio.plugins.modules.woocommerce.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.accounts.AccountViewInterface;
import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.jetbrains.annotations.NotNull;

public class WooCommerceAccountView extends Composite implements AccountViewInterface {
	/**
	 * The label column is 160 pixels wide on Mac and 195 elsewhere. The alias, ready-to-ship and
	 * ships-by-itself labels share this width so their columns line up across both groups. The
	 * plugin URL label has no width hint and follows the column.
	 */
	public static final int LABEL_WIDTH = CoreUtil.isMac() ? 160 : 195;
	SHintText accountNameText;
	@NotNull SHintText pluginUrl;
	SHintText orderStatusReadyToShip;
	Link helpLink;
	Button chkBoxItemShipsByItself;
	@NotNull private FeedbackLabel feedbackLabel;
	/**
	 * Only the text inside the a tag is clickable and fires the link's selection event.
	 */
	public static final String WOOCOMMERCE_SETUP_INSTRUCTIONS = "<a>Click here</a> for detailed instructions.";
	
	public WooCommerceAccountView(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	protected void createContents() {
		// The layout has to be set before any child is created, because children are placed by the
		// default single-column GridLayout in creation order.
		setupLayout();
		createDescriptionLabel();
		createAccountSettingsGroup();
		// The Import Options group comes after Account Settings, so it appears below it.
		createImportOptionsGroup();
		createFeedbackLabel();
	}

	private void setupLayout() {
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 10;
		layout.marginHeight = 15;
		layout.marginWidth = 0;
		setLayout(layout);
	}

	private void createDescriptionLabel() {
		Label description = new Label(this, SWT.WRAP);
		description.setText("Connect to your WooCommerce store through the ReadyShipper Plugin.");
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private void createAccountSettingsGroup() {
		Group group = new Group(this, SWT.NONE);
		group.setText("Account Settings");
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 10;
		group.setLayout(layout);

		Label accountNameLabel = new Label(group, SWT.NONE);
		accountNameLabel.setText("Account alias:");
		accountNameLabel.setAlignment(SWT.RIGHT);
		GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		accountNameLabelData.widthHint = LABEL_WIDTH;
		accountNameLabel.setLayoutData(accountNameLabelData);
		
		accountNameText = new SHintText(group, SWT.BORDER);
		accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label apiBaseLabel = new Label(group, SWT.NONE);
		apiBaseLabel.setText("ReadyShipper Plugin URL:");
		apiBaseLabel.setAlignment(SWT.RIGHT);
		apiBaseLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		
		pluginUrl = new SHintText(group, SWT.BORDER);
		pluginUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		// An empty label fills the first column, which pushes the help link into the second column
		// directly under the URL field.
		new Label(group, SWT.NONE);
		helpLink = new Link(group, SWT.WRAP);
		helpLink.setText(WOOCOMMERCE_SETUP_INSTRUCTIONS);
		helpLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private void createImportOptionsGroup() {
		Group group = new Group(this, SWT.NONE);
		group.setText("Import Options");
		// This group fills horizontally but does not grab extra width; it grabs vertical space
		// like the settings group.
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 10;
		group.setLayout(layout);
		
		Label readyToShipLabel = new Label(group, SWT.NONE);
		readyToShipLabel.setText("Ready to Ship Order Status:");
		readyToShipLabel.setAlignment(SWT.RIGHT);
		GridData gd_readyToShipLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_readyToShipLabel.widthHint = LABEL_WIDTH;
		readyToShipLabel.setLayoutData(gd_readyToShipLabel);
		
		orderStatusReadyToShip = new SHintText(group, SWT.BORDER);
		// The tooltip is three lines joined with carriage return and line feed pairs.
		orderStatusReadyToShip.setToolTipText("Comma-separated list of WooCommerce order statuses which are ready to ship in ReadyShipper.\r\n" +
				"Order statuses with pending payment or on-hold shouldn't be on this list.\r\n" +
				" By default partial and unshipped statuses are considered ready to ship and imported by ReadyShipper.");
		orderStatusReadyToShip.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		orderStatusReadyToShip.setHint("e.g. partial, unshipped");
		
		Label shipsByItselfLabel = new Label(group, SWT.NONE);
		shipsByItselfLabel.setText("All Items Ship by Themselves:");
		shipsByItselfLabel.setAlignment(SWT.RIGHT);
		GridData gd_shipsByItselfLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_shipsByItselfLabel.widthHint = LABEL_WIDTH;
		shipsByItselfLabel.setLayoutData(gd_shipsByItselfLabel);
		// The checkbox has no text of its own; the label to its left describes it.
		chkBoxItemShipsByItself = new Button(group, SWT.CHECK);
		GridData gd_chkBoxItemShipsByItself = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// On Mac the checkbox is indented 3 pixels to the left; on other platforms it has no
		// indent.
		gd_chkBoxItemShipsByItself.horizontalIndent = CoreUtil.isMac() ? -3 : 0;
		chkBoxItemShipsByItself.setLayoutData(gd_chkBoxItemShipsByItself);
	}

	private void createFeedbackLabel() {
		// doValidate writes its in-progress, success and error messages to this label through
		// getFeedbackLabel.
		feedbackLabel = new FeedbackLabel(this, SWT.WRAP);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
	}

	@Override
	@NotNull
	public FeedbackLabel getFeedbackLabel() {
		return feedbackLabel;
	}
}
