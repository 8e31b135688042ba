/*
 * Lays out the FTP export dialog as a two-column grid: a wrapped info line and an order-count line
 * across both columns, label and field rows for export type and file name, and a right-aligned
 * Export button that is also the shell's default button. It holds no export logic;
 * ExportDialogController attaches listeners to the widgets through the getters and replaces the
 * combo's placeholder items. A main method can open the shell on its own with a standard event
 * loop.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExportDialogShell extends Shell {
    private Button exportButton;
    private Combo exportTypeCombo;
    private Label infoLabel;
    private Label ordersCountLabel;
    private Text fileNameField;

    /**
     * Launch the application
     * @param args
     */
    public static void main(String args[]) {
        // Runs the shell standalone with SHELL_TRIM, pumping events until it is disposed; the
        // controller uses DIALOG_TRIM instead.
        try {
            Display display = Display.getDefault();
            ExportDialogShell shell = new ExportDialogShell(display.getActiveShell(),SWT.SHELL_TRIM);
            shell.open();
            shell.layout();
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch())
                    display.sleep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create the shell
     * @param parent
     * @param style
     */
    public ExportDialogShell(Shell parent, int style) {
        super(parent, style);
        createContents();
    }

    /**
     * Create contents of the shell
     */
    protected void createContents() {
        setText("FTP Export");
        // Initial size only: the controller calls pack(true), which resizes the shell to its
        // computed preferred size.
        setSize(330, 202);
        GridLayout gridLayout_3 = new GridLayout();
        gridLayout_3.numColumns = 2;
        gridLayout_3.marginWidth = 15;
        gridLayout_3.marginHeight = 15;
        setLayout(gridLayout_3);

        infoLabel = new Label(this, SWT.WRAP);
        GridData gd_pleaseSelectTheLabel = new GridData(SWT.FILL, SWT.TOP, true, false);
        gd_pleaseSelectTheLabel.widthHint = 300;
        gd_pleaseSelectTheLabel.horizontalSpan = 2;
        infoLabel.setLayoutData(gd_pleaseSelectTheLabel);
        infoLabel.setText("Select a type of export and then click \"Export\" to export orders to FTP Server.");

        ordersCountLabel = new Label(this, SWT.WRAP);
        GridData ordersCountLabel_gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        ordersCountLabel_gd.horizontalSpan = 2;
        ordersCountLabel.setLayoutData(ordersCountLabel_gd);
        // Starts blank, since a count of zero shows no text.
        updateOrdersCount(0);

        final Label exportTypeLabel = new Label(this, SWT.NONE);
        exportTypeLabel.setText("Export Type:");

        exportTypeCombo = new Combo(this, SWT.READ_ONLY);
        // Placeholder entries; the controller clears them and sets the real type names.
        exportTypeCombo.setItems(new String[] {"Import A", "Import B", "Type C"});
        exportTypeCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        exportTypeCombo.setVisibleItemCount(20);

        final Label fileNameLabel = new Label(this, SWT.NONE);
        GridData gd_fileNameLabel = new GridData();
        gd_fileNameLabel.horizontalAlignment = SWT.END;
        fileNameLabel.setLayoutData(gd_fileNameLabel);
        fileNameLabel.setText("File Name:");

        fileNameField = new Text(this, SWT.BORDER);
        fileNameField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        exportButton = new Button(this, SWT.NONE);
        // Pressing Enter in the dialog triggers this button.
        setDefaultButton(exportButton);
        // Spans both columns and aligns right, with a widthHint of 75 as its preferred width.
        GridData gd_exportButton = new GridData(SWT.END,SWT.DEFAULT, false, false, 2, 1);
        gd_exportButton.verticalIndent = 10;
        gd_exportButton.widthHint = 75;
        exportButton.setLayoutData(gd_exportButton);
        exportButton.setText("Export");
        Native.setSizeButton(exportButton, Native.BUTTON_SML);
    }

    public void updateOrdersCount(int count) {
        // For example, 12 gives "12 orders for export.", while zero gives an empty label rather
        // than "0 orders".
        String howManyOrders = count == 0 ? "" : String.format("%d orders for export.", count);
        ordersCountLabel.setText(howManyOrders);
    }

    @Override
	protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    /**
     * Protected, yet reachable from the controller because both classes share a package.
     */
    protected Button getExportButton() {
        return exportButton;
    }

    protected Combo getExportTypeCombo() {
        return exportTypeCombo;
    }

    public Text getFileNameField() {
        return fileNameField;
    }
}
