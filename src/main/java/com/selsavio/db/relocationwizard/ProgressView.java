/*
 * Composite with a large title, a labeled progress bar and a wrapping results label laid out in a
 * two-column grid inside an outer margin. Callers such as the relocation page drive the bar and
 * the results text through the getters.
 */
package com.selsavio.db.relocationwizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.gui.SProgressBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class ProgressView extends Composite {

    private SProgressBar progressBar;

    private Label selectALocationLabel;

    private Label resultsLabel;

    public ProgressView( Composite parent, String actionTitle ) {
        super( parent, SWT.NONE );
        GridLayout gridLayout = new GridLayout();
        gridLayout.verticalSpacing = 10;
        gridLayout.marginWidth = 10;
        // A 20-pixel top and bottom margin plus a 10-pixel side margin frame the inner grid, which
        // fills the whole composite.
        gridLayout.marginHeight = 20;
        setLayout( gridLayout );

        Composite composite = new Composite( this, SWT.NONE );
        composite.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true ) );
        GridLayout gridLayout_3 = new GridLayout();
        gridLayout_3.numColumns = 2;
        composite.setLayout( gridLayout_3 );

        selectALocationLabel = new Label( composite, SWT.WRAP );
        selectALocationLabel.setFont( SWTResourceManager.getFont( "Helvetica", 24, SWT.NORMAL ) );
        // Spans both columns so the title sits alone above the label-and-bar row.
        selectALocationLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, true, true, 2, 1 ) );
        selectALocationLabel.setText( actionTitle );

        Label progressLabel = new Label( composite, SWT.NONE );
        progressLabel.setLayoutData( new GridData( SWT.LEFT, SWT.TOP, false, false ) );
        progressLabel.setText( "Progress: " );

        progressBar = new SProgressBar( composite, SWT.NONE );
        // Grabs the spare width so the bar fills the second column beside the fixed-size Progress
        // label.
        progressBar.setLayoutData( new GridData( SWT.FILL, SWT.TOP, true, true ) );

        resultsLabel = new Label( composite, SWT.WRAP );
        // Spans both columns and takes the remaining space so long result text wraps below the
        // bar.
        resultsLabel.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );
        resultsLabel.setText( "" );

    }

    /**
     * SWT throws on subclasses of its widgets unless this check is overridden.
     */
    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    protected Label getSelectALocationLabel() {
        return selectALocationLabel;
    }

    protected SProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getResultsLabel() {
        return resultsLabel;
    }
}
