/*
 * Lays out the map options page as a two-column grid. It holds a right-aligned "Map Name:" label
 * and a bordered text field that takes the rest of the width.
 */
package com.selsavio.ui.addressbook;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class OptionsComposite extends Composite {
    @Nullable
    private Label nameLabel = null;
    /**
     * Not private, so the page controller in this package can read and set the map name.
     */
    protected Text mapNameText = null;

    public OptionsComposite(Composite parent, int style) {
        super(parent, style);
        initialize();
    }

    private void initialize() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 20;
        gridLayout.marginHeight = 30;
        gridLayout.numColumns = 2;
        this.setLayout(gridLayout);

        nameLabel = new Label(this, SWT.NONE);
        nameLabel.setText("Map Name:");
        GridData gridData1 = new GridData();
        gridData1.horizontalAlignment = GridData.END;
        gridData1.verticalAlignment = GridData.CENTER;

        nameLabel.setLayoutData(gridData1);

        mapNameText = new Text(this, SWT.BORDER);
        GridData gridData2 = new GridData();
        // Grabbing excess space together with FILL lets the field widen with the dialog while the
        // label keeps its natural size.
        gridData2.grabExcessHorizontalSpace = true;
        gridData2.verticalAlignment = GridData.CENTER;
        gridData2.horizontalAlignment = GridData.FILL;

        mapNameText.setLayoutData(gridData2);
    }

}
