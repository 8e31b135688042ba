/*
 * Lays out the postage purchase window as a Shell subclass. It has a stamp icon and description, a
 * Postage group, a host row for the auto-buy checkbox and a hidden auto-buy group, then a logo and
 * a Close button. The Postage group shows the current balance with Refresh, plus an amount combo,
 * a Buy button and a feedback label. The class only builds widgets; outside code reads them
 * through the getters to add listeners, set texts and fill the auto-buy group.
 * setAutoBuyGroupVisible moves the auto-buy group in or out of the layout and can animate the
 * shell to its new size.
 */
package com.selsavio.plugins.postage;

import com.selsavio.ui.Images;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.nebula.cwt.animation.AnimationRunner;
import org.eclipse.nebula.cwt.animation.effects.Resize;
import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BuyPostageDialog extends Shell {
	private Button closeButton;
	private static final String normalDesc = "Your current postage value is displayed below. To buy more postage, select " +
			"the desired amount and click the \"Buy Postage\" button. New postage may take several minutes before it is " +
			"reflected in your account.";

	private FeedbackLabel feedbackLabel;
	private final String moduleName;
	private final Image logoImage;
	private Label purchaseAdditionalPostageLabel;
	private Button buyPostageButton;

	private Label currentPostageValueLabel;
	private Button refreshPostageButton;
	private Label currentPostageLabel;
	private Combo buyAmountCombo;
	private Label buyAmountLabel;
	private Group postageGroup;

	private Label autoBuyGroupPlaceholder;
	private Group autoBuyGroup;
	private Composite enableAutoBuyPlaceholder;

	public BuyPostageDialog(Shell parent, String moduleName, Image logoImage) {
		// The style has no SWT.RESIZE, so the user cannot drag-resize the window.
		super(parent, SWT.CLOSE | SWT.MIN);

		this.moduleName = moduleName;
		this.logoImage = logoImage;
		initWidgets();
	}

	/**
	 * SWT throws on subclasses of its widgets unless this check is overridden, which this Shell
	 * subclass needs.
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Minimum-size requests are dropped, so no minimum is set on this shell through this method.
	 */
	@Override
	public void setMinimumSize(int width, int height) {
		// Do nothing
	}
	
	private void initWidgets() {
		// The grid has three columns. Each row starts with a column-0 cell (the icon or an empty
		// filler label) followed by content spanning columns 1 and 2. The last row is the logo
		// spanning two columns, then Close.
		GridLayout gl = new GridLayout(3, false);
		gl.horizontalSpacing = 10;
		gl.verticalSpacing = 10;
		gl.marginWidth = 15;
		gl.marginHeight = 15;
		setLayout(gl);
		setImage(SGuiUtil.getIconForShell());
		setText(moduleName + " Postage");

		
		final Label iconLabel = new Label(this, SWT.NONE);
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/Stamp30.png"));

		purchaseAdditionalPostageLabel = new Label(this, SWT.WRAP);
		GridData gd_purchaseAdditionalPostageLabel = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// With SWT.WRAP, the width hint fixes the wrap width, so the long description wraps into
		// lines instead of widening the shell.
		gd_purchaseAdditionalPostageLabel.widthHint = 350;
		purchaseAdditionalPostageLabel.setLayoutData(gd_purchaseAdditionalPostageLabel);
		purchaseAdditionalPostageLabel.setText(normalDesc);
		
		createRegularPostageGroup();
		createAutoPayGroup();
		
		// POWERED BY LOGO
		final Label poweredLabel = new Label(this, SWT.NONE);
		poweredLabel.setImage(logoImage);
		// Spanning two columns pushes the Close button into the third column, where it is
		// right-aligned.
		GridData poweredData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		poweredData.verticalIndent = 10;
		poweredLabel.setLayoutData(poweredData);
		
		// CLOSE BUTTON
		closeButton = new Button(this, SWT.PUSH);
		GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		gd_closeButton.widthHint = 90;
		gd_closeButton.verticalIndent = 10;
		closeButton.setLayoutData(gd_closeButton);
		closeButton.setText("Close");
	}

	/**
	 * Adds the second grid row: an empty column-0 filler, then the Postage group spanning the
	 * remaining two columns.
	 */
	private void createRegularPostageGroup() {
		// Placeholder label
		new Label(this, SWT.NONE);
		
		// Group
		postageGroup = new Group(this, SWT.NONE);
		postageGroup.setText("Postage");
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		layoutData.verticalIndent = 5;
		postageGroup.setLayoutData(layoutData);
		// The group's own three columns are caption, value or combo, and a button; the feedback
		// label spans all three below them.
		GridLayout postageGroupLayout = new GridLayout(3, false);
		postageGroupLayout.marginHeight = 10;
		postageGroupLayout.marginWidth = 10;
		postageGroup.setLayout(postageGroupLayout);

		// CURRENT POSTAGE
		currentPostageLabel = new Label(postageGroup, SWT.NONE);
		currentPostageLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		currentPostageLabel.setText("Current Postage:");

		currentPostageValueLabel = new Label(postageGroup, SWT.NONE);
		currentPostageValueLabel.setText("Updating...");
		GridData curPostageData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		// The fixed width hint sizes the column for the balance value rather than just the initial
		// "Updating..." text.
		curPostageData.widthHint = 100;
		currentPostageValueLabel.setLayoutData(curPostageData);

		refreshPostageButton = new Button(postageGroup, SWT.PUSH);
		// Both buttons get the same 120-pixel width hint, so they line up in the third column.
		refreshPostageButton.setLayoutData(new GridData(120, SWT.DEFAULT));
		refreshPostageButton.setText("Refresh");

		// BUY POSTAGE
		buyAmountLabel = new Label(postageGroup, SWT.NONE);
		buyAmountLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		buyAmountLabel.setText("Buy More Postage:");

		buyAmountCombo = new Combo(postageGroup, SWT.BORDER | SWT.READ_ONLY);
		buyAmountCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

		buyPostageButton = new Button(postageGroup, SWT.PUSH);
		buyPostageButton.setLayoutData(new GridData(120, SWT.DEFAULT));
		buyPostageButton.setText("Buy Postage");
		
		feedbackLabel = new FeedbackLabel(postageGroup, SWT.WRAP | FeedbackLabel.LINK_TEXT);
		feedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
	}
	
	/**
	 * Adds the third and fourth rows: a host for the auto-buy checkbox, then the auto-buy group,
	 * which starts hidden.
	 */
	private void createAutoPayGroup() {
		new Label(this, SWT.NONE);
		
		enableAutoBuyPlaceholder = new Composite(this, SWT.NONE);
		// With FillLayout, a single child such as the enable checkbox fills the host.
		enableAutoBuyPlaceholder.setLayout(new FillLayout());
		enableAutoBuyPlaceholder.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		
		autoBuyGroupPlaceholder = new Label(this, SWT.NONE);
		// The filler label and the group are both invisible and excluded from the grid, so row
		// four takes no space until setAutoBuyGroupVisible(true).
		autoBuyGroupPlaceholder.setVisible(false);
		GridData placeholderData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		placeholderData.exclude = true;
		autoBuyGroupPlaceholder.setLayoutData(placeholderData);
		
		autoBuyGroup = new Group(this, SWT.NONE);
		autoBuyGroup.setText("Auto Buy Postage");
		autoBuyGroup.setVisible(false);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		layoutData.exclude = true;
		autoBuyGroup.setLayoutData(layoutData);
		
		GridLayout autoBuyGroupLayout = new GridLayout(2, false);
		autoBuyGroupLayout.marginHeight = 10;
		autoBuyGroupLayout.marginWidth = 10;
		autoBuyGroup.setLayout(autoBuyGroupLayout);
	}
	
	/**
	 * Visibility and the exclude flag must change together: hidden but not excluded leaves a blank
	 * gap, while excluded but visible leaves the widget drawn at a stale spot. Without resize,
	 * only layout() runs and the shell keeps its current size.
	 */
	protected void setAutoBuyGroupVisible(boolean visible, boolean resize) {
		autoBuyGroupPlaceholder.setVisible(visible);
		autoBuyGroup.setVisible(visible);
		((GridData)autoBuyGroup.getLayoutData()).exclude = !visible;
		((GridData)autoBuyGroupPlaceholder.getLayoutData()).exclude = !visible;
		if (resize) {
			Point src = getSize();
			// The exclude flags were changed above, so the computed preferred size already
			// reflects the group's new state.
			Point dest = computeSize(SWT.DEFAULT, SWT.DEFAULT);
			AnimationRunner runner = new AnimationRunner();
			// The shell animates from its current size to the new preferred size over 200 ms, then
			// pack() settles the final size and lays out the children.
			runner.runEffect(new Resize(this, src, dest, 200, new LinearInOut(), new Runnable() {
				@Override public void run() {
					pack();
				}
			}, null));
		}
		else {
			layout();
		}
	}
	
	/**
	 * Outside code uses these getters to attach listeners, update labels and combo items, and host
	 * the auto-buy settings widgets.
	 */
	public Button getCloseButton() {
		return closeButton;
	}
	public Button getRefreshPostageButton() {
		return refreshPostageButton;
	}
	public Button getBuyPostageButton() {
		return buyPostageButton;
	}
	public Combo getBuyAmountCombo() {
		return buyAmountCombo;
	}
	public Label getCurrentPostageValueLabel() {
		return currentPostageValueLabel;
	}
	public Label getPurchaseAdditionalPostageLabel() {
		return purchaseAdditionalPostageLabel;
	}
	public Label getCurrentPostageLabel() {
		return currentPostageLabel;
	}
	public Label getBuyAmountLabel() {
		return buyAmountLabel;
	}
	public Group getPostageGroup() {
		return postageGroup;
	}
	public FeedbackLabel getFeedbackLabel() {
		return feedbackLabel;
	}
	public Group getAutoBuyGroup() {
		return autoBuyGroup;
	}
	public Composite getEnableAutoBuyPlaceholder() {
		return enableAutoBuyPlaceholder;
	}
}
