/*
 * Builds a modal-free editing window for an export map: a name field, a list of available fields
 * beside a two-column table of mapped fields, format options and Cancel/Save buttons. The
 * constructor calls createContents to create every widget before giving the shell its two-column
 * grid layout, and main runs a standalone event loop around one instance. The class registers no
 * listeners; it hands its widgets out through getters, and setColumnHeaders refills the
 * mapped-fields table from two parallel arrays.
 */
package com.selsavio.ui.exportmap;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.TransformerUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class ExportMapEditView extends Shell {
    private Button moveLeftButton;
    private Button moveRightButton;
    private Button moveUpButton;
    private Button moveDownButton;
    private List leftList;
    private Table headerTable;

    private Button saveButton;
    private Button cancelButton;
    private Text txtheaderName;
    private Text txtmapName;
    private TableColumn[] tableColumns;
    /**
     * Headers for the mapped-fields table; createContents makes one TableColumn per entry, in this
     * order, and stores it at the same index in tableColumns.
     */
    @NotNull private static String[] COLUMNS = {"Map Fields", "Define Field"};
    private Combo lineEndingCombo;
    private Group grpAdvancedFormatOptions;
    private Label lblLineEndingStyle;
    private Button tabDelimitedRadioButton;
    private Button commaDelimitedRadioButton;
    private Combo weightUnitsCombo;
    private Label formatLabel;
    /**
     * Despite its name this is a check box, not a combo.
     */
    private Button formatCombo;

    /**
     * Launch the application.
     */
    public static void main(String args[]) {
        // Runs the window on the default display until it is disposed; readAndDispatch returns
        // false when no event is waiting, and the loop then sleeps until the next one arrives.
        try {
            Display display = Display.getDefault();
            // If no shell is active, getActiveShell returns null and the window opens as a
            // top-level shell.
            ExportMapEditView shell = new ExportMapEditView(display.getActiveShell(), SWT.SHELL_TRIM);
            shell.open();
            shell.layout();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }
        }
        catch(Exception e) {
            // Any exception while building or running the window is only printed, and main then
            // returns.
            e.printStackTrace();
        }
    }

    /**
     * Create the shell.
     */
    public ExportMapEditView(Shell parent, int style) {
        super(parent, style);
        setSize(459, 457);
        // All children exist before the shell's layout is set; SWT applies the layout only when
        // the shell is laid out, so this order still places them.
        createContents();
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 15;
        gridLayout.marginHeight = 15;
        setLayout(gridLayout);
    }

    /**
     * Create contents of the shell.
     */
    protected void createContents() {
        setText("Edit Export Map");

        Label lblMap = new Label(this, SWT.NONE);
        lblMap.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        lblMap.setText("Map Name:");

        // Starts as "Unnamed" so the map always has a visible default name.
        txtmapName = new Text(this, SWT.BORDER);
        txtmapName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        txtmapName.setText("Unnamed");

        Composite tableComposite = new Composite(this, SWT.NONE);
        // Spans both shell columns so the field lists use the full width below the name row.
        tableComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
        GridLayout tableLayout = new GridLayout();
        tableLayout.marginWidth = 0;
        tableLayout.marginHeight = 0;
        // Three columns: available list, move buttons, mapped table; the header row fills them
        // with two labels and an empty spacer label.
        tableLayout.numColumns = 3;
        tableComposite.setLayout(tableLayout);

        Label lblAvailbleFields = new Label(tableComposite, SWT.NONE);
        lblAvailbleFields.setText("Available Fields");
        // Empty spacer so "Mapped Fields" lands in the third column above the table.
        new Label(tableComposite, SWT.NONE);

        Label lblMappedFields = new Label(tableComposite, SWT.NONE);
        lblMappedFields.setText("Mapped Fields");

        // SWT.MULTI lets several available fields be selected at once.
        leftList = new List(tableComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        GridData gd_leftList = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_leftList.verticalIndent = 5;
        gd_leftList.heightHint = 200;
        leftList.setLayoutData(gd_leftList);

        Composite controlsComposite = new Composite(tableComposite, SWT.NONE);
        GridLayout controlsLayout = new GridLayout();
        controlsComposite.setLayout(controlsLayout);

        moveLeftButton = new Button(controlsComposite, SWT.FLAT);
        moveLeftButton.setImage(SWTResourceManager.getImage(ExportMapEditView.class, "leftToRight.png"));

        moveRightButton = new Button(controlsComposite, SWT.FLAT);
        moveRightButton.setImage(SWTResourceManager.getImage(ExportMapEditView.class, "RightToLeft.png"));

        moveUpButton = new Button(controlsComposite, SWT.FLAT);
        moveUpButton.setImage(SWTResourceManager.getImage(ExportMapEditView.class, "up.png"));

        moveDownButton = new Button(controlsComposite, SWT.FLAT);
        moveDownButton.setImage(SWTResourceManager.getImage(ExportMapEditView.class, "down.png"));

        headerTable = new Table(tableComposite, SWT.FULL_SELECTION | SWT.BORDER | SWT.MULTI);
        headerTable.setHeaderVisible(true);
        headerTable.setLinesVisible(true);
        GridData gd_table = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd_table.verticalIndent = 5;
        gd_table.heightHint = 200;
        headerTable.setLayoutData(gd_table);

        // Each column starts 100 pixels wide; with the two entries in COLUMNS this gives a
        // 200-pixel table before the layout stretches it.
        tableColumns = new TableColumn[COLUMNS.length];
        for (int i = 0; i < COLUMNS.length; i++) {
            TableColumn col = new TableColumn(headerTable, SWT.LEFT);
            tableColumns[i] = col;
            col.setText(COLUMNS[i]);
            col.setWidth(100);
        }

        grpAdvancedFormatOptions = new Group(this, SWT.NONE);
        GridData gd_grpAdvancedFormatOptions = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd_grpAdvancedFormatOptions.heightHint = 124;
        grpAdvancedFormatOptions.setLayoutData(gd_grpAdvancedFormatOptions);
        grpAdvancedFormatOptions.setText("Advanced Format Options");
        GridLayout optionsLayout = new GridLayout();
        optionsLayout.numColumns = 2;
        // Two columns: labels on the left, controls on the right; each label and its control fill
        // one row.
        grpAdvancedFormatOptions.setLayout(optionsLayout);

        lblLineEndingStyle = new Label(grpAdvancedFormatOptions, SWT.NONE);
        lblLineEndingStyle.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        lblLineEndingStyle.setText("Line Ending Style:");

        lineEndingCombo = new Combo(grpAdvancedFormatOptions, SWT.READ_ONLY);
        lineEndingCombo.setItems(new String[] {"Normal", "Windows", "Carriage Return"});
        // Read-only, so only these three entries can be chosen; index 0, "Normal", is the initial
        // choice.
        lineEndingCombo.select(0);

        formatLabel = new Label(grpAdvancedFormatOptions, SWT.NONE);
        formatLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        formatLabel.setAlignment(SWT.RIGHT);
        formatLabel.setText("Format:");

        // Neither radio button is selected here, so no delimiter is chosen until one is clicked or
        // set elsewhere.
        commaDelimitedRadioButton = new Button(grpAdvancedFormatOptions, SWT.RADIO);
        commaDelimitedRadioButton.setText("Comma Delimited");
        // Spacer in the label column so the tab radio button lines up under the comma one in the
        // control column.
        new Label(grpAdvancedFormatOptions, SWT.NONE);

        tabDelimitedRadioButton = new Button(grpAdvancedFormatOptions, SWT.RADIO);
        tabDelimitedRadioButton.setText("Tab Delimited");

        Label weightUnitsLabel = new Label(grpAdvancedFormatOptions, SWT.NONE);
        weightUnitsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        weightUnitsLabel.setAlignment(SWT.RIGHT);
        weightUnitsLabel.setText("Weight Units:");
        
        // Calls getDisplayName on each visible weight unit by reflection and collects the results;
        // toArray then needs each result to be a String.
        Collection weightUnits = CollectionUtils.collect(Arrays.asList(DBWeight.Unit.getVisibleWeightUnits()),
                TransformerUtils.invokerTransformer("getDisplayName"));
        weightUnitsCombo = new Combo(grpAdvancedFormatOptions, SWT.READ_ONLY);
        DBWeight.Unit defUnit = Preferences.getInstance().getWeightUnits();
        weightUnitsCombo.setItems((String[]) weightUnits.toArray(new String[weightUnits.size()]));
        // Selects by enum ordinal, so the preferred unit is shown only when the visible units
        // appear in ordinal order; for example a unit with ordinal 2 selects the third display
        // name. SWT ignores an index that is out of range and leaves nothing selected.
        weightUnitsCombo.select(defUnit.ordinal());
        
        // Spacer so the check box sits in the control column under the weight combo.
        new Label(grpAdvancedFormatOptions, SWT.NONE);
        
        formatCombo = new Button(grpAdvancedFormatOptions, SWT.CHECK);
        formatCombo.setText("Repeat rows for all line items");
        
        Composite buttonComposite = new Composite(this, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false, 2, 1);
        gridData.verticalIndent = 10;
        buttonComposite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        // Four columns but only two buttons; Cancel grabs the spare width and aligns right,
        // pushing both buttons to the right edge.
        gridLayout.numColumns = 4;
        buttonComposite.setLayout(gridLayout);

        cancelButton = new Button(buttonComposite, SWT.NONE);
        GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false);
        gd_cancelButton.widthHint = 90;
        cancelButton.setLayoutData(gd_cancelButton);
        cancelButton.setText("Cancel");

        saveButton = new Button(buttonComposite, SWT.NONE);
        // Must follow the assignment of saveButton, or the default button would be null; pressing
        // Enter in the shell then activates Save.
        setDefaultButton(getSaveButton());
        GridData gd_saveButton = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd_saveButton.widthHint = 90;
        saveButton.setLayoutData(gd_saveButton);
        saveButton.setText("Save");
    }

    /**
     * SWT's Shell otherwise throws when subclassed outside its own package.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    public Button getMoveLeftButton() {
        return moveLeftButton;
    }
    
    public Button getMoveRightButton() {
        return moveRightButton;
    }
    
    public Button getMoveUpButton() {
        return moveUpButton;
    }
    
    public Button getMoveDownButton() {
        return moveDownButton;
    }
    
    public Button getSaveButton() {
        return saveButton;
    }
    
    public Button getCancelButton() {
        return cancelButton;
    }
    
    public List getLeftList() {
        return leftList;
    }
    
    /**
     * Returns the two-column mapped-fields table, not an SWT List.
     */
    public Table getRightListTable() {
        return headerTable;
    }
    
    public Text getTextHeaderName() {
        return txtheaderName;
    }

    public Text getTextMapName() {
        return txtmapName;
    }

    public Button getTabDelimitedRadioButton() {
        return tabDelimitedRadioButton;
    }
    
    public Button getCommaDelimitedRadioButton() {
        return commaDelimitedRadioButton;
    }

    public Group getGrpAdvancedFormatOptions() {
        return grpAdvancedFormatOptions;
    }

    /**
     * Clears the table and adds one row per entry of originalHeader, pairing it with displayHeader
     * at the same index. For example {"qty","sku"} and {"Quantity","SKU"} give two rows, "qty |
     * Quantity" and "sku | SKU". displayHeader must be at least as long as originalHeader or an
     * ArrayIndexOutOfBoundsException is thrown after some rows are added. Empty arrays just clear
     * the table.
     */
    public void setColumnHeaders(String[] originalHeader, String[] displayHeader) {
        getRightListTable().removeAll();
        for (int step = 0; step < originalHeader.length; step++) {
            TableItem item = new TableItem(getRightListTable(), SWT.NONE);
            item.setText(new String[] {originalHeader[step], displayHeader[step]});
        }
    }
    
    /**
     * Its index selects one of "Normal", "Windows" and "Carriage Return", in that order.
     */
    protected Combo getLineEndingCombo() {
        return lineEndingCombo;
    }
    
    /**
     * Returns the "Repeat rows for all line items" check box.
     */
    protected Button getFormatCombo() {
        return formatCombo;
    }
    
    /**
     * Its item order follows DBWeight.Unit.getVisibleWeightUnits, as filled in createContents.
     */
    protected Combo getWeightUnitsCombo() {
        return weightUnitsCombo;
    }
}
