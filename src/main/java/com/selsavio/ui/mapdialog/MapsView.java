/*
 * An SWT shell that lays out a map-list dialog: a title row with an icon and a wrapping
 * description, a bordered wrapper holding a two-column table with an add/remove button bar beneath
 * it, and a row of three push buttons. It only creates and arranges widgets and attaches no
 * listeners. Owners reach the widgets through the getters to wire behavior and fill the table. The
 * constructor installs the shell's GridLayout before calling createContents, so the GridData given
 * to each child there matches its parent's layout. main shows the shell on its own with a standard
 * SWT event loop.
 */
package com.selsavio.ui.mapdialog;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;

public class MapsView extends org.eclipse.swt.widgets.Shell {
	
	private Button loadMapButton;

	/**
	 * The add and remove buttons are taken from the ButtonCompositeBar rather than built here,
	 * which is why they are CustomButton and not Button.
	 */
	private CustomButton deleteMapButton;
	private CustomButton newMapButton;
	private Button editMapButton;
	private Button exportMapButton;
	/**
	 * Holds two columns, name then type. MapsViewController reads each row's data as the map and
	 * resizes column 0 against column 1.
	 */
	private org.eclipse.swt.widgets.Table table;
	private org.eclipse.swt.widgets.Label descriptionLabel;

	/**
	 * When no other shell is active, getActiveShell returns null and the shell opens without a
	 * parent. The loop sleeps whenever readAndDispatch finds no pending event, and it ends once
	 * the shell is disposed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			MapsView shell = new MapsView(display.getActiveShell(), SWT.SHELL_TRIM);
			
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public MapsView(Shell shell, int style) {
		super(shell, style);
		// A floor of 300x210 keeps the table and button rows from being squeezed away when the
		// user shrinks the window.
		this.setMinimumSize(new Point(300, 210));
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = Native.H_MARGIN;
		gridLayout.marginHeight = Native.V_MARGIN;
		setLayout(gridLayout);
		createContents();
		
	}

	protected void createContents() {
		setText("Maps");
		// Sets the initial size of 450x260, which is above the minimum set in the constructor.
		setSize(450, 260);
		
		// The title row fills the width but takes no extra height. Its two columns put the icon
		// and the description side by side.
		Composite titleRow = new Composite(this, SWT.NONE);
		titleRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		titleRow.setLayout(gridLayout);
		
		Label labelIcon = new Label(titleRow, SWT.NONE);
		labelIcon.setImage(Images.imageWithName("/com/selsavio/images/icons/fields_48.png"));
		
		descriptionLabel = new Label(titleRow, SWT.WRAP);
		GridData descriptionLabelGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A SWT.WRAP label needs a width hint to wrap at. Without one, its preferred width is the
		// whole text on a single line.
		descriptionLabelGridData.widthHint = 300;
		descriptionLabel.setLayoutData(descriptionLabelGridData);
		descriptionLabel.setText("Set here the description about the dailog");
		
		// Only this wrapper grabs space in both directions, so it takes all extra room on resize.
		// Zero margins and spacing let the table and button bar sit flush inside the border.
		Composite tableWrapper = new Composite(this, SWT.BORDER);
		GridData tableWrapperGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableWrapperGridData.verticalIndent = 10;
		tableWrapper.setLayoutData(tableWrapperGridData);
		GridLayout tableWrapperLayout = new GridLayout(1, false);
		tableWrapperLayout.marginWidth = 0;
		tableWrapperLayout.marginHeight = 0;
		tableWrapperLayout.verticalSpacing = 0;
		tableWrapper.setLayout(tableWrapperLayout);
		
		table = new org.eclipse.swt.widgets.Table(tableWrapper, SWT.FULL_SELECTION);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tableGridData.widthHint = 400;
		// On Mac the table is pulled up by one pixel. On other platforms it has no indent.
		tableGridData.verticalIndent = CoreUtil.isMac() ? -1 : 0;
		table.setLayoutData(tableGridData);
		
				TableColumn nameColumn = new org.eclipse.swt.widgets.TableColumn(table, SWT.NONE);
				// The initial column widths of 300 and 100 add up to the table's width hint of
				// 400. The controller later recomputes column 0.
				nameColumn.setWidth(300);
				nameColumn.setText("Map Name");
				SGuiUtil.remember(getClass(), nameColumn);
				
						TableColumn typeColumn = new org.eclipse.swt.widgets.TableColumn(table, SWT.NONE);
						typeColumn.setWidth(100);
						typeColumn.setText("Type");
						SGuiUtil.remember(getClass(), typeColumn);
						
						// The bar is placed inside the bordered wrapper, below the table, so both
						// share one frame.
						ButtonCompositeBar buttonsBar = new ButtonCompositeBar(tableWrapper, SWT.NONE);
						buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
						
						// Add and remove are enabled here regardless of selection.
						newMapButton = buttonsBar.getAddButton();
						newMapButton.setEnabled(true);
						
						deleteMapButton = buttonsBar.getRemoveButton();
						deleteMapButton.setEnabled(true);
						
						// Three columns, one per button in creation order (Load, Export, Edit).
						// The row hugs the left edge and does not stretch.
						Composite buttonRow = new Composite(this, SWT.NONE);
						buttonRow.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
						GridLayout gridLayout_2 = new GridLayout(3, false);
						gridLayout_2.marginWidth = 0;
						gridLayout_2.marginHeight = 0;
						gridLayout_2.horizontalSpacing = Native.H_SPACING;
						buttonRow.setLayout(gridLayout_2);
						
						loadMapButton = new Button(buttonRow, SWT.NONE);
						loadMapButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
						loadMapButton.setText("Load Map");
						
						exportMapButton = new Button(buttonRow, SWT.NONE);
						exportMapButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
						exportMapButton.setText("Export Map");
						
						editMapButton = new Button(buttonRow, SWT.NONE);
						editMapButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
						editMapButton.setText("Edit Map");
					}

	@Override
	protected void checkSubclass() {
//		Disable the check that prevents subclassing of SWT components
	}
	
	public Button getEditMapButton() {
		return editMapButton;
	}

	public Button getExportMapButton() {
		return exportMapButton;
	}

	public CustomButton getNewMapButton() {
		return newMapButton;
	}

	public CustomButton getDeleteMapButton() {
		return deleteMapButton;
	}


	public org.eclipse.swt.widgets.Table getTable() {
		return table;
	}

	public Button getLoadMapButton() {
		return loadMapButton;
	}

	/**
	 * Replaces the placeholder text set in createContents. It requires createContents to have run,
	 * because descriptionLabel is created there.
	 */
	public void setDescriptionText(String text) {
		descriptionLabel.setText(text);
	}

}
