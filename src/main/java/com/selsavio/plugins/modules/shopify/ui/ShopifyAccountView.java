/*
 * Builds the SWT form for editing a Shopify account. It stacks four rows in a one-column grid: a
 * wrapped description, an "Account Settings" group of labelled alias, store URL, login status, API
 * key and password widgets, an "Import Options" group with one check box per ShopifyOrderStatus,
 * and a feedback label. The text widgets and the link are package-visible so the controller can
 * read and write them directly. The check box array is indexed by enum ordinal, and both reading
 * and setting selections depend on that mapping. On Windows a resize listener rescales the import
 * label's width hint.
 */
package com.selsavio.plugins.modules.shopify.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.modules.shopify.ShopifyOrderStatusList;
import com.selsavio.shopify.ShopifyOrderStatus;
import com.selsavio.util.gui.FeedbackLabel;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import com.selsavio.util.gui.SHintText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class ShopifyAccountView extends Composite {
	/**
	 * Package-visible, not private, so the controller in this package reads and fills these
	 * widgets and attaches its own listeners to them.
	 */
	SHintText accountNameText;
	Text apiKey;
	Text password;
	Text storeUrl;
	Label isValidStoreUrl;
	Link helpLink;
	private FeedbackLabel feedbackLabel;
	/**
	 * Slot i holds the check box for the ShopifyOrderStatus whose ordinal is i.
	 */
	private Button[] checkoutStatusButtons;
	/**
	 * Layout data of the "Import Orders with Statuses" label, kept as a field so the Windows
	 * resize listener can change its widthHint after creation.
	 */
	private GridData gd_importOrdersStatuses;
	/**
	 * Pixel width hints for that label: a fixed value on Mac, and a clamped range on Windows
	 * chosen from the view width.
	 */
	private static final int MAC_LABEL_WIDTH = 160;
	private static final int MIN_WIN_LABEL_WIDTH = 95;
	private static final int MAX_WIN_LABEL_WIDTH = 190;
	private static final int WIN_LABEL_THRESHOLD = 130;
	private static final int FIELD_WIDTH = 100;
	private Group importGroup;

	public ShopifyAccountView(Composite parent, int style) {
		super(parent, style);
		// createContents must run before wireEvents, because the resize listener uses importGroup
		// and gd_importOrdersStatuses, which only exist once the groups are built.
		createContents();

		wireEvents();
	}

	/**
	 * Create contents of the view.
	 */
	protected void createContents() {
		// The layout is set first, and the creation order below is the top-to-bottom order of the
		// rows in the single-column grid.
		setupLayout();
		createDescriptionLabel();
		createAccountSettingsGroup();
		createImportOptionsGroup();
		createFeedbackLabel();
	}

	private void setupLayout() {
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		layout.marginHeight = 15;
		layout.marginWidth = 0;
		setLayout(layout);
	}

	private void createDescriptionLabel() {
		Label description = new Label(this, SWT.WRAP);
		description
				.setText("Please enter your Shopify API credentials in the fields below to connect "
						+ "to your Shopify ecommerce system.");
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	}

	private void createFeedbackLabel() {
		feedbackLabel = new FeedbackLabel(this, SWT.WRAP);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
				false));
	}

	private void wireEvents() {
		// Only Windows rescales the label on resize. Mac keeps the fixed 160 hint, and any other
		// platform keeps the 190 hint set in createImportOptionsGroup.
		if (!CoreUtil.isWindows())
			return;
		addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				updateLabelWidthHint();
				// Passing true makes the group discard cached sizes, so the new widthHint is
				// applied.
				importGroup.layout(true);
			}

			private void updateLabelWidthHint() {
				// The hint is a third of the view width, then clamped. A width of 300 gives 100,
				// below 130, so it becomes 95. A width of 450 gives 150, which is kept. A width of
				// 900 gives 300, which is capped at 190.
				int width_hint = getBounds().width / 3;
				if (width_hint < WIN_LABEL_THRESHOLD)
					width_hint = MIN_WIN_LABEL_WIDTH;
				else if (width_hint > MAX_WIN_LABEL_WIDTH)
					width_hint = MAX_WIN_LABEL_WIDTH;
				gd_importOrdersStatuses.widthHint = width_hint;
			}
		});
	}

	private void createAccountSettingsGroup() {
		Group group = new Group(this, SWT.NONE);
		GridLayout accountSettingsGridLayout = new GridLayout();
		accountSettingsGridLayout.numColumns = 2;
		accountSettingsGridLayout.marginWidth = 10;
		group.setLayout(accountSettingsGridLayout);
		group.setText("Account Settings");
		GridData gd_group = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd_group);

		Label accountNameLabel = new Label(group, SWT.NONE);
		accountNameLabel.setAlignment(SWT.RIGHT);
		GridData accountNameLabelData = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false);
		accountNameLabel.setLayoutData(accountNameLabelData);
		accountNameLabel.setText("Account alias:");

		accountNameText = new SHintText(group, SWT.BORDER);
		GridData gd_accountNameText = new GridData(SWT.FILL, SWT.CENTER, false,
				false);
		gd_accountNameText.widthHint = FIELD_WIDTH;
		accountNameText.setLayoutData(gd_accountNameText);

		Label storeUrlLabel = new Label(group, SWT.NONE);
		storeUrlLabel.setAlignment(SWT.RIGHT);
		GridData storeUrlData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		storeUrlLabel.setLayoutData(storeUrlData);
		storeUrlLabel.setText("Shopify Store URL:");

		storeUrl = new Text(group, SWT.BORDER);
		GridData gd_storeUrl = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_storeUrl.widthHint = FIELD_WIDTH;
		storeUrl.setLayoutData(gd_storeUrl);

		Label isValidStoreUrlLabel = new Label(group, SWT.NONE);
		isValidStoreUrlLabel.setAlignment(SWT.RIGHT);
		isValidStoreUrlLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false));
		isValidStoreUrlLabel.setText("Login Status:");

		isValidStoreUrl = new Label(group, SWT.NONE);
		GridData gd_isValidStoreUrl = new GridData(SWT.FILL, SWT.CENTER, true,
				false);
		gd_isValidStoreUrl.widthHint = FIELD_WIDTH;
		isValidStoreUrl.setLayoutData(gd_isValidStoreUrl);
		isValidStoreUrl.setText("Not checked");
		// An empty filler in the left column, so the help link sits in the right column under the
		// login status value.
		new Label(group, SWT.NONE);

		helpLink = new Link(group, SWT.NONE);
		GridData gd_helpLink = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		helpLink.setLayoutData(gd_helpLink);
		// Clicking the link does nothing here; the controller attaches the selection listener that
		// opens the help text.
		helpLink.setText("<a href=\"0\">How to set this up: click here</a>");

		Label userKeyLabel = new Label(group, SWT.NONE);
		userKeyLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		userKeyLabel.setText("API Key:");

		apiKey = new Text(group, SWT.BORDER);
		GridData gd_apiKey = new GridData(SWT.FILL, SWT.CENTER, false, false);
		gd_apiKey.widthHint = FIELD_WIDTH;
		apiKey.setLayoutData(gd_apiKey);

		Label passwordLabel = new Label(group, SWT.NONE);
		passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false,
				false));
		passwordLabel.setText("Password:");

		// SWT.PASSWORD masks the typed characters.
		password = new Text(group, SWT.PASSWORD | SWT.BORDER);
		GridData gd_password = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_password.widthHint = FIELD_WIDTH;
		password.setLayoutData(gd_password);
	}

	private void createImportOptionsGroup() {
		importGroup = new Group(this, SWT.NONE);
		importGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				2, 1));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		importGroup.setLayout(layout);
		importGroup.setText("Import Options");

		Label label = new Label(importGroup, SWT.WRAP);
		label.setText("Import Orders with Statuses:");
		label.setAlignment(SWT.RIGHT);
		// The label fills its cell vertically, and its wrapped text is limited by the widthHint
		// set next.
		gd_importOrdersStatuses = new GridData(SWT.RIGHT, SWT.FILL, false, true);
		gd_importOrdersStatuses.widthHint = CoreUtil.isMac() ? MAC_LABEL_WIDTH
				: MAX_WIN_LABEL_WIDTH;
		label.setLayoutData(gd_importOrdersStatuses);
		createCheckoutStatusesButtons(importGroup);
	}

	/**
	 * The controller uses this to show validation progress, errors, or an empty message.
	 */
	protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
		feedbackLabel.setFeedback(status, message);
	}

	private void createCheckoutStatusesButtons(Composite parent) {
		Composite wrapper = new Composite(parent, SWT.NONE);
		wrapper.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = CoreUtil.isMac() ? 5 : 2;
		wrapper.setLayout(layout);

		// The array is sized to the number of enum constants. Each button is stored at its status
		// ordinal, in declaration order, so button index and ordinal match.
		checkoutStatusButtons = new Button[ShopifyOrderStatus.values().length];
		for (ShopifyOrderStatus status : ShopifyOrderStatus.values()) {
			assert status.ordinal() >= 0
					&& status.ordinal() < checkoutStatusButtons.length;
			checkoutStatusButtons[status.ordinal()] = createStatusButton(
					wrapper, status.name);
		}
	}

	private @NotNull Button createStatusButton(Composite parent, String name) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(name);
		return button;
	}

	/**
	 * Convenient way to hook or un-hook events for all import order buttons.
	 */
	protected List<Button> getImportOrderButtons() {
		// Returns a new list, so callers can change it without touching the button array.
		ArrayList<Button> allButtons = new ArrayList<Button>();
		allButtons.addAll(Arrays.asList(checkoutStatusButtons));
		return allButtons;
	}

	/**
	 * @return The selected statuses among the "ready to ship" check states.
	 */
	public @NotNull ShopifyOrderStatusList getSelectedStatuses() {
		ShopifyOrderStatusList selectedStatuses = new ShopifyOrderStatusList();
		int i = 0;
		// The counter i follows the array index, which equals the ordinal, so values()[i] maps
		// each checked box back to its status.
		for (Button b : checkoutStatusButtons) {
			if (b.getSelection())
				selectedStatuses.add(ShopifyOrderStatus.values()[i]);
			i++;
		}
		return selectedStatuses;
	}

	/**
	 * Check or uncheck all buttons.
	 */
	public void selectAllCheckoutStatuses(boolean select) {
		// Used with false to clear every box before stored statuses are applied.
		for (Button b : checkoutStatusButtons)
			b.setSelection(select);
	}

	/**
	 * Selects the passed order statuses
	 */
	public void selectCheckoutStatuses(
			@NotNull ShopifyOrderStatusList readyToShipOrderStatuses) {
		// Only checks boxes and never clears any, so callers that need an exact match clear all
		// boxes first.
		for (ShopifyOrderStatus status : readyToShipOrderStatuses)
			selectCheckoutStatusButton(status, true);
	}

	private void selectCheckoutStatusButton(@NotNull ShopifyOrderStatus status,
			boolean select) {
		assert status.ordinal() >= 0
				&& status.ordinal() < checkoutStatusButtons.length;
		// Repeats the assert as a runtime check, because assertions may be disabled. Out-of-range
		// ordinals are ignored.
		if (status.ordinal() < 0
				|| status.ordinal() >= checkoutStatusButtons.length)
			return;
		checkoutStatusButtons[status.ordinal()].setSelection(select);
	}

}
