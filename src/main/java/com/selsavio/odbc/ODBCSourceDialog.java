/*
 * Builds the widgets for the ODBC source form and lays them out in a three-column grid, with no
 * behaviour of its own. Each row is a right-aligned caption, a control that fills the middle
 * column, and a third cell holding a refresh toolbar or an empty filler label. The constructor's
 * call order fixes the row order: source, then login, password, Connect and table, then status.
 * The Connect button, the table combo and the table refresh item start disabled, and the
 * controller enables them once a DSN is chosen or tables are loaded.
 */
package com.selsavio.odbc;

import com.selsavio.ui.Images;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ODBCSourceDialog extends Composite {
    /**
     * Protected rather than private so the controller in the same package can attach listeners and
     * read and set values directly.
     */
    protected org.eclipse.swt.widgets.Text loginText;
    protected org.eclipse.swt.widgets.Text passwordText;
    protected org.eclipse.swt.widgets.ToolItem odbcTableRefreshButton;
    protected org.eclipse.swt.widgets.Combo odbcCombo;
    protected org.eclipse.swt.widgets.ToolItem odbcRefreshButton;
    protected org.eclipse.swt.widgets.Combo odbcTableCombo;
    protected Label odbcStatusMessageLabel;
    protected org.eclipse.swt.widgets.Button odbcConnectButton;


    public ODBCSourceDialog(Composite parent, int style) {
        super(parent, style);

        // Three columns, not of equal width. Every row must fill exactly three cells, or later
        // widgets shift into the wrong column.
        setLayout(new GridLayout(3, false));
        createOdbcSource(this);
        createConnectComposite(this);
        createStatusComposite(this);
    }

    private void createOdbcSource(Composite parent) {
        org.eclipse.swt.widgets.Label odbcSourceLabel = new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);
        odbcSourceLabel.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        odbcSourceLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        odbcSourceLabel.setText("ODBC source:");

        // READ_ONLY limits the source to entries the controller loads, so typed text cannot give a
        // DSN that is not in the list.
        odbcCombo = new org.eclipse.swt.widgets.Combo(parent, org.eclipse.swt.SWT.DROP_DOWN | org.eclipse.swt.SWT.READ_ONLY);
        odbcCombo.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.CENTER, true, false));

        // Created on this, which is the same composite as parent because the constructor passes
        // itself. The toolbar fills the third cell of the source row.
        org.eclipse.swt.widgets.ToolBar refreshBtnToolBar = new org.eclipse.swt.widgets.ToolBar(this, org.eclipse.swt.SWT.RIGHT);
        refreshBtnToolBar.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        odbcRefreshButton = new org.eclipse.swt.widgets.ToolItem(refreshBtnToolBar, org.eclipse.swt.SWT.PUSH);
        odbcRefreshButton.setToolTipText("Refresh the list of ODBC sources.");
        odbcRefreshButton.setImage(Images.imageWithName("/com/selsavio/images/icons/arrow-circle.png"));
    }

    private void createStatusComposite(Composite parent) {
        Label odbcStatusLabel = new Label(parent, org.eclipse.swt.SWT.NONE);
        odbcStatusLabel.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        odbcStatusLabel.setText("Status:");
        odbcStatusLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);

        // WRAP lets long status messages break over lines. The controller overwrites this initial
        // text once columns are looked up.
        odbcStatusMessageLabel = new Label(parent, org.eclipse.swt.SWT.WRAP);
        odbcStatusMessageLabel.setText("Not ready.");

        // Filler for the third column, so the status row takes three cells.
        new Label(parent, org.eclipse.swt.SWT.NONE);
    }

    private void createConnectComposite(Composite parent) {
        org.eclipse.swt.widgets.Label loginLabel = new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);
        loginLabel.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        loginLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        loginLabel.setText("Login:");

        loginText = new org.eclipse.swt.widgets.Text(parent, org.eclipse.swt.SWT.BORDER);
        loginText.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.CENTER, true, false));

        // Filler ending the login row.
        new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);

        org.eclipse.swt.widgets.Label passwordLabel = new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);
        passwordLabel.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        passwordLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        passwordLabel.setText("Password:");

        passwordText = new org.eclipse.swt.widgets.Text(parent, org.eclipse.swt.SWT.PASSWORD | org.eclipse.swt.SWT.BORDER);
        passwordText.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.CENTER, true, false));

        // This filler ends the password row, and the next one fills the first cell of the row
        // below, placing Connect under the text fields.
        new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);
        new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);

        odbcConnectButton = new org.eclipse.swt.widgets.Button(parent, org.eclipse.swt.SWT.NONE);
        odbcConnectButton.setText("Connect");
        // Stays disabled until a DSN is selected.
        odbcConnectButton.setEnabled(false);

        // Filler ending the Connect row.
        new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);

        org.eclipse.swt.widgets.Label tableLabel = new org.eclipse.swt.widgets.Label(parent, org.eclipse.swt.SWT.NONE);
        tableLabel.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        tableLabel.setAlignment(org.eclipse.swt.SWT.RIGHT);
        tableLabel.setText("Select table:");

        // READ_ONLY, like the source combo, so the chosen table is always one the source reported.
        odbcTableCombo = new org.eclipse.swt.widgets.Combo(parent, org.eclipse.swt.SWT.READ_ONLY);
        odbcTableCombo.setEnabled(false);
        odbcTableCombo.setLayoutData(new GridData(org.eclipse.swt.SWT.FILL, org.eclipse.swt.SWT.CENTER, true, false));

        org.eclipse.swt.widgets.ToolBar refreshBtnToolBar = new org.eclipse.swt.widgets.ToolBar(this, org.eclipse.swt.SWT.RIGHT);
        refreshBtnToolBar.setLayoutData(new GridData(org.eclipse.swt.SWT.RIGHT, org.eclipse.swt.SWT.CENTER, false, false));
        odbcTableRefreshButton = new org.eclipse.swt.widgets.ToolItem(refreshBtnToolBar, org.eclipse.swt.SWT.PUSH);
        odbcTableRefreshButton.setToolTipText("Refresh the list of ODBC tables.");
        odbcTableRefreshButton.setImage(Images.imageWithName("/com/selsavio/images/icons/arrow-circle.png"));
        // Disabled with the table combo until a DSN is chosen, because refreshing tables needs a
        // source.
        odbcTableRefreshButton.setEnabled(false);
    }
}
