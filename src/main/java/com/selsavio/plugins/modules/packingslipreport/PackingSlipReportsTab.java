/*
 * Lays out the packing slip settings: a ship date range with its checkbox, an order number range
 * with its checkbox, the order set combo and the report type combo. The controller reads these
 * widgets through the getters, so the order of each combo's items is the index mapping it relies
 * on. The number fields accept only unsigned digits that fit in a long. The lower field falls back
 * to "0" when left empty.
 */
package com.selsavio.plugins.modules.packingslipreport;

import com.selsavio.ui.reports.ReportsTab;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class PackingSlipReportsTab extends ReportsTab {
    private Text numberRangeUpper;
    private Text numberRangeLower;
    private Button orderNumberRangeCheck;
    private Button includeArchivedOrdersCheck;
    private DateTime dateUpper;
    private DateTime dateLower;
    private Button dateRangeCheck;
    private Combo reportTypeCombo;
    private Combo orderSetCombo;

    public PackingSlipReportsTab(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * The range composite has five columns, so its ten widgets form two rows: the date controls
     * with the "Included Orders:" label, then the number controls with the order set combo.
     */
    protected void initSettingsComposite(Composite parent) {
        Composite settingsComposite = new Composite(parent, SWT.NONE);
        settingsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        GridLayout settingsLayout = new GridLayout();
        settingsLayout.marginWidth = 0;
        settingsLayout.marginHeight = 0;
        settingsComposite.setLayout(settingsLayout);
        Composite rangeComposite = new Composite(settingsComposite, SWT.NONE);
        GridLayout rangeLayout = new GridLayout();
        rangeLayout.marginHeight = 0;
        rangeLayout.marginWidth = 0;
        rangeLayout.numColumns = 5;
        rangeComposite.setLayout(rangeLayout);

        dateRangeCheck = new Button(rangeComposite, SWT.CHECK);
        dateRangeCheck.setText("Ship Date Range: ");
        dateLower = new DateTime(rangeComposite, SWT.DATE | SWT.DROP_DOWN | SWT.LONG);
        dateLower.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, false, false, 1, 1));
        Label dateToLabel = new Label(rangeComposite, SWT.NONE);
        dateToLabel.setText("to");

        dateUpper = new DateTime(rangeComposite, SWT.DATE | SWT.DROP_DOWN | SWT.LONG);
        GridData gd_dateUpper = new GridData(GridData.FILL, SWT.BOTTOM, false, false, 1, 1);
        gd_dateUpper.verticalIndent = 1;
        dateUpper.setLayoutData(gd_dateUpper);

        Label includedOrdersLabel = new Label(rangeComposite, SWT.NONE);
        includedOrdersLabel.setText("Included Orders:");

        orderNumberRangeCheck = new Button(rangeComposite, SWT.CHECK);
        orderNumberRangeCheck.setText("Order Number Range:");

        // Allows deletions, which arrive with empty text, and any inserted fragment that is all
        // digits and parses as a long. So "-5" and "1.2" are rejected, and only the inserted
        // fragment is checked, not the whole field.
        VerifyListener verifyNumberRangeListener = new VerifyListener() {
            public void verifyText(@NotNull VerifyEvent e) {
                if (e.text.length() == 0) {
                    e.doit = true;
                    return;
                }
                e.doit = isLong(e.text);
            }
        };
        numberRangeLower = new SwtText(rangeComposite, SWT.BORDER);
        GridData numberRangeLowerLayout = new GridData(GridData.FILL, SWT.CENTER, false, false);
        numberRangeLowerLayout.widthHint = 100;
        numberRangeLower.setLayoutData(numberRangeLowerLayout);
        numberRangeLower.setText("0");
        numberRangeLower.addVerifyListener(verifyNumberRangeListener);
        // Restores "0" when the lower field loses focus empty; the upper field has no such
        // listener, so the controller reads an empty upper field as 0.
        numberRangeLower.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
                Text field = (Text) e.widget;
                if (field != null && field.getText() != null && field.getText().length() == 0) {
                    field.setText("0");
                }
            }
        });
        Label numberToLabel = new Label(rangeComposite, SWT.NONE);
        numberToLabel.setText("to");
        numberRangeUpper = new SwtText(rangeComposite, SWT.BORDER);
        GridData numberRangeUpperLayout = new GridData(GridData.FILL, SWT.CENTER, false, false);
        numberRangeUpperLayout.widthHint = 100;
        numberRangeUpper.setLayoutData(numberRangeUpperLayout);
        numberRangeUpper.setText("0");
        numberRangeUpper.addVerifyListener(verifyNumberRangeListener);
        orderSetCombo = new Combo(rangeComposite, SWT.READ_ONLY);
        // Index order matters: the controller maps 0 to unarchived only, 1 to all and 2 to
        // selected orders.
        orderSetCombo.setItems(new String[]{
                "All Unarchived Orders", "All Orders", "Selected Orders"
        });
        orderSetCombo.select(0);
        orderSetCombo.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));

        Composite typeComposite = new Composite(settingsComposite, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL, SWT.CENTER, false, false);
        typeComposite.setLayoutData(gridData);
        GridLayout typeLayout = new GridLayout();
        typeLayout.marginWidth = 0;
        typeLayout.marginHeight = 0;
        typeLayout.numColumns = 5;
        typeComposite.setLayout(typeLayout);
        Label reportTypeLabel = new Label(typeComposite, SWT.NONE);
        reportTypeLabel.setText("Report Type:");
        reportTypeCombo = new Combo(typeComposite, SWT.READ_ONLY);
        // Index 0 picks the form with totals and 1 the form without, matching PackingSlipReport's
        // arrays.
        reportTypeCombo.setItems(new String[]{
                "With totals", "Without totals"
        });
        reportTypeCombo.select(0);
    }

    /**
     * The regex accepts digits only and the parse rejects values over Long.MAX_VALUE; for example
     * "9223372036854775808" matches the regex but fails the parse, so the result is false.
     */
    private boolean isLong(String text) {
        boolean isLong = text.matches("[0-9]+");
        try {
            new Long(text);
        } catch (NumberFormatException nfe) {
            isLong = false;
        }
        return isLong;
    }

    protected Button getDateRangeCheck() {
        return dateRangeCheck;
    }

    protected DateTime getDateLower() {
        return dateLower;
    }

    protected DateTime getDateUpper() {
        return dateUpper;
    }

    protected Button getIncludeArchivedOrdersCheck() {
        return includeArchivedOrdersCheck;
    }

    protected Button getOrderNumberRangeCheck() {
        return orderNumberRangeCheck;
    }

    protected Text getNumberRangeLower() {
        return numberRangeLower;
    }

    protected Text getNumberRangeUpper() {
        return numberRangeUpper;
    }

    protected Combo getReportTypeCombo() {
        return reportTypeCombo;
    }

    protected Combo getOrderSetCombo() {
        return orderSetCombo;
    }

}
