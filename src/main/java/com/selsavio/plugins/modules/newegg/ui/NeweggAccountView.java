/*
 * Lays out the settings panel for an existing Newegg account. The panel holds a wrapping
 * description and an Account Settings group with the alias, seller ID, login status, help link and
 * masked secret key. Below that come an Import Options group with one checkbox per
 * NeweggOrderStatus and a feedback label. The checkboxes sit in an array indexed by each status's
 * ordinal, which lets getSelectedStatuses and selectCheckoutStatuses translate between checkboxes
 * and status lists. Fields are package-visible so NeweggAccountViewController can fill and wire
 * them; createContents runs in the constructor, so every widget exists before the controller
 * touches it.
 */
package com.selsavio.plugins.modules.newegg.ui;

import com.selsavio.plugins.modules.newegg.NeweggOrderStatus;
import com.selsavio.plugins.modules.newegg.NeweggOrderStatusList;
import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * View to configure a NeweggAccount object.
 * 
 * 
 */
public class NeweggAccountView extends Composite {

	// account alias name
	SHintText accountNameText;
	
	// validation
	Text sellerId;
	Text secretKey;
	/**
	 * Shows the outcome of the latest credential check; starts as "Not checked" and is overwritten
	 * by the controller.
	 */
	Label isValidSellerId;
	
	// help link
	Link helpLink;

	// feedback
	private FeedbackLabel feedbackLabel;

	// order statuses
	private Button[] checkoutStatusButtons;

	// -----------------------------------------------------------------------
	// public
	// -----------------------------------------------------------------------

	/**
	 * Constructor.
	 * 
	 * @param parent
	 * @param style
	 */
	public NeweggAccountView(@NotNull Composite parent, int style) {
		super(parent, style);
		// Runs after super so this composite already exists as the parent of every child widget.
		createContents();
	}

	// -----------------------------------------------------------------------
	// protected
	// -----------------------------------------------------------------------

	protected void createContents() {
		// The panel's own grid keeps the default single column, so the description, both groups
		// and the feedback row stack vertically.
		setupLayout();

		Label description = new Label(this, SWT.WRAP);
		description
				.setText("Please enter your Newegg API credentials in the fields below to connect to your Newegg ecommerce system.");
		// Grabbing horizontal space lets the SWT.WRAP description wrap to the panel width instead
		// of widening it.
		GridData gd_description = new GridData(SWT.FILL, SWT.TOP, true, false);
		description.setLayoutData(gd_description);

		Group group = new Group(this, SWT.None);
		GridLayout accountSettingsGridLayout = new GridLayout();
		// Two columns: each row is a right-aligned label followed by its field.
		accountSettingsGridLayout.numColumns = 2;
		accountSettingsGridLayout.marginWidth = 10;
		group.setLayout(accountSettingsGridLayout);
		group.setText("Account Settings");
		group
				.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Label accountNameLabel = new Label(group, SWT.NONE);
		accountNameLabel.setAlignment(SWT.RIGHT);
		GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false);
		accountNameLabel.setLayoutData(accountNameLabelData);
		accountNameLabel.setText("Account alias:");
		accountNameText = new SHintText(group, SWT.BORDER);
		accountNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		Label sellerIdLabel = new Label(group, SWT.NONE);
		sellerIdLabel.setAlignment(SWT.RIGHT);
		GridData sellerIdData = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false);
		sellerIdLabel.setLayoutData(sellerIdData);
		sellerIdLabel.setText("Newegg Seller ID:");
		sellerId = new Text(group, SWT.BORDER);
		sellerId.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));

		Label isValidSellerIdLabel = new Label(group, SWT.NONE);
		isValidSellerIdLabel.setAlignment(SWT.RIGHT);
		isValidSellerIdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		isValidSellerIdLabel.setText("Login Status:");

		isValidSellerId = new Label(group, SWT.NONE);
		GridData gd_isValidStoreUrl = new GridData(SWT.FILL, SWT.CENTER,
				true, false);
		isValidSellerId.setLayoutData(gd_isValidStoreUrl);
		isValidSellerId.setText("Not checked");

		// This empty label fills the first column, so the help link lands in the second column
		// under the login status.
		new Label(group, SWT.None);
		helpLink = new Link(group, SWT.NONE);
		GridData gd_helpLink = new GridData(SWT.LEFT, SWT.CENTER,
				false, false);
		helpLink.setLayoutData(gd_helpLink);
		helpLink.setText("<a href=\"0\">How to set this up: click here</a>");
		
		Label secretKeyLabel = new Label(group, SWT.NONE);
		secretKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		secretKeyLabel.setText("Secret Key:");
		// SWT.PASSWORD masks the secret key as it is typed.
		secretKey = new Text(group, SWT.PASSWORD | SWT.BORDER);
		secretKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group grpImportOptions = new Group(this, SWT.None);
		GridLayout gridLayout_ImportOption = new GridLayout();
		gridLayout_ImportOption.numColumns = 2;
		gridLayout_ImportOption.marginWidth = 10;
		grpImportOptions.setLayout(gridLayout_ImportOption);
		grpImportOptions.setText("Import Options");
		grpImportOptions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true,
				2, 1));
		
		Label lblReadyToShip = new Label(grpImportOptions, SWT.NONE);
		lblReadyToShip.setAlignment(SWT.RIGHT);
		GridData layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		lblReadyToShip.setLayoutData(layoutData);
		lblReadyToShip.setText("Ready to Ship Order Status:");

		// The label above takes the first cell, so the first checkbox sits beside it in the second
		// column.
		createCheckoutStatusesButtons(grpImportOptions);
				
		FormData formData = new FormData();
		formData.top = new FormAttachment(description);
		formData.left = new FormAttachment(0);
		formData.right = new FormAttachment(100);

		Composite composite = new Composite(this, SWT.None);
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.horizontalSpan = 2;
		composite.setLayoutData(gridData);
		GridLayout compositeGridLayout = new GridLayout();
		compositeGridLayout.marginWidth = 0;
		compositeGridLayout.marginHeight = 0;
		compositeGridLayout.numColumns = 4;
		composite.setLayout(compositeGridLayout);

		// The feedback label fills the bottom row's width and wraps long messages.
		feedbackLabel = new FeedbackLabel(composite, SWT.WRAP);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
	}

	/**
	 * Setup the layout manager for the Composite.
	 * 
	 */
	private void setupLayout() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		this.setLayout(gridLayout);
	}

	/**
	 * The controller reports validation progress and errors through this.
	 */
	protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
		feedbackLabel.setFeedback(status, message);
	}
	
	/**
	 * Create buttons for the order statuses.
	 * 
	 * 
	 */
	private void createCheckoutStatusesButtons(Composite parent) {
		// The array length equals the number of statuses, so every ordinal is a valid index.
		checkoutStatusButtons = new Button[NeweggOrderStatus.values().length];
		for (NeweggOrderStatus status : NeweggOrderStatus.values()) {
			assert status.ordinal() >= 0
					&& status.ordinal() < checkoutStatusButtons.length;
			// Each checkbox is stored at its status's ordinal; the status with ordinal 2 gets the
			// button at index 2.
			checkoutStatusButtons[status.ordinal()] = createStatusButton(parent,
					status.ordinal(), status.name);
		}
	}

	/**
	 * Create a single status
	 * 
	 */
	@NotNull
	private Button createStatusButton(Composite parent, int index, String name) {
		// Add spacer if not first item
		if (index > 0)
			new Label(parent, SWT.NONE);

		// In the two-column grid, the spacer fills column one, so each later checkbox lands under
		// the previous one in column two; the first needs none because the label already fills
		// column one.
		Button button = new Button(parent, SWT.CHECK);
		button.setText(name);
		return button;
	}
	
	protected List<Button> getImportOrderButtons() {
		ArrayList<Button> allButtons = new ArrayList<Button>();
		// Copied into a new ArrayList, so callers can change the list without touching the button
		// array.
		allButtons.addAll(Arrays.asList(checkoutStatusButtons));
		return allButtons;
	}

	/**
	 * Return status list based on status buttons selected.
	 * 
	 */
	@NotNull
	public NeweggOrderStatusList getSelectedStatuses() {
		NeweggOrderStatusList selectedStatuses = new NeweggOrderStatusList();
		// i follows the array index, which equals the ordinal, so values()[i] recovers each
		// checked box's status; with boxes 0 and 2 checked, the list holds the first and third
		// statuses.
		int i = 0;
		for (Button b : checkoutStatusButtons) {
			if (b.getSelection()) {
				selectedStatuses.add(NeweggOrderStatus.values()[i]);
			}
			i++;
		}
		return selectedStatuses;
	}

	/**
	 * Select all checkout statuses.
	 * 
	 */
	public void selectAllCheckoutStatuses(boolean select) {
		// Called with false before selectCheckoutStatuses, so only the listed statuses end up
		// checked.
		for (Button b : checkoutStatusButtons)
			b.setSelection(select);
	}

	/**
	 * Select the checkout status checkbox for each status in the list.
	 * 
	 */
	public void selectCheckoutStatuses(@NotNull NeweggOrderStatusList list) {
		// Only checks boxes; statuses missing from the list keep their current state.
		for (NeweggOrderStatus status : list)
			selectCheckoutStatusButton(status, true);
	}

	/**
	 * Select the checkout status checkbox for the passed in status.
	 * 
	 */
	private void selectCheckoutStatusButton(@NotNull NeweggOrderStatus status,
			boolean select) {
		assert status.ordinal() >= 0
				&& status.ordinal() < checkoutStatusButtons.length;
	
		// With assertions disabled the assert above is skipped, so this guard turns an
		// out-of-range ordinal into a no-op instead of an ArrayIndexOutOfBoundsException.
		if (status.ordinal() < 0
				|| status.ordinal() >= checkoutStatusButtons.length)
			return;
	
		checkoutStatusButtons[status.ordinal()].setSelection(select);
	}
}
