/*
 * Lays out the ReadyCloud company selection view. It uses a one-column grid holding a wrapped,
 * centred message and a nested two-column row with a "Company:" label and a read-only combo. The
 * view sets its enclosing shell's title but does not fill the combo. The controller in the same
 * package fills it and reads the selection through the protected combo field.
 */
package com.selsavio.readycloud;

import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ReadyCloudCompanySelectDialog extends Composite{
    /**
     * Protected so the company select controller in this package can fill the items and read the
     * selection index.
     */
    protected Combo companyCombo;

    public ReadyCloudCompanySelectDialog(Composite parent, int style) {
        super(parent, style);
        // The contents are built in the constructor, so the combo exists as soon as the view is
        // constructed.
        createContents();
    }

    public void createContents() {
        // Sets the title of the window this view sits in, not of the composite itself.
        this.getShell().setText("ReadyCloud Company Selection");
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 10;
        layout.marginHeight = Native.V_MARGIN;
        // Horizontal margin is the platform margin plus 10 extra pixels.
        layout.marginWidth = Native.H_MARGIN + 10;

        this.setLayout(layout);
        Label messageLabel = new Label(this, SWT.WRAP);
        messageLabel.setAlignment(SWT.CENTER);
        GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        // A 430-pixel width hint makes the wrapped label break its text at about that width
        // instead of growing to fit it.
        messageData.widthHint = 430;
        messageLabel.setLayoutData(messageData);
        messageLabel.setText("Choose ReadyCloud company to connect with this ReadyShipper installation:");

        Composite companyComboWrapper = new Composite(this, SWT.NONE);
        companyComboWrapper.setLayout(new GridLayout(2, false));
        // Centred horizontally and not grabbing space, so the label and combo row stays at its
        // natural width in the middle.
        GridData companyComboWrapperData = new GridData(SWT.CENTER, SWT.FILL, false, false);
        companyComboWrapperData.verticalIndent = 10;
        companyComboWrapper.setLayoutData(companyComboWrapperData);

        Label companyLbl = new Label(companyComboWrapper, SWT.NONE);
        companyLbl.setAlignment(SWT.RIGHT);
        companyLbl.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        companyLbl.setText("Company:");
        // READ_ONLY limits the user to the listed names, so the selection index always points at a
        // fetched company or is -1.
        companyCombo = new Combo(companyComboWrapper, SWT.READ_ONLY);
        companyCombo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }
}
