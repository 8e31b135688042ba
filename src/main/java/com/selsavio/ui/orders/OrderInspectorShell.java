/*
 * A top-level SWT window with a search field and two toolbar buttons above a body that is either a
 * Property/Value tree or a wrapped hint label. Only one of the two is in the layout at a time. The
 * constructor builds all widgets through createContents. setUnavailableHint and
 * setInpectorIsVisible switch the body by toggling visibility and GridData.exclude together, then
 * relaying out. A row filter tied to the search text is created up front but is attached only
 * through addFilter and detached through removeFilter. Subclasses reach the viewer and buttons
 * through protected getters, since no listeners are wired here.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.jetbrains.annotations.NotNull;

public class OrderInspectorShell extends Shell {
	/**
	 * Default Order Inspector window width
	 */
	public static final int DEFAULT_WIDTH = 380;

	private ToolItem helpToolItem;
	private ToolItem viewOptionsToolItem;
	private TreeViewer treeViewer;
	protected TreeColumn valueTableColumn;
	protected TreeColumn propertyTableColumn;
	private Label hintText;
	private Text searchText;
	/**
	 * Created once against searchText. addFilter and removeFilter always attach or detach this
	 * same instance.
	 */
	private InspectorRowFilter inspectorRowFilter;


	/**
	 * @wbp.parser.entryPoint
	 */
	public static void main(String[] args) {
		// Debug entry point that runs the window on the SWT thread with a sample hint. It pumps
		// events until the shell is disposed.
		SwtThread.launchInDebugEnvironment(new Runnable() {
			@Override
			public void run() {
				Display display = SwtThread.getDisplay();
				OrderInspectorShell shell = new OrderInspectorShell(null, SWT.SHELL_TRIM);
				shell.open();
				shell.layout();
				shell.setUnavailableHint("Only 200 orders can be batch edited at a time." +
						" Select fewer orders to use the inspector.");
				// Dispatches pending events and sleeps when there are none, so the thread does not
				// spin while the window is idle.
				while (!shell.isDisposed()) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			}
		});
		// Blocks the main thread until the SWT thread ends. An interruption is only printed.
		try {
			SwtThread.getInstance().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	/**
	 * exclude makes GridLayout skip the control entirely. With setVisible(false) alone, the hidden
	 * control would still reserve its space.
	 */
	private GridData notVisibleGridData() {
		GridData gridData = new GridData();
		gridData.exclude = true;
		return gridData;
	}

	/**
	 * Centers the hint in both directions and lets it grab spare space, so a lone hint sits in the
	 * middle of the window.
	 */
	private GridData hintVisibleGridData() {
		GridData hintText_gd = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		hintText_gd.minimumHeight = 1;
		return hintText_gd;
	}

	@NotNull
	private GridData treeGridData() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	/**
	 * Reverses setUnavailableHint. The label's text and size are cleared so no stale hint lingers.
	 * layout() is needed because new layout data takes effect only on the next layout pass.
	 */
	public void setInpectorIsVisible() {
		hintText.setText("");
		hintText.setSize(0, 0);
		hintText.setLayoutData(notVisibleGridData());
		hintText.setVisible(false);
		getTreeViewer().getTree().setLayoutData(treeGridData());
		getTreeViewer().getTree().setVisible(true);
		layout();
	}
	/**
	 * Each call makes fresh GridData objects rather than reusing them. The final layout() moves
	 * the hint into the space the tree gave up.
	 */
	public void setUnavailableHint(String text) {
		hintText.setText(text);
		hintText.setLayoutData(hintVisibleGridData());
		hintText.setVisible(true);
		getTreeViewer().getTree().setVisible(false);
		getTreeViewer().getTree().setLayoutData(notVisibleGridData());
		layout();
	}

	/**
	 * Create the shell.
	 * @param parent
	 * @param style
	 */
	public OrderInspectorShell(Shell parent, int style) {
		super(parent, style);
		createContents();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 1;
		setLayout(gridLayout);
		setText("Order Inspector");
		// Opens at 380 by 500 pixels. The root layout has no margins or vertical spacing except a
		// 1-pixel bottom margin.
		setSize(DEFAULT_WIDTH, 500);
		setImage(SGuiUtil.getIconForShell());

		Composite searchMargin;
		searchMargin = new Composite(this, SWT.NONE);
		GridLayout searchMarginLayout = new GridLayout(2, false);
		searchMarginLayout.marginHeight = 0;
		searchMarginLayout.marginTop = 5;
		searchMarginLayout.marginBottom = 4;
		searchMarginLayout.horizontalSpacing = 10;
		searchMargin.setLayout(searchMarginLayout);
		GridData gd_searchMargin = new GridData(SWT.FILL, SWT.CENTER, false, false);
		searchMargin.setLayoutData(gd_searchMargin);

		// The message is the placeholder shown while the field is empty. The field grabs the
		// horizontal space, so the toolbar in the second column stays at its natural width.
		searchText = new Text(searchMargin, SWT.BORDER | SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL);
		searchText.setMessage("Search");
		GridData gd_searchText = new GridData(SWT.FILL, SWT.CENTER, true, false);
		searchText.setLayoutData(gd_searchText);

		ToolBar _inspectorToolBar = new ToolBar(searchMargin, SWT.RIGHT);
		viewOptionsToolItem = new ToolItem(_inspectorToolBar, SWT.PUSH);
		viewOptionsToolItem.setImage(Images.imageWithName("/com/selsavio/images/icons/fugue/switch.png"));
		viewOptionsToolItem.setToolTipText("Inspector View Options");

		helpToolItem = new ToolItem(_inspectorToolBar, SWT.PUSH);
		helpToolItem.setImage(Images.imageWithName("/com/selsavio/images/icons/question-white.png"));
		helpToolItem.setToolTipText("Inspector help");


		// Starts hidden and excluded, so the tree is what shows by default.
		hintText = new Label(this, SWT.WRAP);
		hintText.setText("");
		hintText.setLayoutData(notVisibleGridData());
		hintText.setVisible(false);

		// Table
		treeViewer = new TreeViewer(this, SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		// Level 0 means nothing is auto-expanded when input is set. Hash lookup is off, so
		// elements are found without a hash table.
		treeViewer.setAutoExpandLevel(0);
		treeViewer.setUseHashlookup(false);

		// Built here but not attached. The tree stays unfiltered until addFilter is called.
		inspectorRowFilter = new InspectorRowFilter(searchText);

		Tree tree = treeViewer.getTree();
		tree.setLinesVisible(true);
		tree.setHeaderVisible(true);
		tree.setLayoutData(treeGridData());

		// No widths are set for either column here.
		propertyTableColumn = new TreeColumn(tree, SWT.NONE);
		propertyTableColumn.setText("Property");

		valueTableColumn = new TreeColumn(tree, SWT.NONE);
		valueTableColumn.setText("Value");

	}

	protected TreeViewer getTreeViewer() {
		return treeViewer;
	}

	/**
	 * SWT normally rejects subclasses of its widgets made outside its own package. This empty
	 * override lets this Shell subclass be constructed.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	protected ToolItem getViewOptionsButton() {
		return this.viewOptionsToolItem;
	}
	protected ToolItem getHelpButton() {
		return this.helpToolItem;
	}

	public Text getSearchText() {
		return searchText;
	}

	/**
	 * Attaches the filter only when the viewer has no filters at all, so repeated calls do not
	 * stack it.
	 */
	public void addFilter() {
		if (treeViewer.getFilters() != null && treeViewer.getFilters().length == 0 ) {
			treeViewer.addFilter(inspectorRowFilter);
		}
	}
	/**
	 * Acts when any filter is present and removes only this filter instance.
	 */
	public void removeFilter() {
		if (treeViewer.getFilters() != null && treeViewer.getFilters().length > 0 ) {
			treeViewer.removeFilter(inspectorRowFilter);
		}
	}
}
