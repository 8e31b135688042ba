/*
 * Builds the widget tree for the labels-and-forms settings page and exposes its interactive
 * widgets as protected fields. It holds no logic and no handlers, and it sets no values beyond
 * fixed texts. Same-package code such as SettingsLabelsAndFormsTabController fills the combos,
 * reads and writes them, and attaches the listeners. The constructor sets a three-column grid on
 * the page and then calls createContents. That method lays out a header row, a preview column on
 * the right and, under the header, a two-column grid of label and control pairs.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

public class SettingsLabelsAndFormsTab extends Composite {

    protected Button chargesButton;

    /**
     * Created with no text or image; the controller passes it to FormPreviewManager together with
     * the selected form's main preview whenever the form style changes.
     */
    protected Label formLabel;
    protected Combo formStyleCombo;
    protected Combo formNameCombo;
    protected Combo sortItemsCombo;
    protected Combo barcodeCombo;
    protected Button pricePrintCheck;
    /**
     * The controller replaces this text, blanking it when the selected form has no purchase URL,
     * and stores that URL as the widget data it reads on click.
     */
    protected Link formLink;
    protected Combo orderNumberCombo;

    public SettingsLabelsAndFormsTab(Composite parent) {
        super(parent, SWT.NONE);
        final GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 7;
        gridLayout.verticalSpacing = 10;
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;

        gridLayout.numColumns = 3;
        this.setLayout(gridLayout);

        createContents();
    }

    /**
     * Held as a field rather than a local because createPackingSlipOrderNumberLine adds its row to
     * this composite. It is assigned in createContents before that helper runs, otherwise the
     * helper would pass null as the parent.
     */
    private Composite comboComposite;

    private void createContents() {

        // First grid row of the page: the icon goes in column one, the description in column two
        // and the preview composite in column three.
        Label icon = new Label(this, SWT.NONE);
        icon.setImage(Images.imageWithName("/com/selsavio/images/icons/create-label-icon-24.png"));

        Label description = new Label(this, SWT.WRAP);
        description.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
        description.setText("These settings control the look and layout of your printed forms.");

        Composite composite = new Composite(this, SWT.NONE);
        // Spans two rows in column three, so the next child, gridComp, cannot use that column and
        // wraps to row two under the icon and description, where its horizontal span of 2 fills
        // exactly the remaining columns.
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 2));
        composite.setLayout(new GridLayout(1, false));

        formLabel = new Label(composite, SWT.NONE);
        // A vertical span of 2 in the one-column composite puts formLink in the third row of that
        // column, below the label.
        formLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 2));

        formLink = new Link(composite, SWT.NONE);
        formLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1));
        formLink.setText("<a>Buy ReadyLabels</a>");

        Composite gridComp = new Composite(this, SWT.NONE);
        gridComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        GridLayout gLayout = new GridLayout(1, false);
        gLayout.marginWidth = 0;
        gLayout.marginHeight = 0;
        gLayout.marginLeft = 0;
        gLayout.horizontalSpacing = Native.H_MARGIN;
        gLayout.verticalSpacing = Native.V_FRIEND_SPACING;
        gridComp.setLayout(gLayout);

        Composite dropDownComposites = new Composite(gridComp, SWT.NONE);
        dropDownComposites.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A default GridLayout has one column, so comboComposite is its only cell; zero margins
        // keep the combos flush with gridComp.
        GridLayout gridLayout = new GridLayout();
        gridLayout.makeColumnsEqualWidth = true;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        dropDownComposites.setLayout(gridLayout);

        comboComposite = new Composite(dropDownComposites, SWT.NONE);
        comboComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout comboLayout = new GridLayout();
        comboLayout.horizontalSpacing = 7;
        comboLayout.marginWidth = 0;

        // Two columns: each label sits trailing-aligned in the left cell and its control in the
        // right cell. Every widget added to comboComposite advances one cell, so widgets must be
        // added in pairs.
        comboLayout.numColumns = 2;
        comboComposite.setLayout(comboLayout);

        Label formStyleLabel = new Label(comboComposite, SWT.NONE);
        formStyleLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        formStyleLabel.setText("Form Style:");

        formStyleCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        formStyleCombo.setToolTipText("Select a plain paper of thermal label output design.");
        GridData gd_formStyleCombo = new GridData(SWT.LEAD, SWT.CENTER, false, false);
        // The form style and file name combos get a 200-pixel width hint; the sort, barcode and
        // order number combos get 130.
        gd_formStyleCombo.widthHint = 200;
        formStyleCombo.setLayoutData(gd_formStyleCombo);

        Label formNameLabel = new Label(comboComposite, SWT.NONE);
        formNameLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        formNameLabel.setText("File Names:");

        formNameCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        formNameCombo.setToolTipText("Names your shipments when saved as PDF.");
        GridData gd_formNameCombo = new GridData(SWT.LEAD, SWT.CENTER, true, false);
        gd_formNameCombo.widthHint = 200;
        formNameCombo.setLayoutData(gd_formNameCombo);

        Label sortItemsLabel = new Label(comboComposite, SWT.NONE);
        sortItemsLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        sortItemsLabel.setText("Items Sort Order:");

        sortItemsCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        sortItemsCombo.setToolTipText("Sorts the items shown on your packing list.");
        GridData gd_sortItemsCombo = new GridData(SWT.LEAD, SWT.CENTER, true, false);
        gd_sortItemsCombo.widthHint = 130;
        sortItemsCombo.setLayoutData(gd_sortItemsCombo);

        Label refBarcodeLabel = new Label(comboComposite, SWT.NONE);
        refBarcodeLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        refBarcodeLabel.setText("Barcode:");

        barcodeCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        barcodeCombo.setToolTipText("Defines the number used as your packing slip barcode.");
        GridData gd_barcodeCombo = new GridData(SWT.LEAD, SWT.CENTER, true, false);
        gd_barcodeCombo.widthHint = 130;
        barcodeCombo.setLayoutData(gd_barcodeCombo);

        // Adds the Order Number pair as the fifth row; it must run here to keep that row between
        // Barcode and the charges button.
        createPackingSlipOrderNumberLine();
        // This empty placeholder fills the left cell so the charges button lands in the right
        // column under the combos; the same is done for the price checkbox below.
        new Label(comboComposite, SWT.NONE);

        chargesButton = new Button(comboComposite, SWT.PUSH);
        chargesButton.setText("Charges Options");
        new Label(comboComposite, SWT.NONE);

        pricePrintCheck = new Button(comboComposite, SWT.CHECK);
        pricePrintCheck.setText("Remove pricing from packing list");
    }

    /**
     * Appends a label and a read-only combo to comboComposite and assigns orderNumberCombo, so it
     * depends on comboComposite already existing.
     */
    private void createPackingSlipOrderNumberLine() {
        Label orderNumberLabel = new Label(comboComposite, SWT.NONE);
        orderNumberLabel.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false));
        orderNumberLabel.setText("Order Number:");

        orderNumberCombo = new Combo(comboComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
        orderNumberCombo.setToolTipText("Defines the number used as your packing slip Order Number.");
        GridData gd_orderNumberCombo = new GridData(SWT.LEAD, SWT.CENTER, true, false);
        gd_orderNumberCombo.widthHint = 130;
        orderNumberCombo.setLayoutData(gd_orderNumberCombo);
    }
}
