/*
 * Builds and shows a modal error dialog with a wrapped message, a "don't show again" check box and
 * an OK button. The constructor builds every widget through createContents. Then open() sizes,
 * centers and shows the shell and blocks the caller until the shell is disposed. The dialog adds
 * no listeners of its own. Closing it on OK and reading the check box are left to whoever takes
 * the buttons from getOk and getDonotShowAgain, as InvalidPluginsDialogController does.
 */
package com.selsavio.plugins;

import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public final class InvalidPluginsDialog {
    private Button donotShowAgain;
    private Button ok;

    /**
     * The shell of the dialog
     */
    protected Shell shell;
    protected Object result;

    InvalidPluginsDialog(String Message) {
        createContents(Message);
    }

    @Nullable
    public Object open() {
    	// A call made after the shell was closed returns null at once, since a disposed shell
    	// can't be shown again.
    	if (shell.isDisposed())
    		return null;
    	shell.setImage(SGuiUtil.getIconForShell());
        shell.layout(true);
        // Packing after layout sizes the shell to its contents; the 350-pixel width hint on the
        // message makes long text wrap instead of widening the dialog.
        shell.pack(true);
        SGuiUtil.centerShellRelative(shell, null);
        ok.setFocus();
        shell.open();
        // Returns only once the shell is disposed, by the OK handler or by the window's close box.
        SwtThread.blockUntilDisposed(shell);
        return result;
    }

    private void createContents(String Message) {
        shell = new Shell(SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText("Invalid Modules");
        GridLayout gridLayout = new GridLayout();
        gridLayout.horizontalSpacing = 10;
        // In the two columns, the first holds the error icon and two empty filler labels, and the
        // second holds the message, check box and button row, in that order.
        gridLayout.numColumns = 2;
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;
        shell.setLayout(gridLayout);

        Label icon = new Label(shell, SWT.NONE);
        Display display = shell.getDisplay();
        icon.setImage(display.getSystemImage(SWT.ICON_ERROR));

        Label mess = new Label(shell, SWT.WRAP);
        mess.setText(Message);
        GridData messGridData = new GridData();
        messGridData.widthHint = 350;
        messGridData.verticalAlignment = SWT.TOP;
        messGridData.grabExcessHorizontalSpace = true;
        mess.setLayoutData(messGridData);

        // Filler cell so the check box lands in the second column, under the message.
        new Label(shell, SWT.NONE);

        donotShowAgain = new Button(shell, SWT.CHECK);
        donotShowAgain.setText("Don't show this message again.");
        GridData checkGridData = new GridData();
        checkGridData.grabExcessHorizontalSpace = true;
        checkGridData.horizontalAlignment = SWT.BEGINNING;
        checkGridData.grabExcessVerticalSpace = false;
        checkGridData.verticalAlignment = GridData.END;
        checkGridData.verticalIndent = 10;
        donotShowAgain.setLayoutData(checkGridData);
        
        new Label(shell, SWT.NONE);

        Composite composite = new Composite(shell, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        GridLayout gridLayout_1 = new GridLayout();
        gridLayout_1.numColumns = 2;
        composite.setLayout(gridLayout_1);

        ok = new Button(composite, SWT.NONE);

        GridData gData1 = new GridData();
        gData1.grabExcessHorizontalSpace = false;
        gData1.horizontalAlignment = GridData.END;
        gData1.grabExcessVerticalSpace = true;
        gData1.verticalAlignment = GridData.END;
        gData1.widthHint = 80;
        
        ok.setLayoutData(gData1);
        ok.setText("OK");
        // Pressing Enter in the dialog activates OK.
        shell.setDefaultButton(ok);
    }
    /**
     * @return Returns the ok button.
     */
    public Button getOk() {
        return this.ok;
    }
    /**
     * @return Returns the donotShowAgain button.
     */
    public Button getDonotShowAgain() {
        return this.donotShowAgain;
    }
}
