/*
 * Supplies progress dialogs parented to the main application shell, so code using the shared
 * factory gets an SProgressDialog without naming a window itself.
 */
package com.selsavio.util.gui;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.util.SProgressDialogFactory;
import com.selsavio.cordage.util.SProgressDialogInterface;
import com.selsavio.cordage.util.SProgressThread;

import org.jetbrains.annotations.NotNull;

public class Rs7SProgressDialogFactory extends SProgressDialogFactory {
    public SProgressDialogInterface makeSProgressDialog(@NotNull String title,
                                                        SProgressThread worker, boolean cancelMessage) {
        return new SProgressDialog(MainFrame.getShell(), title, worker, cancelMessage);
    }
}
