/*
 * Final wizard page, which runs the relocation in the background and polls it from the SWT
 * display. prepare creates and starts a RelocateDatabase task only on its first call, and later
 * calls reuse it. refresh keeps navigation disabled and reschedules itself every 100 ms until the
 * task reports done, then fills the progress bar and shows the model's results text.
 */
package com.selsavio.db.relocationwizard;

import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class PageRelocationProcess extends SwtWizardPage {

    private ProgressView view;

    private RelocateDatabase relocateDatabaseTask;

    public PageRelocationProcess( DbRelocationWizard wizard ) {
        super( wizard );
    }

    @Override
    public Composite getView( Composite parent ) {
        view = new ProgressView( parent, "Relocating database..." );
        // This starts polling right away; if prepare has not run yet, the null task simply counts
        // as not done.
        refresh();
        return view;
    }

    @Override
    @NotNull
    public String getTitle() {
        return "Relocation";
    }

    @Override
    protected void prepare() {
        if( relocateDatabaseTask == null ) {
            relocateDatabaseTask = new RelocateDatabase( getModel() );
            relocateDatabaseTask.start();
        }
    }

    public void refresh() {
        // Navigation stays off until the task ends, so the user cannot leave mid-copy.
        boolean done = relocateDatabaseTask != null && relocateDatabaseTask.isDone();
        wizard.setNavigationEnabled( done );
        if( done ) {
            view.getProgressBar().setIndeterminate( false );
            view.getProgressBar().setMaximum( 100 );
            view.getProgressBar().setSelection( 100 );
            view.getResultsLabel().setText( getModel().getResults() );
        } else {
            view.getProgressBar().setIndeterminate( true );
            // The timer runs on the display thread, so the next refresh may touch widgets
            // directly; each pass schedules exactly one more pass.
            view.getDisplay().timerExec( 100, new Runnable() {

                @Override
                public void run() {
                    refresh();
                }
            } );
        }
    }

    public RelocationModel getModel() {
        return ( (DbRelocationWizard)wizard ).getModel();
    }
}
