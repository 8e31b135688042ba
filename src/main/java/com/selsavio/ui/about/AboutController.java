/*
 * Shows one lazily built about window over the main window. setVisible builds the shell and panel
 * on first use, centers the window only when it goes from hidden to shown, and starts a
 * once-a-second refresh loop. Closing the window disposes it and clears the shell reference, so
 * the next setVisible builds a fresh one. The panel's text is filled by an AboutBaseController
 * created with legal notices turned off.
 */
package com.selsavio.ui.about;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class AboutController {
    private static AboutController instance;

    /**
     * Null before the first setVisible and after every close; setVisible checks it to decide
     * whether to rebuild.
     */
    @Nullable
    private Shell shell;
    private AboutPanel aboutPanel;
    private AboutBaseController baseAboutController;

    private AboutController() {}

    public static synchronized AboutController getInstance() {
        if (instance == null) {
            instance = new AboutController();
        }
        return instance;
    }

    public void setVisible(boolean visibility) {
        if (shell == null) {
            initShell();
        }
        if (!shell.isVisible() && visibility) {
            SGuiUtil.centerShellRelative(shell, MainFrame.getShell());
        }
        shell.setVisible(visibility);
        if (visibility) {
            refresh();
            shell.setActive();
        }
    }

    private void initShell() {
        aboutPanel = AboutPanel.openInShell(SwtThread.getDisplay());
        shell = aboutPanel.getShell();
        shell.setText("About ReadyShipper");
        if (!SwtThread.debugMode) {
            shell.setImage(SGuiUtil.getIconForShell());
        }

        monitorShellClose();
        // Legal notices are off here, so this controller never registers for plugin reload
        // notifications.
        baseAboutController = new AboutBaseController(aboutPanel, false);
        shell.pack();
    }

    private void monitorShellClose() {
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                doShellClose();
            }
        });
    }

    private void refresh() {
        if (shell == null || shell.isDisposed()) return;
        if (!shell.isVisible()) return;
        // The loop ends by returning before it reschedules itself once the window is closed,
        // hidden or built without the memory row.
        if (!aboutPanel.isShowMemoryUsage()) return;

        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        // Used memory is the heap currently held minus its free part, shown against the maximum
        // heap. For example, 268435456 used bytes and 536870912 maximum bytes render as
        // "256.00/512.00 MB".
        long usedMemory = totalMemory - freeMemory;
        aboutPanel.getMemoryLabelT().setText(String.format("%.2f/%.2f MB", usedMemory/1024.0f/1024.0f, maxMemory/1024.0f/1024.0f));
        baseAboutController.updateReadyShipperLabel();
        aboutPanel.getMemoryLabelT().getParent().layout();

        // Each pass schedules the next one a second later on the display's UI thread.
        shell.getDisplay().timerExec(1000, new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    private void doShellClose() {
        if (shell != null) {
            shell.setVisible(false);
            shell.dispose();
            // Clearing the field makes the next setVisible build a new shell instead of touching
            // the disposed one.
            shell = null;
        }
    }
}
