/*
 * Shows a dialog asking for the default package length, width and height in the user's preferred
 * length units, or for no dimensions at all. Three spinners hold hundredths of a unit, and a
 * checkbox, selected at start, disables and zeroes them. OK saves the choice to the container with
 * id 1 and then turns off the container-dialog prompt preference; Remind Me Later clears the
 * default container's dimensions and saves it without touching that preference. open shows the
 * shell and blocks until it is disposed.
 */
package com.selsavio.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.ContainerPeer;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SwtIconComponentButtonsDialog;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.jetbrains.annotations.NotNull;

public class ContainerInitDialog extends SwtIconComponentButtonsDialog
{
    private static Logger log = Logger.getLogger( ContainerInitDialog.class );
    /**
     * %UNITS% is replaced in the constructor with the description of the current length units from
     * Preferences.
     */
    private static final String descriptionText =
        "Please specify the dimensions, in %UNITS%, of the default package size you wish to use when shipping " +
        "orders with ReadyShipper. This is important because package dimensions determine the final ship cost for " +
        "many carriers.";

    private Button doNotSpecifyCheck;
    
    private Spinner lengthSpinner;
    private Spinner widthSpinner;
    private Spinner heightSpinner;
    
    private Button okButton;
    private Button cancelButton;
    
    public ContainerInitDialog(Shell parent )
    {
        super( "Default Package Size",
               "/com/selsavio/images/icons/ruler-24.png",
               descriptionText.replace("%UNITS%", Preferences.getInstance().getLengthUnits().getDescription()) );
    }

    private void doCancel() {
    	try {
    		Container container = ContainerBuffer.getInstance().getDefaultContainer();
            // The no-argument DBLength.of() values are the same ones doOK saves when Do Not
            // Specify Dimensions is checked.
            container.setLength( DBLength.of() );
            container.setWidth( DBLength.of() );
            container.setHeight( DBLength.of() );
            
    		ContainerPeer.getInstance().save( container );
    		
    	} catch ( Exception e ) {
    		// Any failure is logged and reported in an error dialog; the dialog is hidden either
    		// way.
    		log.error( e, e );
    		SStandardDialog.displayErrorDialog( "The default package could not be saved!", true );
    	}
    	setVisible( false );
    }

    
    /**
     * Modify handler shared by all three spinners, which store hundredths because of setDigits(2).
     */
    private void doChangeValue(@NotNull Event event) {
    	try {
    		Spinner spinner = (Spinner) event.widget;
    		// Disabled spinners are skipped, which lets doDisableCheck zero them without this
    		// handler raising them to 100.
    		if ( !spinner.isEnabled() ) return;
    		
    		int value = spinner.getSelection();
    		
    		if ( value >= 100 ) return;
    		// Zero or below becomes 100, i.e. 1.00 units, the smallest value this handler leaves
    		// in place.
    		if ( value <= 0 ) {
    			value = 100;
    			spinner.setSelection( value );
    			return;
    		}
    		
    		// A value from 1 to 99 is multiplied by 100, e.g. 12 becomes 1200 (12.00).
    		while ( value < 100 ) {
    			value *= 100;
    		}
    		// setSelection fires Modify again, but the new value is at least 100 so the nested
    		// call returns at once.
    		spinner.setSelection( value );
    		
    	} catch ( Exception e ) {
    		log.error( e, e );
    	}
    }
    
    private void doDisableCheck() {
    	boolean enabled = !doNotSpecifyCheck.getSelection();
    	// Enabled state is set before the selection so the Modify handler sees the new state.
    	lengthSpinner.setEnabled( enabled );
    	widthSpinner.setEnabled( enabled );
    	heightSpinner.setEnabled( enabled );
    	
    	if ( !enabled ) {
    		lengthSpinner.setSelection( 0 );
    		widthSpinner.setSelection( 0 );
    		heightSpinner.setSelection( 0 );
    		
    	} else {
    		// Re-enabling restores 1200, shown as 12.00, rather than any earlier entry.
    		lengthSpinner.setSelection( 1200 );
    		widthSpinner.setSelection( 1200 );
    		heightSpinner.setSelection( 1200 );
    		
    	}
    }
    
    private void doOK() {
    	try {
    		// Loads the container with id 1 directly, unlike doCancel, which asks ContainerBuffer
    		// for the default container.
    		Container container = ContainerPeer.getInstance().getContainerById( DBLong.of( 1L ) );
    		
    		if ( !doNotSpecifyCheck.getSelection() ) {
    			// Converts hundredths to units, e.g. 1250 becomes "12.5"; the text is passed with
    			// the current length units.
    			String length = (new Double( (lengthSpinner.getSelection() / 100.)    )).toString();
    			String width = (new Double( (widthSpinner.getSelection() / 100.)    )).toString();
    			String height = (new Double( (heightSpinner.getSelection() / 100.)    )).toString();
    			
    			container.setLength( DBLength.of( length, Preferences.getInstance().getLengthUnits() ) );
    			container.setWidth( DBLength.of( width, Preferences.getInstance().getLengthUnits() ) );
    			container.setHeight( DBLength.of( height, Preferences.getInstance().getLengthUnits() ) );
    		} else {
    			container.setLength( DBLength.of() );
    			container.setWidth( DBLength.of() );
    			container.setHeight( DBLength.of() );
    		}
    		
    		ContainerPeer.getInstance().save( container );
    		// Reached only when save succeeds, so a failed save leaves the prompt preference
    		// unchanged.
    		Preferences.getInstance().setValue( RegistryKey.CONTAINER_DIALOG_PROMPT, false );
    		
    	} catch ( Exception e ) {
    		log.error( e, e );
    		SStandardDialog.displayErrorDialog( "The default package could not be saved!", true );
    	}
    	setVisible( false );
    }
    
    @Override
    protected void initSpecialComposite(Composite specialComposite)
    {
    	// FormLayout places the checkbox at top left and the dimensions group beneath it at full
    	// width.
    	FormLayout layout = new FormLayout();
    	layout.spacing = Native.V_SPACING;
        specialComposite.setLayout( layout );
        
    	doNotSpecifyCheck = new Button( specialComposite, SWT.CHECK );
    	doNotSpecifyCheck.setText( "Do Not Specify Dimensions" );
    	// Starts checked; the doDisableCheck call at the end applies this by disabling and zeroing
    	// the spinners.
    	doNotSpecifyCheck.setSelection( true );
    	
    	FormData data = new FormData();
    	data.left = new FormAttachment( 0 );
    	data.top = new FormAttachment( 0 );
    	doNotSpecifyCheck.setLayoutData( data );
    	doNotSpecifyCheck.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				doDisableCheck();
			}
    	});
    	
    	Group gridComp = new Group( specialComposite, SWT.NONE );
    	gridComp.setText( "Package Dimensions" );
    	data = new FormData();
    	data.left = new FormAttachment( 0 );
    	data.right = new FormAttachment( 100 );
    	data.top = new FormAttachment( doNotSpecifyCheck );
    	gridComp.setLayoutData( data );
    	
    	// Two columns: a right-aligned label, then its spinner.
    	GridLayout gLayout = new GridLayout( 2, false );
    	gLayout.horizontalSpacing = Native.H_MARGIN/2;
    	gridComp.setLayout( gLayout );
    	
    	Label lLabel = new Label( gridComp, SWT.NONE );
    	lLabel.setText( "Length:" );
    	GridData gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	gData.horizontalAlignment = GridData.END;
    	lLabel.setLayoutData( gData );
    	
    	lengthSpinner = new Spinner( gridComp, SWT.BORDER );
    	// Two decimal digits make the selection hundredths: maximum 99999 is 999.99, step 100 is
    	// 1.00, page 500 is 5.00, and 1200 shows 12.00.
    	lengthSpinner.setDigits( 2 );
    	lengthSpinner.setMinimum( 0 );
    	lengthSpinner.setMaximum( 99999 );
    	lengthSpinner.setIncrement( 100 );
    	lengthSpinner.setPageIncrement( 500 );
    	lengthSpinner.setSelection( 1200 );
    	gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	lengthSpinner.setLayoutData( gData );
    	// The listener is added after the initial selection, so that value does not pass through
    	// doChangeValue.
    	lengthSpinner.addListener( SWT.Modify, new Listener()
    	{
			@Override
			public void handleEvent( Event e ) {
				doChangeValue( e );
			}
    	} );
    	
    	Label wLabel = new Label( gridComp, SWT.NONE );
    	wLabel.setText( "Width:" );
    	gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	gData.horizontalAlignment = GridData.END;
    	wLabel.setLayoutData( gData );
    	
    	widthSpinner = new Spinner( gridComp, SWT.BORDER );
    	widthSpinner.setDigits( 2 );
    	widthSpinner.setMinimum( 0 );
    	widthSpinner.setMaximum( 99999 );
    	widthSpinner.setIncrement( 100 );
    	widthSpinner.setPageIncrement( 500 );
    	widthSpinner.setSelection( 1200 );
    	gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	widthSpinner.setLayoutData( gData );
    	widthSpinner.addListener( SWT.Modify, new Listener()
    	{
			@Override
			public void handleEvent( Event e ) {
				doChangeValue( e );
			}
    	} );
    	
    	Label hLabel = new Label( gridComp, SWT.NONE );
    	hLabel.setText( "Height:" );
    	gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	gData.horizontalAlignment = GridData.END;
    	hLabel.setLayoutData( gData );
    	
    	heightSpinner = new Spinner( gridComp, SWT.BORDER );
    	heightSpinner.setDigits( 2 );
    	heightSpinner.setMinimum( 0 );
    	heightSpinner.setMaximum( 99999 );
    	heightSpinner.setIncrement( 100 );
    	heightSpinner.setPageIncrement( 500 );
    	heightSpinner.setSelection( 1200 );
    	gData = new GridData();
    	gData.grabExcessHorizontalSpace = true;
    	heightSpinner.setLayoutData( gData );
    	heightSpinner.addListener( SWT.Modify, new Listener()
    	{
			@Override
			public void handleEvent( Event e ) {
				doChangeValue( e );
			}
    	} );
		
		// Must run after all three spinners exist, since it uses each of them.
		doDisableCheck();
    }
    
    @Override
    protected void initButtons(Composite buttonComp)
    {
        // Creation order decides the buttons' order in buttonComp: with Native.rightSideCancel
        // set, Remind Me Later is created after OK.
        if ( Native.rightSideCancel ) {
        	okButton = new Button( buttonComp, SWT.PUSH );
        	cancelButton = new Button( buttonComp, SWT.PUSH );
        } else {
        	cancelButton = new Button( buttonComp, SWT.PUSH );
        	okButton = new Button( buttonComp, SWT.PUSH );
        }
        
        cancelButton.setText( "Remind Me Later" );
        cancelButton.addSelectionListener( new SelectionAdapter()
        {
        	@Override
        	public void widgetSelected( SelectionEvent event )
        	{
        		doCancel();
        	}
        } );
        
        okButton.setText( "OK" );
        RowData data = new RowData();
        data.width = Native.BUTTON_SML;
        okButton.setLayoutData( data );
        // OK is the shell's default button, so pressing Enter triggers doOK.
        getShell().setDefaultButton( okButton );
        okButton.addSelectionListener( new SelectionAdapter()
        {
            public void widgetSelected( SelectionEvent event )
            {
            	doOK();
            }
        } );
        
    }

    
    public void open() {
        setVisible( true );
        // Blocks the calling code until the shell is disposed.
        SwtThread.blockUntilDisposed( getShell() );
    }
}
