/*
 * Builds a child window that shows ReadyCloud account and backup status: a logo with an on/off
 * switch, a two-column grid of caption/value labels, a progress area, an error line and a row of
 * buttons. The constructor sets the shell's style, layout and size, then createContents adds every
 * widget in top-to-bottom grid order and packs the shell. Value labels, the switch and the buttons
 * are protected, so other code fills in text and attaches listeners. updateBackingUp,
 * hideBackingUp and setErrorMessage show or hide the progress and error areas by flipping
 * visibility and GridData.exclude together, then re-lay out and pack the shell.
 */
package com.selsavio.readycloud;

import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SSliderSwitch;
import com.selsavio.util.gui.ShadowTextLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudSettingsComposite extends Shell {
	protected ShadowTextLabel lastBackupDateInfo;

	private FeedbackLabel feedbackLabel;

	private ShadowTextLabel lblBackingUp;
	protected ShadowTextLabel nextBackupDateInfo;
	protected ShadowTextLabel ordersToBackUpInfo;
	protected ShadowTextLabel oldestBackupDateInfo;
	protected ShadowTextLabel backedOrdersCountInfo;
	protected ShadowTextLabel remainingOrdersCountInfo;
	private ProgressBar progressBar;
	protected SSliderSwitch enableReadyCloud;
	protected Button saveButton;
	protected Button btnViewOrder;
	private Composite progressComposite;
	protected Button btnSettings;
	protected ShadowTextLabel rcLogin;
	protected ShadowTextLabel company;

	/**
	 * Create the shell.
	 * 
	 * @param parent
	 */
	public ReadyCloudSettingsComposite(Shell parent) {
		// The style has a close box, title bar and minimize button but no SWT.RESIZE, so the user
		// cannot drag-resize the window; passing the parent shell makes this a child of that
		// window.
		super(parent, SWT.CLOSE | SWT.TITLE | SWT.MIN);

		// This starting size is replaced by pack(true) at the end of createContents. The minimum
		// size clamps that pack, so a preferred height of 230 still gives a 250-pixel-high shell.
		setSize(305, 290);
		setMinimumSize(305, 250);

		// The outer grid has a single column, so each direct child of the shell takes its own row
		// in creation order, inset 15 pixels from every edge.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		setLayout(gridLayout);
		setText("ReadyCloud Settings");
		// Called only after the layout is set, so each child created inside lands in the outer
		// grid.
		createContents();

	}

	/**
	 * Create contents of the window.
	 */
	protected void createContents() {
		Composite composite = new Composite(this, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1);
		// The width hint of 275 plus the two 15-pixel margins equals the shell width of 305, so
		// the header fills the window; the height hint of 85 reserves room for the logo and
		// switch.
		gd_composite.heightHint = 85;
		gd_composite.widthHint = 275;
		composite.setLayoutData(gd_composite);
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 5;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);


		Label lblImage = new Label(composite, SWT.NONE);
		lblImage.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// The logo is loaded by classpath resource path through Images, not from a file on disk.
		lblImage.setImage(Images.imageWithName("/com/selsavio/images/icons/ReadyCloudLogo-A01.png"));

		enableReadyCloud = new SSliderSwitch(composite, SWT.NONE);
		GridData gd_enableReadyCloud = new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1);
		// The indent leaves a 14-pixel gap between the logo and the switch.
		gd_enableReadyCloud.verticalIndent = 14;
		enableReadyCloud.setLayoutData(gd_enableReadyCloud);
		enableReadyCloud.setOnColor(Colors.getInstance().colorWithHexString("1950a2"));

		// This separator is a child of the shell rather than the header, so it fills the full
		// outer column below the header.
		Label separator2 = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		separator2.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// In this two-column grid, each caption label and the value label created after it share
		// one row. A row must be added or removed as a pair, or every later caption shifts into
		// the value column.
		Composite backupComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.marginBottom = 5;
		gridLayout.numColumns = 2;
		gridLayout.horizontalSpacing = 2;
		backupComposite.setLayout(gridLayout);
		// Centering with horizontal grab keeps the whole caption/value block in the middle of the
		// window rather than against the left margin.
		backupComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));

		ShadowTextLabel companyLogin = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		companyLogin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		companyLogin.setText("Company: ");
		companyLogin.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		// Value labels start empty and are filled through the protected fields; the date and state
		// values further down start with "---" instead.
		company = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData companyLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		company.setLayoutData(companyLayoutData);
		company.setText("");
		company.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		ShadowTextLabel lblLogin = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblLogin.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLogin.setText("Login: ");
		lblLogin.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		rcLogin = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData rcLoginLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		rcLogin.setLayoutData(rcLoginLayoutData);
		rcLogin.setText("");
		rcLogin.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		ShadowTextLabel lblBackedUpOrders = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblBackedUpOrders.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblBackedUpOrders.setText("Orders backed up: ");
		lblBackedUpOrders.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		backedOrdersCountInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData backedOrdersCountInfoLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		backedOrdersCountInfo.setLayoutData(backedOrdersCountInfoLayoutData);
		backedOrdersCountInfo.setText("");
		backedOrdersCountInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		ShadowTextLabel lblRemaingOrdersCount = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblRemaingOrdersCount.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblRemaingOrdersCount.setText("Space available: ");
		lblRemaingOrdersCount.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		remainingOrdersCountInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData remainingOrdersCountInfoLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		remainingOrdersCountInfo.setLayoutData(remainingOrdersCountInfoLayoutData);
		remainingOrdersCountInfo.setText("");
		remainingOrdersCountInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		//Oldest backup
		ShadowTextLabel lblOldestBackup = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblOldestBackup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOldestBackup.setText("Oldest backup: ");
		lblOldestBackup.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		oldestBackupDateInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		oldestBackupDateInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		oldestBackupDateInfo.setText("---");
		oldestBackupDateInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		//Last backup date
		ShadowTextLabel lblLastBackup = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblLastBackup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLastBackup.setText("Latest backup: ");
		lblLastBackup.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		lastBackupDateInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		lastBackupDateInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lastBackupDateInfo.setText("---");
		lastBackupDateInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		//Next backup date
		ShadowTextLabel lblNextBackup = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblNextBackup.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblNextBackup.setText("Next backup: ");
		lblNextBackup.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		nextBackupDateInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData nextBackupLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		nextBackupDateInfo.setLayoutData(nextBackupLayoutData);
		nextBackupDateInfo.setText("---");
		nextBackupDateInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		//Orders to back up

		ShadowTextLabel lblOrdersToBackUp = new ShadowTextLabel(backupComposite, SWT.RIGHT);
		lblOrdersToBackUp.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblOrdersToBackUp.setText("Orders state: ");
		lblOrdersToBackUp.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		ordersToBackUpInfo = new ShadowTextLabel(backupComposite, SWT.LEFT);
		GridData ordersToBackUpInfoLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		ordersToBackUpInfo.setLayoutData(ordersToBackUpInfoLayoutData);
		ordersToBackUpInfo.setText("---");
		ordersToBackUpInfo.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		//Progress bar info composite
		progressComposite = new Composite(this, SWT.NONE);
		progressComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1));
		progressComposite.setVisible(true);
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginTop = 5;
		gridLayout.numColumns = 1;
		gridLayout.horizontalSpacing = 2;
		progressComposite.setLayout(gridLayout);

		lblBackingUp = new ShadowTextLabel(progressComposite, SWT.LEFT);
		lblBackingUp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		lblBackingUp.setText("Backing up 0 of 0 orders...");
		lblBackingUp.setFont(Fonts.systemFontOfSize(Fonts.NORMAL_SIZE));

		// With SWT.INDETERMINATE the bar animates continuously and shows no fraction, so the only
		// progress figures are the ones in lblBackingUp's text.
		progressBar = new ProgressBar(progressComposite, SWT.SMOOTH | SWT.INDETERMINATE);
		progressBar.setEnabled(false);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));

		// Error info
		feedbackLabel = new FeedbackLabel(this, SWT.WRAP, 200);
		GridData feedbackLayoutData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		feedbackLayoutData.verticalIndent = 5;
		feedbackLabel.setLayoutData(feedbackLayoutData);
		feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, "Unable to reach ReadyCloud servers.");

		//Before buttons separator
		separator2 = new Label(this, SWT.HORIZONTAL | SWT.SEPARATOR);
		GridData separator2Data = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		separator2Data.verticalIndent = 5;
		separator2.setLayoutData(separator2Data);

		//Buttons at the bottom
		Composite buttonComposite = new Composite(this, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 2;
		buttonComposite.setLayout(gridLayout);
		GridData buttonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		buttonLayoutData.verticalIndent = 5;
		buttonComposite.setLayoutData(buttonLayoutData);

		//Settings on the left
		Composite leftButtonsComposite = new Composite(buttonComposite, SWT.NONE);
		gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.numColumns = 2;
		leftButtonsComposite.setLayout(gridLayout);
		GridData leftButtonLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		buttonLayoutData.verticalIndent = 5;
		leftButtonsComposite.setLayoutData(leftButtonLayoutData);

		btnSettings = new Button(leftButtonsComposite, SWT.NONE);
		btnSettings.setText("Settings...");

		//View Orders on the right
		btnViewOrder = new Button(buttonComposite, SWT.NONE);
		GridData btnViewLayoutData = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		btnViewOrder.setLayoutData(btnViewLayoutData);
		btnViewOrder.setText("View Orders");
		// As the shell's default button, View Orders fires when the user presses Enter in the
		// window.
		setDefaultButton(btnViewOrder);

		// layout(true, true) flushes cached sizes and lays out every descendant. pack(true) then
		// sizes the shell to its preferred size, subject to the minimum set in the constructor.
		layout(true, true);
		pack(true);
	}

	/**
	 * Shell's default checkSubclass throws an SWT invalid-subclass error for classes outside SWT,
	 * so without this empty override the constructor would fail.
	 */
	@Override
	protected void checkSubclass() {
		// disable the check that prevents subclassing of SWT components
	}

	/**
	 * The arguments are formatted in reverse order: updateBackingUp(120, 35) shows "Backing up 35
	 * of 120 orders...". A relayout and pack happen only when the area was hidden, so repeated
	 * progress calls just replace the text.
	 */
	public void updateBackingUp(int count, int beingBackedUp) {
		String backupText = "Backing up %d of %d orders...";
		String text = String.format(backupText, beingBackedUp, count);
		lblBackingUp.setText(text);
		if (!progressComposite.getVisible()) {
			progressComposite.setVisible(true);
			((GridData)progressComposite.getLayoutData()).exclude = false;
			layout(true, true);
			pack(true);
		}
	}

	/**
	 * Mirrors updateBackingUp, and does nothing when the area is already hidden, so it can be
	 * called repeatedly without re-packing the shell.
	 */
	public void hideBackingUp() {
		if (progressComposite.getVisible()) {
			progressComposite.setVisible(false);
			((GridData)progressComposite.getLayoutData()).exclude = true;
			layout(true, true);
			pack(true);
		}
	}

	/**
	 * A null message hides the label and excludes it from the layout, while any non-null message
	 * shows it. The isDisposed guard turns calls made after the window has closed into no-ops
	 * instead of SWT errors.
	 */
	public void setErrorMessage(@Nullable String message) {
		if (feedbackLabel != null && !feedbackLabel.isDisposed()) {
			feedbackLabel.setVisible(message != null);
			((GridData)feedbackLabel.getLayoutData()).exclude = message == null;
			feedbackLabel.setFeedback(FeedbackLabel.FeedbackStatus.ERROR, message);
			// Re-packing lets the shell grow when a wrapped error appears and shrink again when it
			// clears, never below the minimum size.
			layout(true, true);
			pack(true);
		}
	}
}
