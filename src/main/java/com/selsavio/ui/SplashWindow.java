/*
 * Manages a single borderless startup splash shell built around an AboutPanel whose progress
 * counters it drives. Static methods act on the one instance held in trueSplash: showTrueSplash
 * creates and opens it on the SWT thread, progress advances the step count, setTaskDescription
 * changes the message, and hideTrueSplash disposes it and clears the reference. Between steps, a
 * 100 ms timer chain increments a micro counter for in-step animation and stops once trueSplash is
 * null. In headless mode nothing is shown and task messages go to standard output.
 */
package com.selsavio.ui;

import com.google.common.base.Preconditions;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.ui.about.AboutBaseController;
import com.selsavio.ui.about.AboutPanel;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplashWindow {
    @Nullable
    private static SplashWindow trueSplash = null;
    private static final int MICRO_DELAY = 100;
    private Shell splashShell;
    @NotNull
    private final AboutPanel splashPanel;
    @NotNull
    private final Display display;
    @NotNull
    private final AboutBaseController baseController;

    /**
     * Must run on the display thread, which showTrueSplash ensures through syncExec. Builds the
     * shell, sizes it with pack and starts the micro-tick chain.
     */
    private SplashWindow(int steps) {
        display = SwtThread.getDisplay();
        splashShell = new Shell(display, SWT.NO_TRIM);
        splashShell.setText("ReadyShipper");
        if (!SwtThread.debugMode) {
            splashShell.setImage(SGuiUtil.getIconForShell());
        }
        FormLayout layout = new FormLayout();
        splashPanel = new AboutPanel(splashShell, SWT.BORDER, false, true, true);
        splashPanel.setSteps(steps);
        baseController = new AboutBaseController(splashPanel);
        splashShell.setLayout(layout);
        FormData panelData = new FormData();
        panelData.left = new FormAttachment(0);
        panelData.top = new FormAttachment(0);
        splashPanel.setLayoutData(panelData);
        splashShell.pack();
        final Rectangle screenBounds = display.getPrimaryMonitor().getBounds();
        // Centers the shell on the primary monitor after taking 30 pixels off the height: a 400 by
        // 300 shell on a 1920 by 1080 monitor lands at x 760, y 375.
        int xPos = (screenBounds.width / 2) - (splashShell.getSize().x / 2);
        int yPos = ((screenBounds.height - 30) / 2) - (splashShell.getSize().y / 2);
        splashShell.setLocation(xPos, yPos);
        display.timerExec(MICRO_DELAY, new Runnable() {
            public void run() {
                doMicroTick();
            }
        });
    }

    /**
     * A second call reopens the existing shell, and its steps argument is not applied.
     */
    public static void showTrueSplash(final int steps) {
        if (Application.isHeadless())
            return;

        SwtThread.syncExec(new Runnable() {
            public void run() {
                if (trueSplash == null) {
                    trueSplash = new SplashWindow(steps);
                }
                trueSplash.splashShell.open();
            }
        });
    }

    public static synchronized void hideTrueSplash() {
        if (Application.isHeadless())
            return;

        // Blocks until the shell is disposed; clearing trueSplash here also ends the micro-tick
        // chain at its next tick.
        SwtThread.syncExec(new Runnable() {
            public void run() {
                if (trueSplash == null) {
                    return;
                }
                Shell shell = trueSplash.splashShell;
                shell.setVisible(false);
                shell.dispose();
                trueSplash.splashShell = null;
                trueSplash = null;
            }
        });
    }

    public static void setTaskDescription(@NotNull final String msg) {
        Preconditions.checkNotNull(msg, "msg");
        if (Application.isHeadless()) {
            System.out.println(msg);
            return;
        }

        // Messages sent before showTrueSplash or after hideTrueSplash are dropped.
        if (trueSplash == null) {
            return;
        }

        trueSplash._setTaskDescription(msg);
    }

    private void _setTaskDescription(@NotNull final String msg) {
        Preconditions.checkNotNull(msg, "msg");

        // The message is stored directly on the panel and shown by the redraw posted below.
        splashPanel.readyMsg = msg;
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (splashShell == null || splashShell.isDisposed()) {
                    return;
                }
                splashShell.redraw();
            }
        });
    }

    public static synchronized void progress() {
        if (trueSplash == null) {
            return;
        }
        trueSplash._progress();
    }

    /**
     * Starting a new step resets the micro counter to 0 and adds one to done; the panel is then
     * updated, repacked to fit and refreshed on the SWT thread.
     */
    private void _progress() {
        splashPanel.microDone = 0;
        splashPanel.done++;
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                baseController.updateAll();
                if (splashShell == null || splashShell.isDisposed()) {
                    return;
                }
                splashShell.pack();
                splashPanel.refresh();
            }
        });
    }

    /**
     * Returns null when no splash exists or its shell has been disposed.
     */
    public static Shell getSplashShell() {
        if (trueSplash == null || trueSplash.splashShell.isDisposed()) {
            return null;
        }
        return trueSplash.splashShell;
    }

    /**
     * Runs from display timers; the null check on trueSplash is what stops the chain after
     * hideTrueSplash.
     */
    private synchronized void doMicroTick() {
        if (trueSplash == null) {
            return;
        }
        _doMicroTick();
    }

    /**
     * Increments microDone, queues a panel refresh and schedules the next tick 100 ms later, so
     * about ten ticks pass per second until stopped.
     */
    private void _doMicroTick() {
        splashPanel.microDone++;
        SwtThread.asyncExec(new Runnable() {
            public void run() {
                if (splashShell == null || splashShell.isDisposed()) {
                    return;
                }
                splashPanel.refresh();
            }
        });

        display.timerExec(MICRO_DELAY, new Runnable() {
            public void run() {
                doMicroTick();
            }
        });
    }
}
