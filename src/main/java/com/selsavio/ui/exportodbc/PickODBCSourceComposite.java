/*
 * Builds the shell used to pick an ODBC source. A header row holds an icon and a wrapped
 * description, followed by the ODBC source dialog and a Cancel/Next button row. Next starts
 * disabled. The buttons and dialog are protected so that PickODBCController in the same package
 * can attach listeners and read the selected source.
 */
package com.selsavio.ui.exportodbc;

import com.selsavio.odbc.ODBCSourceDialog;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PickODBCSourceComposite extends Shell {
    protected Button nextButton;
    protected Button cancelButton;
    protected ODBCSourceDialog odbcDialog;

    public PickODBCSourceComposite(Shell parent, int style) {
        super(parent, style);
        initialize();
    }

    private void initialize() {
        setImage(SGuiUtil.getIconForShell());
        setText("Export orders as ODBC");

        // The shell uses a single-column grid, so the header, dialog and buttons composites stack
        // as rows in creation order; the layout is applied further down.
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 15;
        gridLayout.horizontalSpacing = 10;
        gridLayout.makeColumnsEqualWidth = false;
        gridLayout.marginHeight = 15;

        Composite top = new Composite(this, SWT.NONE);
        GridLayout topLayout = new GridLayout();
        topLayout.numColumns = 2;
        top.setLayout(topLayout);
        top.setLayoutData(new GridData());

        Label labelIcon = new Label(top, SWT.NONE);
        labelIcon.setImage(Images.imageWithName("/com/selsavio/images/icons/fields_48.png"));
        Label descriptionLabel = new Label(top, SWT.WRAP);
        descriptionLabel.setText("Export shipping and tracking information back to your database by ODBC. Start by selecting the appropriate database table below.");
        GridData gd_label = new GridData(SWT.LEFT, SWT.TOP, false, false);
        // Wrapping the description at 275 pixels keeps the header narrow.
        gd_label.widthHint = 275;
        descriptionLabel.setLayoutData(gd_label);

        setLayout(gridLayout);

        // Add the view.
        odbcDialog = new ODBCSourceDialog(this, SWT.NONE);
        createButtons();
        // Sizes the shell to the preferred size of its contents once every child exists.
        pack(true);
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    protected void createButtons() {
        Composite buttons = new Composite(this, SWT.NONE);

        // The button row fills the shell's width and sits vertically centered in its cell.
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        GridLayout buttonsLayout = new GridLayout();
        buttonsLayout.marginWidth = 5;
        buttonsLayout.numColumns = 2;

        buttons.setLayout(buttonsLayout);

        cancelButton = new Button(buttons, SWT.NONE);
        // Cancel grabs the spare width and aligns to its end, which pushes both buttons to the
        // right.
        GridData cancelGridData = new GridData(SWT.END, SWT.CENTER, true, false);
        cancelGridData.widthHint = 80;
        cancelButton.setLayoutData(cancelGridData);
        cancelButton.setText("Cancel");

        nextButton = new Button(buttons, SWT.NONE);
        GridData nextGridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        nextGridData.widthHint = 80;
        nextButton.setLayoutData(nextGridData);
        // Next stays disabled until the controller sees a table name selected.
        nextButton.setEnabled(false);
        nextButton.setText("Next");
    }
}
