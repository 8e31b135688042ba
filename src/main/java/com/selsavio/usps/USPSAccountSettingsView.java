/*
 * Lays out the USPS account settings form: an alias text field, a daily ship time editor and a
 * reset button in a three-column grid. The three widgets are exposed through protected getters,
 * which the controller in the same package uses to fill them and listen to them.
 */
package com.selsavio.usps;

import com.selsavio.util.inspector.DBTimeOfDayEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class USPSAccountSettingsView extends Composite {
    private DBTimeOfDayEditor dailyShipTimeEditor;
    private Button resetDailyShipTime;
    private Text accountNameText;


    public USPSAccountSettingsView(Composite parent, int style) {
        super(parent, style);

        // Three columns of unequal width; every margin is zero except a 5-pixel top margin.
        GridLayout gridLayout = new GridLayout(3, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.marginTop = 5;
        setLayout(gridLayout);

        createContents();
    }

    protected void createContents() {
        // Widgets are placed in the order they are created, so the sequence of constructors
        // decides their cells; reordering them moves fields into other columns.
        Label accountNameLabel = new Label(this, SWT.NONE);
        accountNameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        accountNameLabel.setText("Account alias:");

        accountNameText = new Text(this, SWT.BORDER);
        // The text spans two columns so this row fills all three, matching the label, editor and
        // button on the next row.
        GridData accountNameText_gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
        accountNameText.setLayoutData(accountNameText_gridData);

        Label dailyShipTimeLabel = new Label(this, SWT.NONE);
        dailyShipTimeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        dailyShipTimeLabel.setText("Daily Ship Time:");

        dailyShipTimeEditor = new DBTimeOfDayEditor(this, SWT.BORDER | SWT.TIME);
        dailyShipTimeEditor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        resetDailyShipTime = new Button(this, SWT.PUSH);
        resetDailyShipTime.setText("Reset");
        resetDailyShipTime.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }

    protected DBTimeOfDayEditor getDailyShipTimeEditor() {
        return dailyShipTimeEditor;
    }

    protected Button getResetDailyShipTime() {
        return resetDailyShipTime;
    }

    protected Text getAccountNameText() {
        return accountNameText;
    }
}
