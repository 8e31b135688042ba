/*
 * Drives InvalidPluginsDialog: open() builds a fresh view, hooks the OK button and blocks until
 * the dialog closes, after which isDonotShowAgain reports the check box. The flag changes only
 * when OK is pressed, so closing the window any other way leaves its previous value.
 */
package com.selsavio.plugins;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

public class InvalidPluginsDialogController {
    private InvalidPluginsDialog view;
    private String Message;
    private boolean DonotShowAgainFlag = false;

    /**
     * Constructor
     * @param Message
     */
    public InvalidPluginsDialogController(String Message) {
        this.Message = Message;
    }

    /**
     * Opens the view
     */
    public void open() {
        initView(Message);
        view.open();
    }
    /**
     * Set up the view.
     * @param Message
     */
    private void initView(String Message) {
        view = new InvalidPluginsDialog(Message);
        view.getOk().addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                doOKPressed();
            }
        });
    }

    private void doOKPressed(){
        // The check box is read before the dispose, since a disposed SWT widget can no longer be
        // queried.
        DonotShowAgainFlag = view.getDonotShowAgain().getSelection();
        view.shell.dispose();
    }

    /**
     * @return Returns the DonotShowAgainFlag.
     */
    public boolean isDonotShowAgain() {
        return DonotShowAgainFlag;
    }
}
