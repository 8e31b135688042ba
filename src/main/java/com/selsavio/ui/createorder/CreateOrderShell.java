/*
 * Builds the window for entering a one-off order: a header row, a Ship To address beside a Details
 * form, an Included Items table with an add/remove bar, and a bottom row of action buttons. The
 * shell attaches no listeners of its own. It keeps each interactive widget in a field and exposes
 * it through a getter, so other code reads the values and wires the behaviour. The only data it
 * loads is the list of ship origins from Preferences, read once while the contents are built. The
 * weight unit label is refreshed from Preferences only when updateWeightLabelText is called.
 */
package com.selsavio.ui.createorder;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.SwtCombo;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Every top-level row fills both columns of the shell's grid. The left cell holds the icon or an
 * empty spacer Label, and the right cell holds the content, which keeps all content aligned in the
 * second column.
 */
public class CreateOrderShell extends Shell {
    private Label shipTypeLabel;
    private Label shipViaLabel;
    private Button closeButton;
    private Button createAndCloseButton;
    private Text weightText;
    private Combo packageSizeCombo;
    private Combo shipFromCombo;
    private Combo packageTypeCombo;
    private Combo shipTypeCombo;
    private Combo shipViaCombo;
    private TableViewer tableViewer;
    private CustomButton addItemCustomButton;
    private CustomButton removeItemCustomButton;
    private Button createButton;
    private Text primaryIdText;
    private SwtAddress toAddress;
    private Button addressBookImportButton;
    private Button weighButton;
    private Label weightUnitLabel;
    private Link descriptionLink;

    /**
     * Create the shell.
     */
    public CreateOrderShell(Shell parent, int style) {
        super(parent, style);
        // The window cannot be resized below 800 by 500 pixels, so the details form and the items
        // table keep usable space.
        setMinimumSize(new Point(800, 500));
        createContents();
        // The two columns here are what the paired children added in createContents rely on.
        // layout(true) then discards cached sizes and places every child under this grid.
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 15;
        gridLayout.marginHeight = 15;
        setLayout(gridLayout);
        layout(true);
    }

    /**
     * Create contents of the shell.
     */
    protected void createContents() {
        setText("Make a Label");

        Label iconLabel = new Label(this, SWT.NONE);
        iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/create-label-icon-24.png"));

        // The description sits in its own composite with zero margins so the wrapping Link lines
        // up with the top of the icon in the left column.
        Composite descriptionComposite = new Composite(this, SWT.NONE);
        descriptionComposite.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        GridLayout descriptionLayout = new GridLayout();
        descriptionLayout.marginWidth = 0;
        descriptionLayout.marginHeight = 0;
        descriptionComposite.setLayout(descriptionLayout);
        descriptionLink = new Link(descriptionComposite, SWT.WRAP);
        descriptionLink.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        // Selecting the anchor fires an SWT.Selection event on the link with the href text in
        // event.text. Code that needs to react reaches the link through getDescriptionLink.
        descriptionLink
                .setText("Create new one-off orders. Just specify an order id and shipping address. "
                        + "When created it could be reviewed in the Order Inspector and shipped like normal. "
                        + "<a href=\"0\">Read more</a>");

        // This empty label fills the left column so the ship details land in the right column.
        Label label = new Label(this, SWT.NONE);

        Composite shipDetailsComposite = new Composite(this, SWT.NONE);
        shipDetailsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        GridLayout shipDetailsLayout = new GridLayout();
        shipDetailsLayout.marginWidth = 0;
        shipDetailsLayout.marginHeight = 0;
        shipDetailsLayout.numColumns = 2;
        shipDetailsLayout.marginTop = 5;
        shipDetailsComposite.setLayout(shipDetailsLayout);

        // The Ship To group holds only the SwtAddress widget. Its zero margins and spacing leave
        // the address widget's own layout to set the spacing.
        Group shipToGroup = new Group(shipDetailsComposite, SWT.NONE);
        shipToGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        shipToGroup.setText("Ship To");
        GridLayout shipToLayout = new GridLayout(1, false);
        shipToLayout.marginHeight = 0;
        shipToLayout.verticalSpacing = 0;
        shipToLayout.horizontalSpacing = 0;
        shipToGroup.setLayout(shipToLayout);

        toAddress = new SwtAddress(shipToGroup, SWT.NONE);

        Group detailsGroup = new Group(shipDetailsComposite, SWT.NONE);
        detailsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        detailsGroup.setText("Details");
        // The four columns let each row be a right-aligned caption plus a control spanning three
        // cells. The weight row instead uses all four cells for its caption, text box, unit label
        // and weigh button.
        GridLayout detailsLayout = new GridLayout();
        detailsLayout.marginHeight = 0;
        detailsLayout.numColumns = 4;
        detailsGroup.setLayout(detailsLayout);

        Label primaryIdLabel = new Label(detailsGroup, SWT.NONE);
        primaryIdLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        primaryIdLabel.setText("Primary ID:");

        primaryIdText = new Text(detailsGroup, SWT.BORDER);
        GridData primaryIdData = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
        primaryIdText.setLayoutData(primaryIdData);

        shipViaLabel = new Label(detailsGroup, SWT.NONE);
        shipViaLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        shipViaLabel.setText("Ship Via:");

        // SwtCombo instances are stored in Combo-typed fields, so the getters hand callers the
        // plain Combo API.
        shipViaCombo = new SwtCombo(detailsGroup, SWT.READ_ONLY);
        GridData gd_shipViaCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        gd_shipViaCombo.widthHint = 100;
        shipViaCombo.setLayoutData(gd_shipViaCombo);

        shipTypeLabel = new Label(detailsGroup, SWT.NONE);
        shipTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        shipTypeLabel.setText("Ship Type:");

        shipTypeCombo = new SwtCombo(detailsGroup, SWT.READ_ONLY);
        GridData gd_shipTypeCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
        gd_shipTypeCombo.widthHint = 100;
        shipTypeCombo.setLayoutData(gd_shipTypeCombo);

        Label packageTypeLabel = new Label(detailsGroup, SWT.NONE);
        packageTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        packageTypeLabel.setText("Package Type:");

        packageTypeCombo = new SwtCombo(detailsGroup, SWT.READ_ONLY);
        GridData gd_packageTypeCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
        gd_packageTypeCombo.widthHint = 100;
        packageTypeCombo.setLayoutData(gd_packageTypeCombo);

        Label packageSizeLabel = new Label(detailsGroup, SWT.NONE);
        packageSizeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        packageSizeLabel.setText("Packaging:");

        // The packaging combo sits inside a one-column composite with zero margins rather than
        // directly in the grid. Its outer cell still spans three columns like the other rows.
        Composite psComboComposite = new Composite(detailsGroup, SWT.NONE);
        GridData psComboCompositeGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        psComboComposite.setLayoutData(psComboCompositeGD);
        GridLayout psComboCompositeLayout = new GridLayout();
        psComboCompositeLayout.marginHeight = 0;
        psComboCompositeLayout.marginWidth = 0;
        psComboCompositeLayout.numColumns = 1;
        psComboComposite.setLayout(psComboCompositeLayout);

        packageSizeCombo = new SwtCombo(psComboComposite, SWT.READ_ONLY);
        GridData gd_packageSizeCombo = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        gd_packageSizeCombo.widthHint = 100;
        packageSizeCombo.setLayoutData(gd_packageSizeCombo);

        Label shipFromLabel = new Label(detailsGroup, SWT.NONE);
        shipFromLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        shipFromLabel.setText("Ship From:");

        shipFromCombo = new SwtCombo(detailsGroup, SWT.READ_ONLY);
        GridData gd_shipFromCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
        gd_shipFromCombo.widthHint = 100;
        shipFromCombo.setLayoutData(gd_shipFromCombo);

        // The list of origins is read once at construction, so origins changed in Preferences
        // later do not appear until a new shell is built. selectShipFromAddress matches against
        // these same toString texts.
        List<OriginDefinition> shipFroms = Preferences.getInstance().getShipOrigins();
        for (OriginDefinition shipFrom : shipFroms) {
            shipFromCombo.add(shipFrom.toString());
        }

        Label weightLabel = new Label(detailsGroup, SWT.NONE);
        weightLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
        weightLabel.setText("Weight:");

        weightText = new Text(detailsGroup, SWT.BORDER);
        weightText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

        // The unit label starts as the fixed text "lbs". It shows the preferred unit only after
        // updateWeightLabelText runs.
        weightUnitLabel = new Label(detailsGroup, SWT.NONE);
        weightUnitLabel.setText("lbs");
        weighButton = new Button(detailsGroup, SWT.FLAT);
        weighButton.setText("W");

        // This spacer takes the left column so the items group occupies the right column. The
        // items group is the only row that grabs vertical space, so it absorbs any growth of the
        // window.
        Label label_2 = new Label(this, SWT.NONE);

        Group includedItemsGroup = new Group(this, SWT.NONE);
        includedItemsGroup.setText("Included Items");
        includedItemsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        includedItemsGroup.setLayout(new GridLayout());

        // The bordered wrapper stacks the table and the button bar with no spacing, so they read
        // as one framed control.
        Composite tableWrapper = new Composite(includedItemsGroup, SWT.BORDER);
        tableWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        GridLayout tableWrapperLayout = new GridLayout(1, false);
        tableWrapperLayout.marginWidth = 0;
        tableWrapperLayout.marginHeight = 0;
        tableWrapperLayout.verticalSpacing = 0;
        tableWrapper.setLayout(tableWrapperLayout);

        // FULL_SELECTION highlights whole rows and MULTI allows several rows to be selected at
        // once.
        tableViewer = new TableViewer(tableWrapper, SWT.FULL_SELECTION | SWT.MULTI);
        final Table table = tableViewer.getTable();
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        GridData tableGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The table is nudged up by one pixel on macOS only. Other platforms get no indent.
        tableGridData.verticalIndent = CoreUtil.isMac() ? -1 : 0;
        table.setLayoutData(tableGridData);

        TableColumn partNumberColumn = new TableColumn(table, SWT.NONE);
        partNumberColumn.setWidth(100);
        partNumberColumn.setText("Part #");

        TableColumn quantityColumn = new TableColumn(table, SWT.NONE);
        quantityColumn.setWidth(100);
        quantityColumn.setText("Quantity");

        TableColumn descriptionColumn = new TableColumn(table, SWT.NONE);
        // The three column widths, 100 + 100 + 381, total 581 pixels. Only the Description column
        // is wide enough for free text.
        descriptionColumn.setWidth(381);
        descriptionColumn.setText("Description");

        ButtonCompositeBar buttonsBar = new ButtonCompositeBar(tableWrapper, SWT.NONE);
        buttonsBar.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false, 1, 1));

        addItemCustomButton = buttonsBar.getAddButton();
        // Adding is enabled from the start, while removing starts disabled. Enabling the remove
        // button later is left to whoever holds getRemoveItemCustomButton.
        addItemCustomButton.setEnabled(true);

        removeItemCustomButton = buttonsBar.getRemoveButton();
        removeItemCustomButton.setEnabled(false);

        Label label_3 = new Label(this, SWT.NONE);

        // This row has four columns. The import button grabs the spare width and stays
        // left-aligned, which pushes Close, Create and Create and Close to the right edge.
        Composite buttonsComposite = new Composite(this, SWT.NONE);
        buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
        GridLayout buttonsLayout = new GridLayout();
        buttonsLayout.horizontalSpacing = 7;
        buttonsLayout.verticalSpacing = 0;
        buttonsLayout.marginHeight = 0;
        buttonsLayout.numColumns = 4;
        buttonsLayout.marginWidth = 0;
        buttonsComposite.setLayout(buttonsLayout);

        addressBookImportButton = new Button(buttonsComposite, SWT.NONE);
        addressBookImportButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1));
        addressBookImportButton.setText("Address Book Import...");

        closeButton = new Button(buttonsComposite, SWT.NONE);
        GridData gd_closeButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        // Close and Create get the same 90-pixel width hint. Create and Close has no hint and
        // sizes to its longer label.
        gd_closeButton.widthHint = 90;
        closeButton.setLayoutData(gd_closeButton);
        closeButton.setText("Close");

        createButton = new Button(buttonsComposite, SWT.NONE);
        GridData gd_createButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
        gd_createButton.widthHint = 90;
        createButton.setLayoutData(gd_createButton);
        createButton.setText("Create");

        createAndCloseButton = new Button(buttonsComposite, SWT.NONE);
        // Making this the shell's default button means pressing Enter in the shell triggers Create
        // and Close.
        setDefaultButton(createAndCloseButton);
        createAndCloseButton.setText("Create and Close");

        // pack() sizes the shell to its contents' preferred size. The constructor then installs
        // the shell grid and lays the children out again.
        pack();
    }

    /**
     * Without this override, constructing any SWT Shell subclass throws an SWTException for an
     * invalid subclass.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }


    /**
     * The accessors below return the widgets created in createContents. They are null if called
     * before construction finishes. Only getPackageSizeCombo is public; the rest are reachable
     * from subclasses and this package.
     */
    protected Button getCreateButton() {
        return createButton;
    }

    protected Text getPrimaryIdText() {
        return primaryIdText;
    }

    protected CustomButton getAddItemCustomButton() {
        return addItemCustomButton;
    }

    protected CustomButton getRemoveItemCustomButton() {
        return removeItemCustomButton;
    }

    protected TableViewer getTableViewer() {
        return tableViewer;
    }

    protected Button getCreateAndCloseButton() {
        return createAndCloseButton;
    }

    protected Text getWeightText() {
        return weightText;
    }

    public Combo getPackageSizeCombo() {
        return packageSizeCombo;
    }

    protected Combo getShipTypeCombo() {
        return shipTypeCombo;
    }

    protected Combo getShipViaCombo() {
        return shipViaCombo;
    }

    protected SwtAddress getToAddress() {
        return toAddress;
    }

    protected Button getCloseButton() {
        return closeButton;
    }

    protected Button getAddressBookImportButton() {
        return addressBookImportButton;
    }

    protected Link getDescriptionLink() {
        return descriptionLink;
    }

    /**
     * The parent is laid out again because the new abbreviation can differ in width from "lbs".
     * Without this, a longer unit would be clipped or the weigh button would stay misplaced.
     */
    protected void updateWeightLabelText() {
        weightUnitLabel.setText(Preferences.getInstance().getWeightUnits().getAbbreviation());
        weightUnitLabel.getParent().layout();
    }

    /**
     * The combo is read-only, so its text can only come from one of its items. The result is false
     * until an origin has been selected.
     */
    protected boolean isSelectedShipFromAddress() {
        return StringUtils.isNotEmpty(shipFromCombo.getText());
    }

    /**
     * A null argument leaves the current selection untouched.
     */
    protected void selectShipFromAddress(String shipFromAddress) {
        if (shipFromAddress == null) {
            return;
        }

        // indexOf needs an exact match with an item's text, that is, an
        // OriginDefinition.toString() value loaded in createContents. It returns -1 when there is
        // no match.
        int position = shipFromCombo.indexOf(shipFromAddress);
        shipFromCombo.select(position);
    }

    protected Combo getPackageTypeCombo() {
        return packageTypeCombo;
    }

    protected Label getShipViaLabel() {
        return shipViaLabel;
    }

    protected Label getShipTypeLabel() {
        return shipTypeLabel;
    }

    protected Button getWeighButton() {
        return weighButton;
    }

    protected Combo getShipFromCombo() {
        return shipFromCombo;
    }
}
