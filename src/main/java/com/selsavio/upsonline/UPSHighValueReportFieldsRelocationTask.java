package com.selsavio.upsonline;

import com.selsavio.cordage.updater.CoreUpdater;
import com.selsavio.cordage.updater.UpdateTask;

import org.jetbrains.annotations.NotNull;

/**
 * The UPS module's update that moves the fields of its high value report to where the report
 * reads them. This build keeps those fields only where the report reads them, so no older place
 * holds any to move.
 */
public class UPSHighValueReportFieldsRelocationTask extends UpdateTask {

    @Override
    public boolean needUpdate() {
        // Always false: this build has no older place holding these fields.
        return false;
    }

    @Override
    public void doUpdate(@NotNull CoreUpdater controller) {
        // nothing to move: see the class comment
    }
}
