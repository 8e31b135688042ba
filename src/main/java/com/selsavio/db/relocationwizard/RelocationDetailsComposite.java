/*
 * Read-only view of the database move: a header, a wrapping description, From and To text fields
 * and a closing hint, placed in a two-column grid. One shared verify listener vetoes every edit to
 * both fields, and the setters detach it briefly so that text set by the program still lands. A
 * main method opens the composite alone in a shell as a standalone preview.
 */
package com.selsavio.db.relocationwizard;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class RelocationDetailsComposite extends Composite {

    private Label headerLabel;

    private Text fromLocation;

    private Text toLocation;

    public RelocationDetailsComposite( Composite parent ) {
        super( parent, SWT.NONE );
        GridLayout gridLayout = new GridLayout();
        // The outer grid has no vertical spacing; the gaps between rows come from the inner area's
        // 10-pixel spacing.
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 20;
        gridLayout.numColumns = 1;
        setLayout( gridLayout );

        Composite containingArea = new Composite( this, SWT.NONE );
        GridLayout areaLayout = new GridLayout();
        areaLayout.verticalSpacing = 10;
        areaLayout.marginWidth = 0;
        areaLayout.marginHeight = 0;
        areaLayout.numColumns = 2;
        containingArea.setLayout( areaLayout );
        // The area fills and grabs both directions so that the filler row further down can push
        // the hint to the bottom.
        GridData areaData = new GridData( SWT.FILL, SWT.FILL, true, true );
        containingArea.setLayoutData( areaData );

        // header
        headerLabel = new Label( containingArea, SWT.NONE );
        headerLabel.setFont( SWTResourceManager.getFont( "Helvetica", 24, SWT.NORMAL ) );
        // Spans both inner columns above the From and To rows.
        GridData headerData = new GridData( SWT.LEFT, SWT.TOP, false, false, 2, 1 );
        headerLabel.setLayoutData( headerData );
        headerLabel.setText( "Relocation Details" );

        // description
        Label descriptionLabel = new Label( containingArea, SWT.WRAP );
        GridData descriptionData = new GridData( SWT.DEFAULT, SWT.DEFAULT, true, false, 2, 1 );
        descriptionData.verticalIndent = 10;
        // The 320-pixel width hint sets the wrap width, so the description breaks into lines
        // instead of asking for its full one-line width.
        descriptionData.widthHint = 320;
        descriptionLabel.setLayoutData( descriptionData );
        descriptionLabel.setText( "Database will be relocated from legacy location to a new "
                + "ReadyShipper's Library directory." );

        // from: ...
        Label fromLabel = new Label( containingArea, SWT.WRAP );
        GridData fromLabelData = new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 );
        // The From label gets a fixed 40-pixel width; the To label lands in the same first column,
        // so both fields line up.
        fromLabelData.widthHint = 40;
        fromLabel.setLayoutData( fromLabelData );
        fromLabel.setText( "From: " );
        fromLocation = new SwtText( containingArea, SWT.BORDER );
        GridData fromLocationData = new GridData( SWT.DEFAULT, SWT.CENTER, false, false, 1, 1 );
        // The 280-pixel width is matched by the To field, so the two paths show the same width.
        fromLocationData.widthHint = 280;
        fromLocation.setLayoutData( fromLocationData );
        fromLocation.setText( "" );
        // verifyListener is already non-null here because instance field initializers run after
        // the superclass constructor and before this body; it is attached after the empty initial
        // text so that text is not vetoed.
        fromLocation.addVerifyListener( verifyListener );
        // to: ...
        Label toLabel = new Label( containingArea, SWT.WRAP );
        toLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
        toLabel.setText( "To: " );
        toLocation = new SwtText( containingArea, SWT.BORDER );
        GridData toLocationData = new GridData( SWT.DEFAULT, SWT.CENTER, false, false, 1, 1 );
        toLocationData.widthHint = 280;
        toLocation.setLayoutData( toLocationData );
        toLocation.setText( "" );
        toLocation.addVerifyListener( verifyListener );

        // filler
        Label filler = new Label( containingArea, SWT.NONE );
        // The filler grabs all spare height and spans both columns, keeping the next-step hint at
        // the bottom of the page.
        filler.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1 ) );

        // hint about the next step
        Label nextText = new Label( containingArea, SWT.WRAP );
        // Fills its cell without grabbing space, so the filler above takes the extra height.
        nextText.setLayoutData( new GridData( SWT.FILL, SWT.FILL, false, false, 2, 1 ) );
        nextText.setText( "Please click Continue to start database relocation." );
    }

    /**
     * Listener to prevent user from changing source and destination locations.
     */
    @NotNull
    VerifyListener verifyListener = new VerifyListener() {

        public void verifyText( @NotNull VerifyEvent e ) {
            // Cancelling the event stops typing, pasting and also programmatic setText, which is
            // why the setters remove this listener first.
            e.doit = false;
        }
    };

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    protected Label getSelectALocationLabel() {
        return headerLabel;
    }

    public void setFromLocation( String fromLocation ) {
        // Removing, setting and re-adding lets the program change the text while the user still
        // cannot; re-adding restores exactly one registration.
        this.fromLocation.removeVerifyListener( verifyListener );
        this.fromLocation.setText( fromLocation );
        this.fromLocation.addVerifyListener( verifyListener );
    }

    public void setToLocation( String toLocation ) {
        // Same unlock, set, relock order as setFromLocation, applied to the destination field.
        this.toLocation.removeVerifyListener( verifyListener );
        this.toLocation.setText( toLocation );
        this.toLocation.addVerifyListener( verifyListener );
    }

    /**
     * Standalone preview that builds the composite in a resizable top-level shell on the SWT
     * thread with placeholder paths. It exits the JVM when the shell closes and blocks main until
     * the SWT thread ends.
     */
    public static void main( String[] args ) {

        SwtThread.launchInDebugEnvironment( new Runnable() {

            @Override
            public void run() {

                // The returned display is discarded; the call is kept only for its effect before
                // the Shell is created.
                SwtThread.getDisplay();
                final Shell shell = new Shell( (Shell)null, SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE | SWT.TITLE );
                shell.setLayout( new FillLayout() );

                final RelocationDetailsComposite c = new RelocationDetailsComposite( shell );
                c.setFromLocation( "From" );
                c.setToLocation( "To" );

                shell.pack();
                shell.layout();

                // Closing the preview ends the whole process with status 0.
                shell.addListener( SWT.Close, new Listener() {

                    @Override
                    public void handleEvent( Event event ) {
                        System.exit( 0 );
                    }

                } );
                shell.pack();
                shell.open();
            }

        } );

        try {
            // Joining keeps main alive for as long as the SWT thread runs.
            SwtThread.getInstance().join();
        } catch( InterruptedException e ) {
            e.printStackTrace();
        }
    }
}
