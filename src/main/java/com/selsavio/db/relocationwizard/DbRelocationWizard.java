/*
 * Builds the database relocation wizard around one shared RelocationModel that every page reaches
 * through getModel. The page order is intro, then backup location and backup progress pages only
 * while the startup backuper is not done, then relocation details and the relocation process.
 * Finishing the wizard calls Application.exit with status 1 unless the model reports that both the
 * copy and the removal of the old directory succeeded.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.base.Application;
import com.selsavio.db.backup.BackupLocationWizardPage;
import com.selsavio.db.backup.MakingBackupWizardPage;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class DbRelocationWizard extends SwtWizard {

    private RelocationModel model;

    private ArrayList<SwtWizardPage> pages;

    public DbRelocationWizard(@NotNull RelocationModel model) {
        super( "Database Relocation Wizard", true );
        this.model = model;
        pages = new ArrayList<SwtWizardPage>();
        pages.add( new PageRelocationIntro( this ) );
        // The backup pages are left out when a backup already exists, so for example a done
        // backuper gives a three-page wizard.
        if( !model.getBackuper().isDone() ) {
            pages.add( new BackupLocationWizardPage( this, model.getBackuper() ) );
            pages.add( new MakingBackupWizardPage( this, model.getBackuper() ) );
        }
        pages.add( new PageRelocationDetails( this ) );
        pages.add( new PageRelocationProcess( this ) );
    }

    @Override
    protected boolean finishWizard() {
        if( !getModel().isCopied() || !getModel().isRemoved() ) {
            Application.exit( 1 );
        }
        return true;
    }

    @Override
    @NotNull
    protected SwtWizardPage[] getPages() {
        return pages.toArray( new SwtWizardPage[0] );
    }

    public RelocationModel getModel() {
        return model;
    }
}
