/*
 * Wizard page that shows the current and new database data directories, taken from the wizard's
 * RelocationModel, as read-only fields.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class PageRelocationDetails extends SwtWizardPage {

    private RelocationDetailsComposite view;

    public PageRelocationDetails( DbRelocationWizard wizard ) {
        super( wizard );
    }

    @Override
    public Composite getView( @NotNull Composite parent ) {
        view = new RelocationDetailsComposite( parent );
        wizard.refresh();
        parent.layout();
        // The paths are set after the wizard refresh and parent layout; the composite's setters
        // let this text past the listener that blocks edits.
        view.setFromLocation( getModel().getCurrentDatabaseDataDir() );
        view.setToLocation( getModel().getNewDatabaseDataDir() );
        return view;
    }

    @Override
    @NotNull
    public String getTitle() {
        return "Relocation Details";
    }

    public RelocationModel getModel() {
        // The cast holds because the constructor accepts only a DbRelocationWizard.
        return ( (DbRelocationWizard)wizard ).getModel();
    }
}
