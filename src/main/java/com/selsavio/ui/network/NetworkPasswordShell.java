/*
 * Builds the dialog that asks a client for the network password. A two-column grid holds a wrapped
 * explanation across both columns, then a "Password:" label beside a masked text field, then a
 * right-aligned Cancel/Connect row across both columns. The text field and both buttons are
 * exposed to subclasses and the package so a controller can attach listeners and read the entered
 * value.
 */
package com.selsavio.ui.network;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Window for requesting a network password when connecting as client
 */
public class NetworkPasswordShell extends Shell {

    /**
     * Created with SWT.PASSWORD so typed characters are masked on screen.
     */
    @NotNull protected final Text passwordText;
    protected final Button cancelButton, okButton;

    public NetworkPasswordShell(Shell parent, int style) {
        super(parent, style);

        setText("Network Password");
        setSize(330, 80);

        // Two unequal columns: the label sizes to its text and the field stretches; rows that need
        // the full width use a horizontal span of 2.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        setLayout(gridLayout);

        Label descriptionLabel = new Label(this, SWT.WRAP);
        descriptionLabel.setText("The Network Password is required. It is shown on the Networking screen of the server.");
        GridData descriptionData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        // A SWT.WRAP label has no width to wrap against without a hint, so 300 keeps the
        // description inside the 330-pixel shell.
        descriptionData.widthHint = 300;
        descriptionLabel.setLayoutData(descriptionData);

        Label passwordLabel = new Label(this, SWT.NONE);
        passwordLabel.setText("Password: ");
        passwordLabel.setAlignment(SWT.RIGHT);
        GridData passwordLabelData = new GridData();
        // The same 10-pixel indent is set on the field below, so the label and field stay aligned
        // with a gap under the description.
        passwordLabelData.verticalIndent = 10;
        passwordLabel.setLayoutData(passwordLabelData);

        passwordText = new Text(this, SWT.BORDER | SWT.PASSWORD);
        GridData passwordTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        passwordTextData.verticalIndent = 10;
        passwordText.setLayoutData(passwordTextData);

        Composite buttonsWrapper = new Composite(this, SWT.NONE);
        buttonsWrapper.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
        // Equal-width columns give both buttons the same cell, and zero margins keep the row flush
        // with the shell's own 15-pixel margin.
        GridLayout buttonsLayout = new GridLayout(2, true);
        buttonsLayout.marginWidth = 0;
        buttonsLayout.marginHeight = 0;
        buttonsWrapper.setLayout(buttonsLayout);

        cancelButton = new Button(buttonsWrapper, SWT.NONE);
        GridData cancelButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        cancelButtonData.widthHint = 80;
        cancelButton.setLayoutData(cancelButtonData);
        cancelButton.setText("Cancel");

        okButton = new Button(buttonsWrapper, SWT.NONE);
        GridData okButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        okButtonData.widthHint = 80;
        okButton.setLayoutData(okButtonData);
        okButton.setText("Connect");

        // Pressing Enter in the field selects Connect.
        this.setDefaultButton(okButton);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
