/*
 * Background task that runs the model's copy-and-remove relocation and raises allDone once
 * doRelocation returns.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.cordage.base.BackgroundTask;

import org.jetbrains.annotations.Nullable;

public class RelocateDatabase extends BackgroundTask {

    private RelocationModel model;

    public boolean allDone = false;

    public RelocateDatabase( RelocationModel model ) {
        super( "Database relocation..." );
        this.model = model;
    }

    @Override
    @Nullable
    public Object call() throws Exception {
        model.doRelocation();
        // Stays false if doRelocation throws.
        allDone = true;
        return null;
    }
}
