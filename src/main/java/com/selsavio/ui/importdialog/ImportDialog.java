/*
 * Lays out an order-import shell in a two-column grid. The first row puts an icon beside wrapped
 * instructions; the second holds the import-type combo with New Map, an overwrite check box and
 * Edit Maps; the third is a right-aligned row of Auto Import, Keyed Import and Import. No
 * listeners are attached here; each widget is exposed through a protected getter so callers can
 * fill the combo and handle clicks.
 */
package com.selsavio.ui.importdialog;

import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class ImportDialog extends Shell {

    @NotNull
	private Button keyedImportButton;
    @NotNull
	private Button newMapButton;
    @NotNull
	private Button overwriteExistingButton;
    @NotNull
	private Button importButton;
    @NotNull
	private Button editMapsButton;
    @NotNull
	private Combo importTypeCombo;
    @NotNull
	private Button autoImportButton;

    public ImportDialog(Shell parent, int style) {
        super(parent, style);
        createContents();
    }

    protected void createContents() {
        setText("Order Import");
        // Fixed starting size of 501 by 234 with 15-pixel margins on every side.
        setSize(501, 234);
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 15;
        gridLayout.marginHeight = 15;
        setLayout(gridLayout);

        // Left cell of the first row holds only the icon; the instruction text sits in the
        // composite in the right column.
        Label lblNewLabel = new Label(this, SWT.WRAP);
        lblNewLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/inbox-download-24.png"));
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout gridLayout_1 = new GridLayout();
        gridLayout_1.marginHeight = 0;
        gridLayout_1.marginWidth = 0;
        composite.setLayout(gridLayout_1);
        Label lblSelectATe = new Label(composite, SWT.WRAP);
        GridData gd_lblSelectATe = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Gives the wrapping label a 300-pixel preferred width, so its text breaks into lines
        // instead of stretching the dialog to one long line.
        gd_lblSelectATe.widthHint = 300;
        lblSelectATe.setLayoutData(gd_lblSelectATe);
        lblSelectATe.setText("Select a type of import and then click \"Import\" to import orders into ReadyShipper. \"Keyed Import\" allows you to import orders one by one.");

        // Empty filler takes the left column, so the controls composite lands under the
        // instructions rather than under the icon.
        new Label(this, SWT.NONE);

        Composite composite_1 = new Composite(this, SWT.NONE);
        composite_1.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        GridLayout gridLayout_2 = new GridLayout();
        gridLayout_2.marginWidth = 0;
        gridLayout_2.marginHeight = 0;
        // Three columns give two rows: "Import Type:", the combo and New Map, then a filler, the
        // overwrite check box and Edit Maps, so the check box lines up under the combo.
        gridLayout_2.numColumns = 3;
        composite_1.setLayout(gridLayout_2);

        Label lblNewLabel_2 = new Label(composite_1, SWT.NONE);
        lblNewLabel_2.setLayoutData(new GridData());
        lblNewLabel_2.setText("Import Type:");

        importTypeCombo = new Combo(composite_1, SWT.READ_ONLY);
        importTypeCombo.setItems(new String[]{"Import A", "Import B", "Type C"});
        GridData gd_importTypeCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
        importTypeCombo.setLayoutData(gd_importTypeCombo);
        // Lets the drop-down list show up to 20 entries before it scrolls.
        importTypeCombo.setVisibleItemCount(20);
        newMapButton = new Button(composite_1, SWT.NONE);
        GridData gd_newMapButton = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        gd_newMapButton.widthHint = 100;
        newMapButton.setLayoutData(gd_newMapButton);
        newMapButton.setText("New Map");
        // Filler under "Import Type:" that pushes the check box into the combo's column.
        new Label(composite_1, SWT.NONE);
        Native.setSizeButton(newMapButton, Native.BUTTON_SML);

        overwriteExistingButton = new Button(composite_1, SWT.CHECK);
        overwriteExistingButton.setLayoutData(new GridData());
        overwriteExistingButton.setText("Overwrite Existing Orders");

        editMapsButton = new Button(composite_1, SWT.NONE);
        GridData gd_editMapsButton = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        gd_editMapsButton.widthHint = 100;
        editMapsButton.setLayoutData(gd_editMapsButton);
        editMapsButton.setText("Edit Maps");
        Native.setSizeButton(editMapsButton, Native.BUTTON_SML);

        // Another left-column filler, so the button row starts in the right column.
        new Label(this, SWT.NONE);

        Composite composite_2 = new Composite(this, SWT.NONE);
        // TRAIL pins the button row to the right edge, and the 10-pixel indent separates it from
        // the controls above.
        GridData gd_composite_2 = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
        gd_composite_2.verticalIndent = 10;
        composite_2.setLayoutData(gd_composite_2);
        GridLayout gridLayout_3 = new GridLayout();
        gridLayout_3.marginWidth = 0;
        gridLayout_3.marginHeight = 0;
        gridLayout_3.numColumns = 3;
        composite_2.setLayout(gridLayout_3);

        autoImportButton = new Button(composite_2, SWT.NONE);
        autoImportButton.setEnabled(true);
        autoImportButton.setText("Auto Import...");
        Native.setSizeButton(autoImportButton, Native.BUTTON_MED);

        keyedImportButton = new Button(composite_2, SWT.NONE);
        keyedImportButton.setEnabled(true);
        keyedImportButton.setText("Keyed Import");
        Native.setSizeButton(keyedImportButton, Native.BUTTON_MED);

        importButton = new Button(composite_2, SWT.NONE);
        // Import is the default button, so Enter triggers it.
        setDefaultButton(importButton);
        // Width hint of 100 pixels with the default height.
        importButton.setLayoutData(new GridData(100, SWT.DEFAULT));
        importButton.setText("Import");
        Native.setSizeButton(importButton, Native.BUTTON_SML);
    }

    /**
     * Empty override lets this class extend Shell, which SWT otherwise refuses at construction.
     */
    @Override
    protected void checkSubclass() {
    }

    // ---------------------------------------------------------------
    // Getters
    // ---------------------------------------------------------------
    @NotNull
    protected Button getEditMapsButton() {
        return editMapsButton;
    }

    @NotNull
    protected Button getImportButton() {
        return importButton;
    }

    @NotNull
    protected Button getOverwriteExistingButton() {
        return overwriteExistingButton;
    }

    @NotNull
    protected Combo getImportTypeCombo() {
        return importTypeCombo;
    }

    @NotNull
    protected Button getNewMapButton() {
        return newMapButton;
    }

    @NotNull
    protected Button getKeyedImportButton() {
        return keyedImportButton;
    }

    @NotNull
    protected Button getAutoImportButton() {
        return autoImportButton;
    }

}
