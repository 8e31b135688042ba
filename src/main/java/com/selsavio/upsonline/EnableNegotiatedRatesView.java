/*
 * Lays out the invoice form on a four-column grid. A bold header and the account number label each
 * span the full width, followed by a blank spacer row. A row of four captions comes next, with the
 * four text fields in the row directly beneath, so each caption sits above its field by column
 * position. A nested full-width row holds the status label and three buttons. All widgets are
 * public fields for a controller to fill and wire; the view itself adds no listeners.
 */
package com.selsavio.upsonline;

import com.selsavio.ui.Fonts;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class EnableNegotiatedRatesView extends Composite {
    /**
     * Preferred width in pixels of each of the four text fields.
     */
    private static final int FIELD_WIDTH = 125;

    public SwtText invoiceNumberField;
    public SwtText dateField;
    public SwtText amountField;
    public SwtText controlID;
    public Button submitButton;
    public Button cancelButton;
    public FeedbackLabel status;
    public Label accountNumberLabel;
    public Button markEnabledButton;

    public EnableNegotiatedRatesView(Composite parent, int style) {
        super(parent, style);
        createComponents();
    }

    private void createComponents() {
        // Cells fill left to right, then top to bottom, in creation order. Adding, removing or
        // reordering any widget below shifts every later one into a different cell.
        GridLayout layout = new GridLayout(4, false);
        layout.marginWidth = Native.H_MARGIN;
        layout.marginHeight = Native.V_MARGIN;
        setLayout(layout);

        Label header = new Label(this, SWT.NONE);
        header.setText("Please provide invoice data for your account to enable negotiated rates.");
        header.setFont(Fonts.boldSystemFont());
        header.setLayoutData(new GridData(SWT.LEFT,
                SWT.FILL, true, false, 4, 1));

        accountNumberLabel = new Label(this, SWT.NONE);
        // Placeholder text; a controller can overwrite it with the actual number.
        accountNumberLabel.setText("Account No.");

        GridData accNumberGridData = new GridData(SWT.LEFT,
                SWT.FILL, false, false, 4, 1);
        // Adds 10 pixels of space below the header.
        accNumberGridData.verticalIndent = 10;
        accountNumberLabel.setLayoutData(accNumberGridData);

        GridData separatorGridData = new GridData(SWT.LEFT,
                SWT.FILL, true, false, 4, 1);
        // This nameless label shows nothing and serves as a 5-pixel vertical gap spanning all four
        // columns.
        separatorGridData.heightHint = 5;
        new Label(this, SWT.NONE).setLayoutData(separatorGridData);

        // The four captions fill the row, and their order must match the four fields created
        // below, or captions will sit over the wrong inputs.
        Label invoiceNumberLabel = new Label(this, SWT.NONE);
        invoiceNumberLabel.setText("Invoice No.");
        invoiceNumberLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.FILL, true, false));

        Label dateLabel = new Label(this, SWT.NONE);
        // The caption states the expected date format, but this view does not enforce it.
        dateLabel.setText("Date (yyyyMMdd)");
        dateLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.FILL, true, false));

        Label amountLabel = new Label(this, SWT.NONE);
        amountLabel.setText("Amount");
        amountLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.FILL, true, false));

        Label controlIDLabel = new Label(this, SWT.NONE);
        controlIDLabel.setText("Control ID");
        controlIDLabel.setLayoutData(new GridData(SWT.LEFT,
                SWT.FILL, true, false));

        // Each field has the same width hint, and each lands in the column under its caption.
        invoiceNumberField = new SwtText(this, SWT.BORDER);
        GridData invoiceNumberFieldLayout = new GridData(SWT.LEFT,
                SWT.FILL, true, false);
        invoiceNumberFieldLayout.widthHint = FIELD_WIDTH;
        invoiceNumberField.setLayoutData(invoiceNumberFieldLayout);

        dateField = new SwtText(this, SWT.BORDER);
        GridData dateFieldLayout = new GridData(SWT.LEFT,
                SWT.FILL, true, false);
        dateFieldLayout.widthHint = FIELD_WIDTH;
        dateField.setLayoutData(dateFieldLayout);

        amountField = new SwtText(this, SWT.BORDER);
        GridData amountFieldLayout = new GridData(SWT.LEFT,
                SWT.FILL, true, false);
        amountFieldLayout.widthHint = FIELD_WIDTH;
        amountField.setLayoutData(amountFieldLayout);

        controlID = new SwtText(this, SWT.BORDER);
        GridData controlIDLayout = new GridData(SWT.LEFT,
                SWT.FILL, true, false);
        controlIDLayout.widthHint = FIELD_WIDTH;
        controlID.setLayoutData(controlIDLayout);

        Composite bottomLine = new Composite(this, SWT.NONE);
        // Zero side margins line this row's edges up with the outer grid's content, and marginTop
        // sets it 5 pixels below the fields.
        GridLayout bottomLayout = new GridLayout(4, false);
        bottomLayout.marginWidth = 0;
        bottomLayout.marginHeight = 0;
        bottomLayout.marginTop = 5;
        bottomLine.setLayout(bottomLayout);
        bottomLine.setLayoutData(new GridData(SWT.FILL,
                SWT.FILL, true, false, 4, 1));

        // The status label grabs the row's spare width, which pushes the three fixed-size buttons
        // to the right end in creation order.
        status = new FeedbackLabel(bottomLine, SWT.WRAP, 280);
        GridData statusLayout = new GridData(SWT.FILL,
                SWT.CENTER, true, false);
        status.setLayoutData(statusLayout);

        markEnabledButton = new Button(bottomLine, SWT.PUSH);
        markEnabledButton.setText("Already eligible");
        markEnabledButton.setLayoutData(new GridData(SWT.RIGHT,
                SWT.FILL, false, false));

        cancelButton = new Button(bottomLine, SWT.PUSH);
        cancelButton.setText("Cancel");
        cancelButton.setLayoutData(new GridData(SWT.RIGHT,
                SWT.FILL, false, false));

        submitButton = new Button(bottomLine, SWT.PUSH);
        submitButton.setText("Submit");
        submitButton.setLayoutData(new GridData(SWT.RIGHT,
                SWT.FILL, false, false));

        // Pressing Enter in any field triggers Submit. getShell() returns the shell the view was
        // created in, so the view must be built inside its final dialog shell.
        getShell().setDefaultButton(submitButton);
    }
}
