/*
 * Lays out the converter settings panel: a wrapped description, a RulesHeader, a vertically
 * scrolling RulesGrid of RuleView rows, and a plus/minus segmented control below them. The static
 * column widths add up to a width hint for the description and header, so both match the rule
 * table. A resize listener on the grid copies the field widths of the first rule row into the
 * header columns, which keeps the header aligned. All controls exist once the constructor returns,
 * so the getters are usable at once. rulesGridChanged must be called after rows are added or
 * removed so that the scroll range follows the grid.
 */
package com.selsavio.plugins.modules.shiptype.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SegmentedControl;
import com.selsavio.util.gui.WheelScroll;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class ConfigurationView extends Composite {
	/**
	 * Pixel widths shared with RuleView and used to build the table width. They are public, static
	 * and not final, so a change made before a view is built affects every later layout.
	 */
	public static int nameColumnWidth = 125;
	public static int weightColumnWidth = 180;
	/**
	 * The carrier and service columns are narrower on Mac: 170 and 220 there, 205 and 270
	 * elsewhere.
	 */
	public static int carrierColumnWidth = CoreUtil.isMac() ? 170 : 205;
	public static int serviceColumnWidth = CoreUtil.isMac() ? 220 : 270;
	public static int packageTypeColumnWidth = 125;
	public static int packagingColumnWidth = 125;
	
	private RulesGrid rulesPane;
	private ScrolledComposite scrolledComposite;

	/**
	 * Create the composite.
	 */
	public ConfigurationView(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	/**
	 * @wbp.factory
	 * @wbp.factory.parameter.source parent org.eclipse.swt.widgets.Shell
	 */
	public static @NotNull ConfigurationView openInShell(Shell parent) {
		// Opens a modal, resizable shell packed to the view's preferred size and centred on the
		// parent. It returns as soon as the shell is open, without waiting for it to close, and
		// attaches no controller to the view.
		Shell shell = new Shell(parent, SWT.CLOSE | SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE | SWT.BORDER);
		shell.setLayout(new FillLayout());
		shell.setImage(SGuiUtil.getIconForShell());
		shell.setText("Ship Type Converter Configuration");
		ConfigurationView aView = new ConfigurationView(shell, SWT.NONE);
		aView.setVisible(true);
		shell.pack();
		SGuiUtil.centerShellRelative(shell, parent);
		shell.open();
		return aView;
	}

	/**
	 * Create contents of the composite.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);
		
		Composite labelComposite = new Composite(this, SWT.NONE);
		labelComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		GridLayout labelCompositeGridLayout = new GridLayout(1, false);
		labelCompositeGridLayout.marginWidth = 0;
		labelCompositeGridLayout.marginHeight = 0;
		labelComposite.setLayout(labelCompositeGridLayout);

		// For example, off Mac this is 125+180+205+270+125+125 = 1030 pixels; on Mac it is
		// 125+180+170+220+125+125 = 945.
		int tableWidth = nameColumnWidth + weightColumnWidth + carrierColumnWidth + serviceColumnWidth + packageTypeColumnWidth + packagingColumnWidth;
		Label descriptionLabel = new Label(labelComposite, SWT.WRAP);
        descriptionLabel.setText("Automatically convert your ship types for carrier and service specific shipping. Enter the same name of your ship type on the left and select its equivalent on the right. Specify weight range if needed.");
        GridData descriptionLabelGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // The width hint makes the label wrap at the table width instead of stretching to the full
        // length of its text.
        descriptionLabelGd.widthHint = tableWidth;
        descriptionLabel.setLayoutData(descriptionLabelGd);
        
		RulesHeader exampleHeader = new RulesHeader(this, SWT.NONE);
		GridData exampleGd = new GridData(SWT.FILL, SWT.NONE, false, false);
		exampleGd.widthHint = tableWidth;
		exampleGd.verticalIndent = 10;
		exampleHeader.setLayoutData(exampleGd);
				
		// Only a vertical bar is used. Because both expand flags are set, the grid fills the width
		// and scrolls only once its preferred height, set through setMinSize, exceeds the visible
		// area.
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setAlwaysShowScrollBars(false);
		scrolledComposite.setShowFocusedControl(true);
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		scrolledComposite.getVerticalBar().setIncrement(10);
		scrolledComposite.getVerticalBar().setPageIncrement(40);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Rule rows are added as children of this grid, which is the scrolled content.
		rulesPane = new RulesGrid(scrolledComposite, SWT.NONE);
		// keep the header columns aligned with the first rule row
		rulesPane.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Takes the first child that is a RuleView and skips any other children; with no
				// rows the header is left as it is.
				Control children[] = rulesPane.getChildren();
				RuleView firstRuleView = null;
				for (Control child : children) {
					if (child instanceof RuleView) {
						firstRuleView = (RuleView)child;
						break;
					}
				}
				if (firstRuleView != null) {
					int textWidth = firstRuleView.preconvertedShipType.getBounds().width;
					// A zero width means the row has not been laid out yet, so the header stays
					// unchanged until a later resize gives real bounds.
					if (textWidth == 0) {
						return;
					}
					exampleHeader.adjustFreeShippingColumn(textWidth);
					// On Mac the header's weight column is set 5 pixels narrower than the row's
					// weight section.
					exampleHeader.adjustWeightColumn(firstRuleView.weightSection.getBounds().width - (CoreUtil.isMac() ? 5 : 0));
					exampleHeader.adjustShipViaColumn(firstRuleView.shipViaComboBox.getBounds().width);
					exampleHeader.adjustShipTypeColumn(firstRuleView.shipTypeComboBox.getBounds().width);
					exampleHeader.adjustPackageTypeColumn(firstRuleView.packageTypeComboBox.getBounds().width);
					exampleHeader.adjustPackagingColumn(firstRuleView.packageTypeComboBox.getBounds().width);
					// The header's columns are laid out again so the new widths take effect.
					exampleHeader.layout();
				}
			}			
		});
		scrolledComposite.setContent(rulesPane);

		WheelScroll.addMouseWheelScroll(scrolledComposite);
		
		Composite buttonsWrapper = new Composite(this, SWT.NONE);
		GridData composite_GD = new GridData(SWT.FILL, SWT.FILL, false, false);
		composite_GD.verticalIndent = 10;
		buttonsWrapper.setLayoutData(composite_GD);
		GridLayout gridLayout_2 = new GridLayout(1, false);
		gridLayout_2.marginWidth = 0;
		gridLayout_2.marginHeight = 0;
		buttonsWrapper.setLayout(gridLayout_2);
		
		// Both buttons start enabled; the controller then enables the minus button only when more
		// than one rule exists.
		segmentedControl = SegmentedControl.createPlusMinusSegmentedControl(buttonsWrapper, SWT.NONE);
		segmentedControl.getPlusButton().setEnabled(true);
		segmentedControl.getMinusButton().setEnabled(true);
		segmentedControl.setSize(segmentedControl.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
	}

	private SegmentedControl segmentedControl;
	public CustomButton getAddButton() {
		return segmentedControl.getPlusButton();		
	}
	
	public CustomButton getRemoveButton() {
		return segmentedControl.getMinusButton();
	}
	
	public RulesGrid getRulesPane() {
		return rulesPane;
	}
	
	/**
	 * Resets the scroll minimum to the grid's preferred size. Without this, rows added beyond the
	 * old height cannot be scrolled to, and space left by removed rows still scrolls.
	 */
	protected void rulesGridChanged() {
		scrolledComposite.setMinSize(rulesPane.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	protected Object result;

}
