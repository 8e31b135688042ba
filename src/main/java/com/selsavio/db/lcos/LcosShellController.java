/*
 * Singleton controller for the LCOS window. initView builds an LcosShell over the main frame's
 * shell and wires its conversion and vacuum panels to the matching task controllers of LcosDaemon.
 * destroyView tears these down in reverse order, and the shell field is set only between those two
 * calls.
 */
package com.selsavio.db.lcos;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LcosShellController extends ShellController {
    private final static LcosShellController instance = new LcosShellController();

    @Nullable
    private LcosShell shell = null;

    private LcosTaskViewController conversionTaskViewController;
    private LcosTaskViewController vacuumTaskViewController;

    private LcosShellController() {
        super("LCOS");
    }

    @NotNull
    public static synchronized LcosShellController getInstance() {
        return instance;
    }

    @Override
    protected void initView() {
        shell = new LcosShell(MainFrame.getShell(), SWT.SHELL_TRIM);

        conversionTaskViewController = new LcosTaskViewController(shell.getConversionTaskView(),
            LcosDaemon.getInstance().getConversionTaskController());
        vacuumTaskViewController = new LcosTaskViewController(shell.getVacuumTaskView(),
            LcosDaemon.getInstance().getVacuumTaskController());

        setView(shell);
    }

    @Override
    public void setDefaultViewBounds() {
        // Needs initView to have run first, because shell is null before that.
        shell.setSize(543, 364);
        SGuiUtil.centerShellRelative(shell, MainFrame.getShell());
    }

    @Override
    protected void destroyView() {
        // Cancels each panel's 500 ms refresh timer before the shell is disposed.
        conversionTaskViewController.destroy();
        vacuumTaskViewController.destroy();

        shell.dispose();
        shell = null;

        setView(null);
    }
}
