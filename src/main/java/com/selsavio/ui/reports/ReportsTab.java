/*
 * Abstract SWT composite that lays out a report screen in three stacked rows: a "Report Settings"
 * group ending in an Apply button, a vertically scrolling preview label that fills the spare
 * height, and a six-column action row. Subclasses supply their own settings controls by overriding
 * initSettingsComposite, and use the protected getters to attach listeners, change the preview
 * text or image, and set the info label. clearReportView resets the preview to its instruction
 * text and is also used while the constructor builds the widgets.
 */
package com.selsavio.ui.reports;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

/**
 * Subclasses must call this constructor; every widget returned by the getters exists once it
 * finishes.
 */
public abstract class ReportsTab extends Composite {

	private Label reportPreviewLabel;
	private Button nextPageButton;
	private Button previousPageButton;
	private Button printReportButton;
	private Button savePdfButton;
	private Button exportToCsvButton;
	private Button applyButton;
	private Label infoLabel;

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public ReportsTab(Composite parent, int style) {
		super(parent, style);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 10;
        gridLayout.horizontalSpacing = 10;
        gridLayout.marginHeight = 10;
		setLayout(gridLayout);

		Group reportSettingsGroup = new Group(this, SWT.NONE);
		reportSettingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		reportSettingsGroup.setText("Report Settings");
		GridLayout reportSettingsLayout = new GridLayout();
		reportSettingsLayout.marginTop = 7;
		// Two columns: the settings composite from initSettingsComposite takes the first cell and
		// the Apply button the second, so an override must add exactly one child to the parent it
		// is given.
		reportSettingsLayout.numColumns = 2;
		reportSettingsGroup.setLayout(reportSettingsLayout);
		
		// This is an overridable call made during the superclass constructor, so an override runs
		// before the subclass's own field initializers and should build only from its parent
		// argument.
		initSettingsComposite(reportSettingsGroup);

		applyButton = new Button(reportSettingsGroup, SWT.NONE);
		GridData gd_applyButton = new GridData(SWT.RIGHT, SWT.BOTTOM, false, false);
		applyButton.setLayoutData(gd_applyButton);
		applyButton.setText("Apply");
		
		Group reportPreviewGroup = new Group(this, SWT.NONE);
		reportPreviewGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		reportPreviewGroup.setText("Report Preview");
		reportPreviewGroup.setLayout(new GridLayout());

		
		ScrolledComposite reportPreviewScroller = new ScrolledComposite(reportPreviewGroup, SWT.V_SCROLL);
		reportPreviewScroller.setExpandHorizontal(true);
		reportPreviewScroller.setExpandVertical(true);
		reportPreviewScroller.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		reportPreviewLabel = new Label(reportPreviewScroller, SWT.WRAP | SWT.CENTER);
		// The label must exist before this call because clearReportView writes to it directly.
		clearReportView();
		reportPreviewScroller.setContent(reportPreviewLabel);
		// Wrapped text has no fixed height, so on each resize the label is measured at the
		// scroller's current client width and that height becomes the minimum size; the vertical
		// scroll bar appears only when the wrapped text is taller than the visible area.
		reportPreviewScroller.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				ScrolledComposite scroller = (ScrolledComposite) event.widget;
				int width = scroller.getClientArea().width;
				scroller.setMinSize(reportPreviewLabel.computeSize(width, SWT.DEFAULT));
			}
		});
		
		Composite buttonRowComposite = new Composite(this, SWT.NONE);
		GridData gd_buttonRowComposite = new GridData(SWT.FILL, SWT.CENTER, false, false);
		buttonRowComposite.setLayoutData(gd_buttonRowComposite);
		GridLayout buttonRowLayout = new GridLayout();
		buttonRowLayout.marginWidth = 0;
		buttonRowLayout.marginHeight = 0;
		// Six cells in creation order: Print, Save as PDF, Export to CSV, info label, Previous
		// Page, Next Page.
		buttonRowLayout.numColumns = 6;
		buttonRowComposite.setLayout(buttonRowLayout);
		
		printReportButton = new Button(buttonRowComposite, SWT.NONE);
		printReportButton.setLayoutData(new GridData());
		printReportButton.setText("Print");
		
		savePdfButton = new Button(buttonRowComposite, SWT.NONE);
		GridData gd_savePdfButton = new GridData();
		savePdfButton.setLayoutData(gd_savePdfButton);
		savePdfButton.setText("Save as PDF");
		
		
		exportToCsvButton = new Button(buttonRowComposite, SWT.NONE);
		exportToCsvButton.setText("Export to CSV");
		
		infoLabel = new Label(buttonRowComposite, SWT.RIGHT);
		// The info label and the Previous Page cell both grab extra width, so GridLayout splits
		// the spare space between them and pushes the two paging buttons to the right edge.
		GridData infoLabelGD = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
		infoLabelGD.widthHint = 200;
		// Replaces the alignment given in the constructor; GridLayout treats END like RIGHT, so
		// the text stays right-aligned within its 200-pixel hint.
		infoLabelGD.horizontalAlignment = GridData.END;
		infoLabel.setLayoutData(infoLabelGD);
		infoLabel.setText(""); //$NON-NLS-1$
		
		previousPageButton = new Button(buttonRowComposite, SWT.NONE);
		previousPageButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		previousPageButton.setText("Previous Page");
		
		nextPageButton = new Button(buttonRowComposite, SWT.NONE);
		nextPageButton.setText("Next Page");
	}
	
	/**
	 * Default body is a placeholder label and check box in a single-column composite with no
	 * margins, so it lines up with the group's edge.
	 */
	protected void initSettingsComposite(Composite parent) {
		Composite settingsComposite = new Composite(parent, SWT.NONE);
		GridData gd_settingsComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
		settingsComposite.setLayoutData(gd_settingsComposite);
		GridLayout settingsLayout = new GridLayout();
		settingsLayout.marginWidth = 0;
		settingsLayout.marginHeight = 0;
		settingsComposite.setLayout(settingsLayout);
		
		Label yourControlsGoLabel = new Label(settingsComposite, SWT.NONE);
		yourControlsGoLabel.setText("Your controls go here.");
		
		Button checkButton = new Button(settingsComposite, SWT.CHECK);
		checkButton.setText("You can have check buttons.");
	}
	
	/**
	 * Clears any image before restoring the instruction text, so a preview shown as an image does
	 * not remain beside the text.
	 */
	public void clearReportView() {
		reportPreviewLabel.setImage(null);
		reportPreviewLabel.setText("Adjust the report settings and press \"Apply\" to preview your report. You can also simply click Apply to see the results of your current import."); //$NON-NLS-1$

	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * These getters give subclasses the widgets to wire up; this class adds no behaviour to any of
	 * the buttons itself.
	 */
	protected Button getApplyButton() {
		return applyButton;
	}

	protected Button getExportToCsvButton() {
		return exportToCsvButton;
	}

	protected Button getSavePdfButton() {
		return savePdfButton;
	}

	protected Button getPrintReportButton() {
		return printReportButton;
	}

	protected Button getPreviousPageButton() {
		return previousPageButton;
	}

	protected Button getNextPageButton() {
		return nextPageButton;
	}

	protected Label getReportPreviewLabel() {
		return reportPreviewLabel;
	}

	protected Label getInfoLabel() {
		return infoLabel;
	}
}
