/*
 * Builds a dialog window with a wrapping description, an editable server combo, an image-only
 * refresh tool item and a Connect button, laid out on a three-column grid. The three interactive
 * widgets are protected final fields so that a controller in the same package can attach listeners
 * and fill the combo. The class itself holds layout only, with no behavior.
 */
package com.selsavio.ui.network;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jetbrains.annotations.NotNull;

public class ServerSelectionShell extends Shell {

    @NotNull
    protected final Combo serversCombo;
    protected final Button connectButton;
    protected final ToolItem refreshButton;

    public ServerSelectionShell(Shell parent, int style) {
        super(parent, style);

        setText("Select ReadyShipper server");
        setSize(330, 80);

        // Three columns hold the combo, the refresh toolbar and the Connect button on one row; the
        // description label spans all three.
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        gridLayout.horizontalSpacing = 2;
        setLayout(gridLayout);

        Label descriptionLabel = new Label(this, SWT.WRAP);
        descriptionLabel.setText("Select one of the available ReadyShipper servers or enter your own server address.");
        GridData descriptionData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
        // The width hint sets the label's preferred width, so the long text wraps onto several
        // lines instead of widening the dialog.
        descriptionData.widthHint = 300;
        descriptionLabel.setLayoutData(descriptionData);

        serversCombo = new Combo(this, SWT.BORDER);
        // Only the combo grabs extra horizontal space, so the toolbar and the button keep their
        // preferred sizes at the right.
        GridData passwordTextData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        passwordTextData.verticalIndent = 10;
        serversCombo.setLayoutData(passwordTextData);

        // A ToolBar hosts the refresh control so it can be a ToolItem that shows only an icon with
        // a tooltip.
        ToolBar refreshBtnToolBar = new ToolBar(this, SWT.RIGHT);
        GridData refreshButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        refreshButtonData.verticalIndent = 10;
        refreshBtnToolBar.setLayoutData(refreshButtonData);

        refreshButton = new ToolItem(refreshBtnToolBar, SWT.PUSH);
        refreshButton.setToolTipText("Refresh the list of available ReadyShipper servers.");
        refreshButton.setImage(Images.imageWithName("/com/selsavio/images/icons/arrow-circle.png"));

        connectButton = new Button(this, SWT.PUSH);
        GridData connectButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        connectButtonData.verticalIndent = 10;
        connectButtonData.horizontalIndent = 5;
        connectButtonData.widthHint = 100;
        connectButton.setLayoutData(connectButtonData);
        connectButton.setText("Connect");
        // Pressing Enter in the dialog activates Connect as if it had been clicked.
        setDefaultButton(connectButton);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
}
