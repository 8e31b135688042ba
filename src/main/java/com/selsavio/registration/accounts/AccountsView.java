/*
 * Builds the accounts screen as an SWT composite: a header with icon and description spanning both
 * grid columns, a bordered fixed-width left column, and a scrollable right panel that fills the
 * rest. The left column stacks two scrollable single-column account tables, a separator between
 * them, and an add/remove button bar. The class only creates and sizes widgets; callers reach the
 * tables, buttons and right panel through the protected getters. layoutLeftPanel takes the two
 * tables' content heights, hides the second table when it has no rows and caps its height, and
 * stores the heights so a resize of the left column applies them again. layoutRightPanel
 * recomputes the right panel's scroll size after its children change.
 */
package com.selsavio.registration.accounts;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.WheelScroll;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountsView extends Composite {

	protected static final int FIRST_COL_WIDTH = 60;
	protected static final int SECOND_COL_WIDTH = 160;
	/**
	 * Extra pixels added to the table width hint and the second column width: 22 on Windows, 15
	 * elsewhere.
	 */
	private static final int ADJUSTMENT = CoreUtil.isWindows() ? 22 : 15;

	/**
	 * Width hint shared by both left scroll areas, both left panels and their minimum scroll
	 * width; the tables get this plus ADJUSTMENT, e.g. 220 + 22 = 242 on Windows.
	 */
	private static final int LEFT_COL_WIDTH = 220;
	/**
	 * Width at which the right panel's preferred height is measured in layoutRightPanel.
	 */
	private static final int MIN_RIGHT_PANEL_WIDTH = 240;

	/**
	 * Bordered one-column container holding, top to bottom, the accounts scroll area, separator,
	 * add-accounts scroll area and button bar; its current height sets the half-height cap in
	 * layoutLeftPanel.
	 */
	private final Composite leftBorderWrapper;

	private final ScrolledComposite accountsLeftScrollArea;
	private final ScrolledComposite addAccountsLeftScrollArea;
	private final ScrolledComposite scrollArea;

	private final Composite accountsLeftPanel;
	private final Composite addAccountsLeftPanel;

	private final Composite rightPanel;

	// Buttons
	private final CustomButton addButton;
	private final CustomButton removeButton;

	// Tables
	private final TableViewer accountsTableViewer;
	private final TableViewer addAccountsTableViewer;

	// Header
	private final Label headerLabel;
	private final Label iconLabel;

	/**
	 * -1 means layoutLeftPanel has not run yet, and the resize listener does nothing until both
	 * values are set.
	 */
	private int lastAccountsTableHeight = -1;
	private int lastAddAccountsTableHeight = -1;

	public AccountsView(final Composite parent, final int style) {
		super(parent, style);
		// Two columns: the header spans both, then the left wrapper and the right wrapper share
		// the next row, with the right wrapper declaring a vertical span of two.
		final GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		// information header
		final Composite headerWrapper = new Composite(this, SWT.NONE);
		headerWrapper.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		final GridLayout headerLayout = new GridLayout(2, false);
		headerLayout.marginHeight = 0;
		headerLayout.marginBottom = 10;
		headerLayout.marginWidth = 0;
		headerLayout.horizontalSpacing = 10;
		headerWrapper.setLayout(headerLayout);

		this.iconLabel = new Label(headerWrapper, SWT.NONE);
		this.iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/box-label.png"));
		this.headerLabel = new Label(headerWrapper, SWT.NONE);
		this.headerLabel.setText("Setup your shipping and postage accounts.");

		this.leftBorderWrapper = new Composite(this, SWT.BORDER);
		leftBorderWrapper.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, true));
		final GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		leftBorderWrapper.setLayout(gl);
		// re-apply the last known table heights whenever the left column is resized
		leftBorderWrapper.addListener(SWT.Resize, new Listener() {

			public void handleEvent(final Event event) {
				// The second table's height cap depends on the wrapper's size at the time of the
				// call, so it is recomputed on each resize once real heights are known.
				if (lastAddAccountsTableHeight == -1 || lastAccountsTableHeight == -1)
					return;
				layoutLeftPanel(lastAddAccountsTableHeight, lastAccountsTableHeight);
			}
		});

		// The accounts area grabs spare vertical space; the add-accounts area at 115 does not, so
		// it takes only the height hint layoutLeftPanel gives it.
		this.accountsLeftScrollArea = createLeftScrollArea(leftBorderWrapper, true);
		this.accountsLeftPanel = createLeftPanel(accountsLeftScrollArea);
		this.accountsTableViewer = createAccountsTable(accountsLeftPanel, SWT.FILL, true);

		this.accountsLeftScrollArea.setContent(accountsLeftPanel);
		// Initial minimum from the panel's preferred height; layoutLeftPanel replaces it with the
		// table height plus 20.
		this.accountsLeftScrollArea.setMinSize(LEFT_COL_WIDTH, accountsLeftPanel.computeSize(-1, -1).y);
		WheelScroll.addMouseWheelScroll(this.accountsLeftScrollArea);

		// separator
		new Label(leftBorderWrapper, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		// new account
		this.addAccountsLeftScrollArea = createLeftScrollArea(leftBorderWrapper, false);
		this.addAccountsLeftPanel = createLeftPanel(addAccountsLeftScrollArea);
		this.addAccountsTableViewer = createAccountsTable(addAccountsLeftPanel, SWT.FILL, true);

		this.addAccountsLeftScrollArea.setContent(addAccountsLeftPanel);
		this.addAccountsLeftScrollArea.setMinSize(LEFT_COL_WIDTH, addAccountsLeftPanel.computeSize(-1, -1).y);
		WheelScroll.addMouseWheelScroll(addAccountsLeftScrollArea);

		// right.
		Composite wrapperGroup = CoreUtil.isMac() ? new Group(this, SWT.NONE) : new Composite(this, SWT.BORDER);

		final GridLayout groupLayout = new GridLayout(1, false);
		groupLayout.marginWidth = 0;
		groupLayout.marginHeight = 0;
		groupLayout.verticalSpacing = 0;
		wrapperGroup.setLayout(groupLayout);

		final GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		gridData.verticalIndent = CoreUtil.isMac() ? -2 : 0;
		wrapperGroup.setLayoutData(gridData);

		// Expanding both ways stretches the right panel to fill the viewport; the vertical bar
		// appears only when the viewport is shorter than the minimum size set in layoutRightPanel.
		scrollArea = new ScrolledComposite(wrapperGroup, SWT.V_SCROLL);
		scrollArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollArea.setExpandHorizontal(true);
		scrollArea.setExpandVertical(true);
		scrollArea.getVerticalBar().setIncrement(10);
		scrollArea.getVerticalBar().setPageIncrement(40);

		rightPanel = new Composite(scrollArea, SWT.NONE);
		final GridLayout rightLayout = new GridLayout(1, false);
		rightLayout.marginWidth = 10;
		rightLayout.marginHeight = 10;
		rightLayout.verticalSpacing = 0;
		rightPanel.setLayout(rightLayout);
		rightPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrollArea.setContent(rightPanel);
		WheelScroll.addMouseWheelScroll(scrollArea);

		// Created after the second scroll area, so the bar sits at the bottom of the left column.
		ButtonCompositeBar buttons = new ButtonCompositeBar(leftBorderWrapper, SWT.NONE);
		final RowLayout rl_buttons = new RowLayout(SWT.HORIZONTAL);
		rl_buttons.spacing = 0;
		rl_buttons.marginTop = 0;
		rl_buttons.marginRight = 0;
		rl_buttons.marginLeft = 0;
		rl_buttons.marginBottom = 0;
		buttons.setLayout(rl_buttons);
		buttons.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, false, false));

		// +/- buttons
		this.addButton = buttons.getAddButton();
		this.addButton.setEnabled(true);
		this.removeButton = buttons.getRemoveButton();
		// No code in this class enables it later; callers change it through getRemoveButton.
		this.removeButton.setEnabled(false);
	}

	@NotNull
	private Composite createLeftPanel(@NotNull ScrolledComposite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);
		final GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);

		final GridData leftPanelData = new GridData(SWT.LEFT, SWT.FILL, false, true);
		leftPanelData.widthHint = LEFT_COL_WIDTH;
		composite.setLayoutData(leftPanelData);
		return composite;
	}

	@NotNull
	private ScrolledComposite createLeftScrollArea(@NotNull Composite parent, boolean grabExcessVerticalSpace) {
		final ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.getVerticalBar().setIncrement(10);
		sc.getVerticalBar().setPageIncrement(40);
		final GridData leftScrollData = new GridData(SWT.LEFT, SWT.FILL, false, grabExcessVerticalSpace);
		leftScrollData.widthHint = LEFT_COL_WIDTH;
		sc.setLayoutData(leftScrollData);
		return sc;
	}

	/**
	 * Builds a header-less, line-less table with a centred "Type" column and an "Accounts" column.
	 * The column widths add up to the table's width hint: 60 + (160 + 22) = 242 = 220 + 22 on
	 * Windows. On Windows before Vista the table fills and grabs horizontally with a -4 indent;
	 * elsewhere it is left-aligned at the hint. The column texts double as the viewer's column
	 * properties.
	 */
	private TableViewer createAccountsTable(final Composite parent, int verticalAlign, boolean grabVertical) {
		final TableViewer accountsTableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.DOUBLE_BUFFERED | SWT.SHADOW_ETCHED_IN);
		final Table accountsTable = accountsTableViewer.getTable();
		accountsTable.setLinesVisible(false);
		accountsTable.setHeaderVisible(false);

		final boolean isWinXP = CoreUtil.isWindows() && !Native.isWindowsVistaOrAbove();
		final GridData tableGridData = new GridData(isWinXP ? SWT.FILL : SWT.LEFT, verticalAlign, isWinXP, grabVertical);
		tableGridData.widthHint = LEFT_COL_WIDTH + ADJUSTMENT;
		tableGridData.horizontalIndent = isWinXP ? -4 : 0;
		accountsTable.setLayoutData(tableGridData);
		final TableColumn accountIconColumn = new TableColumn(accountsTable, SWT.NONE);
		accountIconColumn.setWidth(FIRST_COL_WIDTH);
		accountIconColumn.setText("Type");
		accountIconColumn.setAlignment(SWT.CENTER);
		final TableColumn accountColumn = new TableColumn(accountsTable, SWT.NONE);
		accountColumn.setWidth(SECOND_COL_WIDTH + ADJUSTMENT);
		accountColumn.setText("Accounts");
		accountsTableViewer.setColumnProperties(new String[] { accountIconColumn.getText(), accountColumn.getText() });
		return accountsTableViewer;
	}

	protected Composite getRightPanel() {
		return rightPanel;
	}

	protected TableViewer getTableViewer() {
		return accountsTableViewer;
	}

	protected TableViewer getAddAccountsTableViewer() {
		return addAccountsTableViewer;
	}

	protected CustomButton getAddButton() {
		return addButton;
	}

	protected CustomButton getRemoveButton() {
		return removeButton;
	}

	/**
	 * Disposes every child; call layoutRightPanel after refilling so the scroll size matches the
	 * new content.
	 */
	protected void clearRightPanel() {
		for (final Control child : rightPanel.getChildren())
			child.dispose();
	}

	/**
	 * Stores both heights for the resize listener. When the add-accounts table has no rows, its
	 * area is hidden and excluded so the accounts area takes the freed space. Its height hint is
	 * the smaller of its height and half the wrapper's height, or 1 when the height is zero or
	 * negative: a height of 300 in a 400-pixel wrapper gives a hint of 200. Each minimum scroll
	 * size is the table height plus 20.
	 */
	protected void layoutLeftPanel(int addAccountsTableHeight, int accountsTableHeight) {
		lastAddAccountsTableHeight = addAccountsTableHeight;
		lastAccountsTableHeight = accountsTableHeight;
		final Table addAccountsTable = addAccountsTableViewer.getTable();
		boolean isAddAccountsTableEmpty = addAccountsTable.getItemCount() == 0;
		addAccountsLeftScrollArea.setVisible(!isAddAccountsTableEmpty);
		final GridData gridData = (GridData) addAccountsLeftScrollArea.getLayoutData();
		gridData.exclude = isAddAccountsTableEmpty;
		gridData.heightHint = addAccountsTableHeight > 0 ? Math.min(addAccountsTableHeight, leftBorderWrapper.getSize().y / 2) : 1;

		this.accountsLeftScrollArea.setMinSize(LEFT_COL_WIDTH, accountsTableHeight + 20);
		this.addAccountsLeftScrollArea.setMinSize(LEFT_COL_WIDTH, addAccountsTableHeight + 20);
		this.leftBorderWrapper.layout(true, true);
	}

	protected void layoutRightPanel() {
		// The preferred height at width 240 becomes the minimum scroll size, so content taller
		// than the viewport scrolls.
		scrollArea.setMinSize(rightPanel.computeSize(MIN_RIGHT_PANEL_WIDTH, -1));
		rightPanel.layout(true, true);
	}

	public void setViewDescription(@Nullable String viewDescription) {
		// Null shows an empty header.
		headerLabel.setText(viewDescription != null ? viewDescription : "");
	}

	public void setViewIcon(String iconPath) {
		iconLabel.setImage(Images.imageWithName(iconPath));
	}
}
