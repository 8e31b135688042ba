/*
 * Builds a form panel of order and box shipping options: a borderless one-column wrapper holds a
 * six-column grid, which is filled row by row with right-aligned labels next to combos, text
 * fields and checkboxes, under two titled separators. GridLayout places each new child in the next
 * free cell, so the order in which widgets are created sets the layout, and unnamed empty labels
 * fill cells that would otherwise shift later widgets. The widgets are kept in protected final
 * fields that subclasses and same-package code can read. Beyond layout, the class only mirrors the
 * two ship combos' text into their tooltips and fixes the tab order. Static platform checks make
 * combos a few pixels wider on Mac and Windows.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Fonts;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class OrderBoxOptionsComposite extends Composite {
    /**
     * Width hints in pixels: the label column, standard fields, and the two weight text fields.
     */
    private static final int LABEL_WIDTH = 110;
    private static final int FIELD_WIDTH = 130;
    private static final int SMALL_FIELD_WIDTH = 60;

    // extra width given to read only combos on Mac and Windows
    private static final int COMBO_ADJUSTMENT = CoreUtil.isMac() ? 3 : 1;
    /**
     * Works out to 133 on Mac and Windows and 130 elsewhere.
     */
    private static final int COMBO_WIDTH = (CoreUtil.isMac() || CoreUtil.isWindows()) ? FIELD_WIDTH + 3 : FIELD_WIDTH;

    // read only combos needs more width than editable ones
    private static final int READ_ONLY_COMBO_WIDTH = (CoreUtil.isMac() || CoreUtil.isWindows()) ? COMBO_WIDTH +
            COMBO_ADJUSTMENT : COMBO_WIDTH;

    /**
     * Values: 128 on Mac and Windows, 130 elsewhere. With the read-only rule above, read-only
     * combos get 136 on Mac (133 + 3), 134 on Windows (133 + 1) and 130 elsewhere.
     */
    public static final int ACCOUNT_TEXT_WIDTH = (CoreUtil.isMac() || CoreUtil.isWindows()) ? COMBO_WIDTH - 5 :
            COMBO_WIDTH;

    /**
     * Flat button labelled "W" that fills column 4 of the override weight row. No listener is
     * added in this class.
     */
    @NotNull protected final Button   weighButton;

    protected final Label             referenceLabel;

    /**
     * A check-style button whose own text serves as the row label, so it sits in the label column
     * instead of a separate Label.
     */
    protected final Button            codCheckbox;

    protected final SHintText         codValueText;

    protected final Combo             deliveryConfirmationCombo;

    protected final SHintText         descriptionText;

    protected final SHintText         declaredValueText;

    protected final Button            residentialAddressButton;

    protected final Combo             referenceCombo;

    @NotNull  protected final Combo   insuranceTypeCombo;

    protected final SHintText         insuranceValueText;

    protected final Combo             packageSizeCombo;

    protected final Combo             packageTypeCombo;

    protected final Combo             shipViaCombo;

    protected final Combo             shipTypeCombo;

    protected final Text              overrideWeightText;

    /**
     * Disabled at construction, so it only displays a value that other code sets.
     */
    protected final Text              calculatedWeightText;

    protected final Label             shipViaLabel;

    protected final Label             shipTypeLabel;

    protected final Label             insuranceValueLabel;

    protected final Label             insuranceTypeLabel;

    protected final Label             calculatedWeightUnitLabel;

    protected final Label             overrideWeightUnitLabel;

    /**
     * Shown in a smaller, dark gray font under the ship via combo. Its text is not set here.
     */
    protected final Link              currentAccountLink;

    /**
     * Every row of the inner grid must add up to six columns. For example, row 2 is shipViaLabel
     * (1) + shipViaCombo (span 3) + referenceLabel (1) + referenceCombo (1), and row 8 is label
     * (1) + insurance value (span 3) + label (1) + insurance type combo (1). Adding, removing or
     * reordering a widget shifts every later cell.
     */
    public OrderBoxOptionsComposite(Composite parent, int style) {
        super(parent, style);

        // Zero margins and spacing on the outer layout, so the inner grid sits flush with this
        // composite's edges.
        final GridLayout optionsWrapperLayout = new GridLayout(1, false);
        optionsWrapperLayout.marginWidth = 0;
        optionsWrapperLayout.marginHeight = 0;
        optionsWrapperLayout.horizontalSpacing = 0;
        setLayout(optionsWrapperLayout);

        final Composite orderOptionsComposite = new Composite(this, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.marginBottom = 2;
        // Columns 1 and 5 hold labels, columns 2 to 4 hold fields, units or spanned fields, and
        // column 6 holds the right-hand field.
        gridLayout.numColumns = 6;
        gridLayout.horizontalSpacing = 2;
        gridLayout.verticalSpacing = 3;
        orderOptionsComposite.setLayout(gridLayout);
        // Fills and grabs width but not height, so the options take only their preferred height.
        orderOptionsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        final Composite orderOptionsTitle = OrderOptionsRightComposite.createTitleWithSeparator(orderOptionsComposite,
                "Order Options");
        // Spans all six columns so the title takes a full row by itself.
        orderOptionsTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));

        shipViaLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        GridData gd_shipViaLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        // In a GridLayout the widest hint in a column sets that column's width, so this 110 hint
        // also sizes the later labels in column 1 that have no hint.
        gd_shipViaLabel.widthHint = LABEL_WIDTH;
        shipViaLabel.setLayoutData(gd_shipViaLabel);
        shipViaLabel.setText("Ship Via:");

        // Editable (not READ_ONLY) and spans columns 2 to 4, which on the box rows hold the weight
        // text, the unit label and the spacer or "W" button.
        shipViaCombo = new SwtCombo(orderOptionsComposite, SWT.H_SCROLL);
        shipViaCombo.setItems(new String[] { "Short" });
        shipViaCombo.setVisibleItemCount(20);
        GridData gd_shipViaCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_shipViaCombo.widthHint = COMBO_WIDTH;
        gd_shipViaCombo.horizontalSpan = 3;
        shipViaCombo.setLayoutData(gd_shipViaCombo);
        // Copies the current text into the tooltip on every change, so a value wider than the
        // fixed width hint can still be read on hover.
        shipViaCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                shipViaCombo.setToolTipText(shipViaCombo.getText());
            }
        });

        referenceLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        GridData gd_referenceLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_referenceLabel.widthHint = LABEL_WIDTH;
        referenceLabel.setLayoutData(gd_referenceLabel);
        referenceLabel.setText("Reference:");

        referenceCombo = new SwtCombo(orderOptionsComposite, SWT.NONE);
        referenceCombo.setVisibleItemCount(10);
        GridData gd_referenceText = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_referenceText.widthHint = COMBO_WIDTH;
        referenceCombo.setLayoutData(gd_referenceText);

        // Empty cell in column 1 so that the account link starts under the combo column.
        new Label(orderOptionsComposite, SWT.NONE);
        final Composite linkWrapper = new Composite(orderOptionsComposite, SWT.NONE);
        // FillLayout makes the link fill the three spanned cells of its wrapper.
        linkWrapper.setLayout(new FillLayout());
        GridData linkWrapperData = new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1);
        // A negative indent moves the link up one pixel toward the ship via combo.
        linkWrapperData.verticalIndent = -1;
        linkWrapper.setLayoutData(linkWrapperData);
        currentAccountLink = new Link(linkWrapper, SWT.NULL);
        final FontData fontData = currentAccountLink.getFont().getFontData()[0];
        // Uses the first FontData of the link's current font and asks for a height one point
        // smaller, keeping the same face, non-bold and non-italic.
        final Font smallerFont = Fonts.fontWithName(fontData.getName(), fontData.getHeight() - 1, false, false);
        currentAccountLink.setFont(smallerFont);
        // A system color belongs to the Display and is not disposed here.
        currentAccountLink.setForeground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));

        // added spacer label here
        final Label linkSpacerLabel = new Label(orderOptionsComposite, SWT.NONE);
        // Spans columns 5 and 6, so row 3 totals 1 + 3 + 2 = 6.
        linkSpacerLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        shipTypeLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        // No width hint is needed, because column 1 already takes 110 from the labels in earlier
        // rows.
        shipTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        shipTypeLabel.setText("Ship Type:");

        shipTypeCombo = new SwtCombo(orderOptionsComposite, SWT.H_SCROLL);
        shipTypeCombo.setItems(new String[] { "Short" });
        shipTypeCombo.setVisibleItemCount(20);
        // This constructor sets the width hint to COMBO_WIDTH and leaves the height at its
        // default.
        GridData gd_shipTypeCombo = new GridData(COMBO_WIDTH, SWT.DEFAULT);
        gd_shipTypeCombo.horizontalSpan = 3;
        shipTypeCombo.setLayoutData(gd_shipTypeCombo);
        shipTypeCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                shipTypeCombo.setToolTipText(shipTypeCombo.getText());
            }
        });

        // make it occupy label space, instead of just resident checkbox space
        new Label(orderOptionsComposite, SWT.NONE);
        // Goes in column 6. The empty label before it fills column 5.
        residentialAddressButton = new Button(orderOptionsComposite, SWT.CHECK);
        residentialAddressButton.setText("Residential Address");

        final Composite boxOptionsTitle = OrderOptionsRightComposite.createTitleWithSeparator(orderOptionsComposite,
                "Box Options");
        boxOptionsTitle.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));

        // Row 6 is label, text, unit, spacer, package type label and package type combo: six
        // single cells.
        final Label calculatedWeightlbsLabel = new Label(orderOptionsComposite, SWT.NONE);
        calculatedWeightlbsLabel.setAlignment(SWT.RIGHT);
        GridData gd_calculatedWeightlbsLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_calculatedWeightlbsLabel.widthHint = LABEL_WIDTH;
        calculatedWeightlbsLabel.setLayoutData(gd_calculatedWeightlbsLabel);
        calculatedWeightlbsLabel.setText("Calculated Weight:");

        calculatedWeightText = new SwtText(orderOptionsComposite, SWT.BORDER);
        calculatedWeightText.setEnabled(false);
        // Width 60, shared with the override weight text below so the two weight rows line up.
        calculatedWeightText.setLayoutData(new GridData(SMALL_FIELD_WIDTH, SWT.DEFAULT));

        calculatedWeightUnitLabel = new Label(orderOptionsComposite, SWT.NONE);
        calculatedWeightUnitLabel.setText("LBS");

        // added spacer label here
        new Label(orderOptionsComposite, SWT.NONE);

        final Label packageTypeLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        GridData gd_packageTypeLabel = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd_packageTypeLabel.widthHint = LABEL_WIDTH;
        packageTypeLabel.setLayoutData(gd_packageTypeLabel);
        packageTypeLabel.setText("Package Type:");

        // Read-only combos take READ_ONLY_COMBO_WIDTH. Their items are not set in this class.
        packageTypeCombo = new SwtCombo(orderOptionsComposite, SWT.READ_ONLY);
        packageTypeCombo.setVisibleItemCount(10);
        GridData gd_packageTypeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_packageTypeCombo.widthHint = READ_ONLY_COMBO_WIDTH;
        packageTypeCombo.setLayoutData(gd_packageTypeCombo);
        packageTypeCombo.select(0);

        final Label overrideWeightLbsLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        overrideWeightLbsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        overrideWeightLbsLabel.setText("Override Weight:");

        overrideWeightText = new SwtText(orderOptionsComposite, SWT.BORDER);
        overrideWeightText.setLayoutData(new GridData(SMALL_FIELD_WIDTH, SWT.DEFAULT));

        overrideWeightUnitLabel = new Label(orderOptionsComposite, SWT.NONE);
        overrideWeightUnitLabel.setText("LBS");

        // Takes the column 4 cell that the spacer label fills in the row above, completing row 7
        // with six single cells.
        weighButton = new Button(orderOptionsComposite, SWT.FLAT);
        weighButton.setText("W");

        final Label packageSizeLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        packageSizeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        packageSizeLabel.setText("Packaging:");

        packageSizeCombo = new SwtCombo(orderOptionsComposite, SWT.READ_ONLY);
        GridData gd_packageSizeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_packageSizeCombo.widthHint = COMBO_WIDTH;
        packageSizeCombo.setLayoutData(gd_packageSizeCombo);

        insuranceValueLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        insuranceValueLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        insuranceValueLabel.setText("Insurance Value:");

        insuranceValueText = new SHintText(orderOptionsComposite, SWT.BORDER);
        // Spans columns 2 to 4, matching the span of the ship combos above.
        GridData gd_insuranceValueText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
        gd_insuranceValueText.widthHint = FIELD_WIDTH;
        insuranceValueText.setLayoutData(gd_insuranceValueText);

        insuranceTypeLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        insuranceTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        insuranceTypeLabel.setText("Insurance Type:");

        insuranceTypeCombo = new SwtCombo(orderOptionsComposite, SWT.READ_ONLY);
        insuranceTypeCombo.setVisibleItemCount(10);
        GridData gd_insuranceTypeCombo = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_insuranceTypeCombo.widthHint = READ_ONLY_COMBO_WIDTH;
        insuranceTypeCombo.setLayoutData(gd_insuranceTypeCombo);

        codCheckbox = new Button(orderOptionsComposite, SWT.CHECK);
        // Aligned right so the check box and its text line up with the labels in column 1.
        codCheckbox.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        codCheckbox.setText("COD:");

        codValueText = new SHintText(orderOptionsComposite, SWT.BORDER);
        GridData gd_codValueText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
        gd_codValueText.widthHint = FIELD_WIDTH;
        codValueText.setLayoutData(gd_codValueText);

        final Label deliveryConfirmationLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        deliveryConfirmationLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        deliveryConfirmationLabel.setText("Delivery Conf.:");

        deliveryConfirmationCombo = new SwtCombo(orderOptionsComposite, SWT.READ_ONLY);
        deliveryConfirmationCombo.setVisibleItemCount(10);
        // Grabs extra horizontal space, so column 6 absorbs any extra width. Because it is aligned
        // LEFT, the combo itself keeps its hint width.
        GridData gd_deliveryConfCombo = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd_deliveryConfCombo.widthHint = READ_ONLY_COMBO_WIDTH;
        deliveryConfirmationCombo.setLayoutData(gd_deliveryConfCombo);

        final Label declaredValueLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        declaredValueLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        declaredValueLabel.setText("Declared Value:");

        declaredValueText = new SHintText(orderOptionsComposite, SWT.BORDER);
        GridData gd_declaredValueText = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
        gd_declaredValueText.widthHint = FIELD_WIDTH;
        declaredValueText.setLayoutData(gd_declaredValueText);

        final Label descriptionLabel = new Label(orderOptionsComposite, SWT.RIGHT);
        descriptionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        descriptionLabel.setText("Description:");

        descriptionText = new SHintText(orderOptionsComposite, SWT.BORDER);
        // Also grabs horizontally in column 6, like the delivery confirmation combo above it.
        GridData gd_descriptionText = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        gd_descriptionText.widthHint = FIELD_WIDTH;
        descriptionText.setLayoutData(gd_descriptionText);

        // Sets the Tab order: ship via, ship type, reference and residential first, then the box
        // fields in row order. Labels cannot take focus. Children not in this list, such as the
        // link wrapper, are not reached by Tab within this grid.
        orderOptionsComposite.setTabList(
                new Control[] { shipViaCombo, shipTypeCombo, referenceCombo, residentialAddressButton, shipViaLabel,
                        referenceLabel, shipTypeLabel, calculatedWeightText, packageTypeCombo, overrideWeightText,
                        weighButton, packageSizeCombo, insuranceValueText, insuranceTypeCombo, codCheckbox, codValueText,
                        deliveryConfirmationCombo, declaredValueText, descriptionText });
    }

    @NotNull
    public Combo getPackageSizeCombo() {
        return packageSizeCombo;
    }
}
