/*
 * Lays out the address book import window and exposes its widgets to AddressBookImportController
 * through protected getters. The constructor builds every widget, then packs, so that the initial
 * size comes from the children. The layout runs top to bottom: an icon with a wrapping
 * description, a label, and a bordered block in which the format table sits directly above an
 * add/remove button bar. Below that is a row holding Load Map, Edit Map, a stretching spacer and
 * the Import button. main opens the shell alone with its own event loop.
 */
package com.selsavio.ui.addressbook;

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
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This is the shell for the AddressBookImportController.
 *
 */
public class AddressBookImportShell extends Shell {
    private Button importButton;
    private Button editMapButton;
    private CustomButton newMapButton;
    private CustomButton deleteMapButton;
    private Table addressBookFormatList;
    private Button loadMapButton;

    public AddressBookImportShell(Shell parent, int style) {
        super(parent, style);
        // Contents are created before pack() so that pack can compute the preferred size from the
        // finished widget tree.
        this.createContents();
        this.pack();
        this.layout();
    }

    private void createContents() {
        setText("Address Book Import");
        setMinimumSize(new Point(300, 210));
        GridLayout gl = new GridLayout(1, false);
        // Outer margins come from Native's platform spacing constants.
        gl.marginHeight = Native.V_MARGIN;
        gl.marginWidth = Native.H_MARGIN;
        this.setLayout(gl);

        Composite titleRow = new Composite(this, SWT.NONE);
        titleRow.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // Two columns: the icon in the first column and the description beside it.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 10;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        titleRow.setLayout(gridLayout);

        Label addressBookIcon = new Label(titleRow, SWT.WRAP);
        addressBookIcon.setImage(Images.imageWithName("/com/selsavio/images/icons/Addressbook.png"));
        addressBookIcon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Label descriptionLabel = new Label(titleRow, SWT.WRAP);
        GridData descriptionLabelGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The width hint gives the wrapping label a fixed preferred width, so long text wraps onto
        // more lines instead of widening the window.
        descriptionLabelGridData.widthHint = 300;
        descriptionLabel.setLayoutData(descriptionLabelGridData);
        descriptionLabel.setText("Choose address book format and click \"Import\". If you want to define custom mapping for address book fields click \"Plus\".");

        Label addressBookFormatLabel = new Label(this, SWT.NONE);
        GridData addressBookFormatLabel_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The indent adds 10 pixels of space between the title row and this label.
        addressBookFormatLabel_gd.verticalIndent = 10;
        addressBookFormatLabel.setLayoutData(addressBookFormatLabel_gd);
        addressBookFormatLabel.setText("Address book format:");

        // The border belongs to this wrapper, not the table. Zero margins and spacing make the
        // table and the button bar below it look like a single framed block, and it takes all
        // extra space when the window is resized.
        Composite tableWrapper = new Composite(this, SWT.BORDER);
        tableWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout tableWrapperLayout = new GridLayout(1, false);
        tableWrapperLayout.marginWidth = 0;
        tableWrapperLayout.marginHeight = 0;
        tableWrapperLayout.verticalSpacing = 0;
        tableWrapper.setLayout(tableWrapperLayout);
        addressBookFormatList = new Table(tableWrapper, SWT.FULL_SELECTION);
        addressBookFormatList.setLinesVisible(true);
        addressBookFormatList.setHeaderVisible(true);
        // The table fills its cell vertically and keeps a minimum of 300 by 100 pixels.
        GridData addressBookFormatList_gd = new GridData(SWT.FILL, SWT.FILL, false, true);
        addressBookFormatList_gd.minimumHeight = 100;
        addressBookFormatList_gd.minimumWidth = 300;
        // On Mac the table is moved up 1px
        addressBookFormatList_gd.verticalIndent = (CoreUtil.isMac()) ? -1 : 0;
        addressBookFormatList.setLayoutData(addressBookFormatList_gd);
        // The two columns line up with the two strings per row: map name first, then source type.
        TableColumn nameColumn = new TableColumn(addressBookFormatList, SWT.NONE);
        nameColumn.setWidth(200);
        nameColumn.setText("Map Name");
        SGuiUtil.remember(this.getClass(), nameColumn);
        TableColumn typeColumn = new TableColumn(addressBookFormatList, SWT.NONE);
        typeColumn.setWidth(60);
        typeColumn.setText("Type");
        SGuiUtil.remember(this.getClass(), typeColumn);
        // These two rows are what main shows. The controller's refreshFormats removes every row
        // before filling the table from the map manager.
        TableItem item_1 = new TableItem(addressBookFormatList, SWT.NONE);
        item_1.setText(new String[] {"Stamps address book", "CSV"});

        TableItem item_2 = new TableItem(addressBookFormatList, SWT.NONE);
        item_2.setText(new String[] {"Xyz address book", "CSV"});

        // The bar is added to the wrapper after the table, so it sits inside the same border
        // directly beneath it.
        ButtonCompositeBar buttonsBar = new ButtonCompositeBar(tableWrapper, SWT.NONE);
        buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));

        // Both bar buttons start enabled. For the remove button, the controller later switches
        // this state according to whether a row is selected.
        newMapButton = buttonsBar.getAddButton();
        newMapButton.setEnabled(true);

        deleteMapButton = buttonsBar.getRemoveButton();
        deleteMapButton.setEnabled(true);

        Composite buttonsWrapper = new Composite(this, SWT.NONE);
        // Four columns: Load Map, Edit Map, a spacer label that takes the spare width, and Import,
        // which is therefore pushed to the right edge.
        GridLayout buttonsWrapperLayout = new GridLayout(4, false);
        buttonsWrapperLayout.marginWidth = 0;
        buttonsWrapperLayout.marginHeight = 0;
        buttonsWrapperLayout.horizontalSpacing = Native.H_SPACING;
        buttonsWrapper.setLayout(buttonsWrapperLayout);
        buttonsWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));

        loadMapButton = new Button(buttonsWrapper, SWT.NONE);
        loadMapButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        loadMapButton.setText("Load Map");
        Native.setSizeButton(loadMapButton, Native.BUTTON_SML);

        editMapButton = new Button(buttonsWrapper, SWT.NONE);
        editMapButton.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        editMapButton.setText("Edit Map");
        Native.setSizeButton(editMapButton, Native.BUTTON_SML);

        Label emptyLabel = new Label(buttonsWrapper, SWT.NONE);
        emptyLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        importButton = new Button(buttonsWrapper, SWT.NONE);
        // As the default button, Import is triggered when Enter is pressed in the shell.
        this.setDefaultButton(importButton);
        importButton.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
        importButton.setText("Import");
        Native.setSizeButton(importButton, Native.BUTTON_MED);
    }

    public static void main(String[] args) {
        try {
            Display display = Display.getDefault();
            // At startup no shell is active, so the parent is null and the window opens as a
            // top-level shell.
            AddressBookImportShell shell = new AddressBookImportShell(display.getActiveShell(), SWT.SHELL_TRIM);
            shell.open();
            shell.layout();
            // A standard SWT event loop that dispatches events until the shell is disposed, and
            // sleeps when the queue is empty.
            while (!shell.isDisposed()) {
              if (!display.readAndDispatch()) {
                display.sleep();
              }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
    /**
     * The getters are protected and are used by the controller in the same package to attach
     * listeners and to set enabled state.
     */
    protected Button getImportButton() {
        return importButton;
    }
    protected Button getEditMapButton() {
        return editMapButton;
    }
    protected CustomButton getNewMapButon() {
        return newMapButton;
    }
    protected CustomButton getDeleteMapButton() {
        return deleteMapButton;
    }
    protected Table getAddressBookFormatList() {
        return addressBookFormatList;
    }
    protected Button getLoadMapButton() {
        return loadMapButton;
    }
}
