/*
 * Lays out the products tab: an icon and a wrapping description on the first row, a virtual
 * product table spanning both columns, then a button row with the unit and decimal combos and two
 * import buttons. A drop target covers the panel and accepts file and image transfers. The widget
 * fields are protected and start out empty or null, and ProductController in the same package
 * fills the combos, binds the table and attaches all listeners; the panel itself handles no
 * events.
 */
package com.selsavio.ui.products;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.Nullable;

public class ProductPanel extends Composite {

	@Nullable
	private Label descriptionLabel = null;
	protected Table productTable = null;
	private Composite buttonRow = null;
	private Label unitLabel = null;
	protected Combo unitCombo = null;
	private Label decimalLabel = null;
	protected Combo decimalPlacesCombo = null;
	private Composite fillerComposite = null;
	protected Button uploadButton = null;
	protected Button updateButton = null;
	private Label iconLabel = null;
	/**
	 * Created for file and image transfers; the controller adds DragEnter and Drop listeners to
	 * it.
	 */
	protected DropTarget dropTraget = null;

	/**
	 * This method initializes buttonRow
	 *
	 */
	private void createButtonRow() {
		GridLayout buttonRowLayout = new GridLayout();
		// Seven columns give one row for the seven children created below, in creation order: unit
		// label, unit combo, decimal label, decimal combo, filler, and the two buttons.
		buttonRowLayout.numColumns = 7;
		GridData buttonRowData = new org.eclipse.swt.layout.GridData();
		buttonRowData.grabExcessHorizontalSpace = true;
		// Spans both columns of the panel's two-column grid so the row runs the full width.
		buttonRowData.horizontalSpan = 2;
		buttonRowData.horizontalAlignment = GridData.FILL;
		buttonRow = new Composite(this, SWT.NONE);
		buttonRow.setLayout(buttonRowLayout);
		buttonRow.setLayoutData(buttonRowData);
		unitLabel = new Label(buttonRow, SWT.NONE);
		unitLabel.setText("Weight Unit:");
		createUnitCombo();
		decimalLabel = new Label(buttonRow, SWT.NONE);
		decimalLabel.setText("Decimal Places:");
		createDecimalPlacesCombo();
		createFillerComposite();
		uploadButton = new Button(buttonRow, SWT.NONE);
		uploadButton.setText("Import CSV");
		updateButton = new Button(buttonRow, SWT.NONE);
		updateButton.setText("Import from Orders");
	}
	
	private void createUnitCombo() {
		// Read-only, so only the unit names the controller supplies can be selected, and its index
		// maps to a Weights constant.
		unitCombo = new Combo(buttonRow, SWT.READ_ONLY);
		// Starts with no text or items; the controller sets the unit list and the initial
		// selection.
		unitCombo.setText("");
		unitCombo.setToolTipText("The unit which will be used for display and entry of unit weights.");
	}

	/**
	 * This method initializes decimalPlacesCombo
	 *
	 */
	private void createDecimalPlacesCombo() {
		// Starts empty; the controller fills it each time the unit changes.
		decimalPlacesCombo = new Combo(buttonRow, SWT.READ_ONLY);
		decimalPlacesCombo.setText("");
	}

	/**
	 * This method initializes fillerComposite
	 *
	 */
	private void createFillerComposite() {
		GridData fillerData = new org.eclipse.swt.layout.GridData();
		// Hidden, but it still takes up its grid cell and grabs the spare width, pushing the two
		// buttons to the right edge.
		fillerData.grabExcessHorizontalSpace = true;
		fillerComposite = new Composite(buttonRow, SWT.NONE);
		fillerComposite.setLayout(new GridLayout());
		fillerComposite.setVisible(false);
		fillerComposite.setLayoutData(fillerData);
	}

	/**
	 * Opens the panel alone in a 300x200 shell and runs the SWT event loop until the shell is
	 * closed, without any controller wiring.
	 */
	public static void main(String[] args){
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());
		shell.setSize(new Point(300, 200));
		new ProductPanel(shell, SWT.NONE);
		shell.open();

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}

	public ProductPanel(Composite parent, int style){
		super(parent, style);
		initialize();
	}

	/**
	 * This method initializes this
	 *
	 */
	private void initialize() {
		// Grid children fill cells in creation order, so the icon label, created first, takes the
		// first column of the first row and the description the second.
		GridData iconData = new GridData();
		iconData.horizontalIndent = 5;
		iconData.verticalAlignment = GridData.BEGINNING;
		iconLabel = new Label(this, SWT.NONE);
		iconLabel.setLayoutData(iconData);
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/tag-label-24.png"));
		GridData tableData = new org.eclipse.swt.layout.GridData();
		tableData.grabExcessHorizontalSpace = true;
		tableData.horizontalAlignment = GridData.FILL;
		tableData.verticalAlignment = GridData.FILL;
		tableData.horizontalSpan = 2;
		tableData.grabExcessVerticalSpace = true;
		GridData descriptionData = new org.eclipse.swt.layout.GridData();
		descriptionData.grabExcessHorizontalSpace = true;
		descriptionData.verticalAlignment = GridData.BEGINNING;
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 10;
		layout.marginWidth = 0;
		layout.numColumns = 2;
		descriptionLabel = new Label(this, SWT.WRAP);
		descriptionLabel.setText("Enter your per part number data below. ReadyShipper "
				+ "will automatically correct any missing product data in your outgoing "
				+ "shipments.");
		descriptionLabel.setLayoutData(descriptionData);
		// VIRTUAL means rows are filled on demand as they come into view; MULTI with
		// FULL_SELECTION allows selecting several whole rows.
		productTable = new Table(this, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI);
		productTable.setHeaderVisible(true);
		productTable.setLayoutData(tableData);
		productTable.setLinesVisible(true);
		// The panel's two-column grid layout is set here, after the children above are created.
		this.setLayout(layout);
		createButtonRow();
		FileTransfer fTransfer = FileTransfer.getInstance();
		ImageTransfer iTransfer = ImageTransfer.getInstance();
		Transfer[] transfers = new Transfer[]{ fTransfer, iTransfer };

		// The whole panel, not just the table, accepts drops.
		dropTraget = new DropTarget(this, DND.DROP_DEFAULT | DND.DROP_LINK | DND.DROP_COPY);
		dropTraget.setTransfer(transfers);
		this.setSize(new Point(800, 600));
	}
	
	public Table getProductTable(){
		return productTable;
	}
	
}
