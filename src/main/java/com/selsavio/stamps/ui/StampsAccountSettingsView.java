/*
 * Builds an SWT settings panel for a postage account and relays user edits to whoever listens on
 * the panel. The constructor stacks three groups top to bottom: account data, settings and
 * defaults, and an auto-buy group that stays empty until callers fill it through its getter. The
 * first two groups use two-column grids where each row is a right-aligned label plus a control,
 * with blank labels padding the left column for checkbox rows. Child widget events are re-fired on
 * this composite by handleEvent, while getters and setters let an owner wire actions and load
 * values. Some widgets are built only under conditions, so their fields can stay null and the
 * setters check for that.
 */
package com.selsavio.stamps.ui;

import com.selsavio.base.Application;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.registration.accounts.UsernamePasswordView;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SHintText;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.inspector.DBTimeOfDayEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.RSText;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class StampsAccountSettingsView extends Composite {

    /**
     * Bit flag tested against the constructor's customStyle; when the bit is set, the account data
     * group gets a read-only meter number row.
     */
    public static int SHOW_METER_NUMBER = 1;

    /**
     * Width hint for every right-aligned label in both groups, 140 on Mac and 145 elsewhere, so
     * the label columns of the two groups line up.
     */
    protected static int LABEL_WIDTH = CoreUtil.isMac() ? 140 : 145;
    protected static int FIELD_WIDTH = 200;
    
    /**
     * These widths are computed once at class load. On Mac, COMBO_WIDTH is 200 + 3 = 203 and
     * READ_ONLY_COMBO_WIDTH adds the adjustment of 3 for 206. Elsewhere both equal FIELD_WIDTH,
     * 200, and the non-Mac adjustment of 1 enters neither formula. Later assignments to
     * FIELD_WIDTH do not change them.
     */
    private static final int COMBO_ADJUSTMENT = CoreUtil.isMac() ? 3 : 1;
    protected static final int COMBO_WIDTH = CoreUtil.isMac() ?FIELD_WIDTH + 3 : FIELD_WIDTH;
    protected static final int READ_ONLY_COMBO_WIDTH = CoreUtil.isMac() ? COMBO_WIDTH + COMBO_ADJUSTMENT : COMBO_WIDTH;

    private FeedbackLabel accountStatusFeedback;

    /**
     * Bit mask of SHOW_* flags; it is assigned before fillDefaultSettings runs because
     * createMeterNumber reads it while the account data group is built.
     */
    private int customStyle = 0;

    private Button shippingNotificationForRecipientButton;
    private Button shippingNotificationForShipperButton;
    private Button deliveryNotificationForShipperButton;
    private Button basicAddressValidationRadioButton;
    private Button advancedAddressValidationRadioButton;
    private Button deliveryConfirmationCheckButton;
    private Button hiddenPostageCheckButton;
    private Button browseButton;
    private Button testModeCheckButton;
    private Button useTestEnvironmentCheckBox;
    private Button resetDailyShipTime;

    private Combo packageTypeCombo;

    private DBTimeOfDayEditor dailyShipTimeEditor;

    private Text customFormsText;
    private Text meterText;

    private Text availablePostageText;

    private UsernamePasswordView credentialsView;

    private SHintText accountNameText;
    
    private Group autoBuyGroup;
    private Button useExpress1ForPriorityMail;
    
    /**
     * Stores customStyle and then builds every widget. A subclass that overrides the protected
     * create methods has them run during this super call, before its own field initializers have
     * run.
     */
    public StampsAccountSettingsView(Composite parent, int style, int customStyle) {
        super(parent, style);
        this.customStyle = customStyle;
        // One column with no outer margin, so each group fills the composite's width and the
        // groups sit 10 pixels apart.
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.verticalSpacing = 10;
        setLayout( gridLayout );
        fillDefaultSettings();
    }

    private void fillDefaultSettings()
    {
        // Creation order is display order in the one-column layout: account data on top, then
        // settings, then auto buy.
        createAccountDataGroup();
        createSettingsGroup();
        createAutoBuyGroup();
    }

    /**
     * Creates only the titled, horizontally filling frame with a one-column layout and 10-pixel
     * margins; it gets no widgets here, and callers add them through getAutoBuyGroup.
     */
    private void createAutoBuyGroup() {
    	autoBuyGroup = new Group(this, SWT.NONE);
    	autoBuyGroup.setText("Auto Buy Postage");
    	autoBuyGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout groupLayout4 = new GridLayout(1, false);
        groupLayout4.marginHeight = 10;
        groupLayout4.marginWidth = 10;
        autoBuyGroup.setLayout(groupLayout4);
	}

    /**
     * Builds the two-column Account Data frame and hands its rows to
     * createAccountDataGroupContents, which a subclass can override to change them.
     */
    protected void createAccountDataGroup()
    {
        Group accountDataGroup = new Group(this, SWT.NONE);
        accountDataGroup.setText("Account Data");
        accountDataGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout accGroupLayout = new GridLayout(2, false);
        accGroupLayout.marginWidth = 10;
        accGroupLayout.marginHeight = 10;
        accountDataGroup.setLayout(accGroupLayout);

        createAccountDataGroupContents(accountDataGroup);
    }

    /**
     * Rows in order: the meter number (only when SHOW_METER_NUMBER is set), the balance, then the
     * credentials view and the status label, each of the last two spanning both columns.
     */
    protected void createAccountDataGroupContents( Group accountDataGroup )
    {
        createMeterNumber(accountDataGroup);
        createAvailablePostage(accountDataGroup);
        createCredentials(accountDataGroup);
        createAccountStatusFeedback(accountDataGroup);
    }

    private void createSettingsGroup()
    {
        Group settingsGroup = new Group(this, SWT.NONE);
        settingsGroup.setText("Settings and Defaults");
        settingsGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout groupLayout = new GridLayout(2, false);
        groupLayout.marginWidth = 10;
        groupLayout.marginHeight = 10;
        settingsGroup.setLayout(groupLayout);
        createSettingsGroupContents(settingsGroup);
    }

    /**
     * Each helper adds whole rows to the two-column grid, using an even number of cells, and
     * checkbox helpers add a blank label first to keep the box in the right column. An odd count
     * would shift every later row. Reordering these calls reorders the rows on screen.
     */
    protected void createSettingsGroupContents( Group settingsGroup )
    {
        createAccountName(settingsGroup);
        createAddressValidation(settingsGroup);
        createDefaultPackageType(settingsGroup);
        createDeliveryConfirmationByDefault(settingsGroup);
        createHiddenPostageByDefault(settingsGroup);
        createEnableTestModeCheckButton(settingsGroup);
        createUseTestEnvironmentCheckButton(settingsGroup);
        createUseExpress1ForPriorityMail(settingsGroup);
        createDailyShipTime(settingsGroup);
        createNotificationOptions(settingsGroup);
        createCustomsFormsFolder(settingsGroup);
    }

    protected void createAccountStatusFeedback(Group parent)
    {
        // Spans both columns and fills the width, so status text can wrap across the whole group.
        accountStatusFeedback = new FeedbackLabel( parent, SWT.WRAP, 300, 500);
        accountStatusFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    /**
     * Re-fires a child widget's event with the same type on this composite, so outside code
     * listens on the view instead of on each control. Only the events the create methods wire get
     * relayed: Modify from the alias text, Selection from checkboxes and radios, and FocusOut from
     * the combo, the time editor and the forms folder text.
     */
    protected void handleEvent( Event e )
    {
        //send an event to the outside
        notifyListeners( e.type, e );
    }

    protected void createCredentials(Composite parent)
    {
        // Spans both columns and is passed LABEL_WIDTH, the same width this grid uses for its
        // labels.
        credentialsView = new UsernamePasswordView( parent, SWT.NONE, LABEL_WIDTH, false );
        credentialsView.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
    }

    protected void createMeterNumber(Composite parent)
    {
        // Tests the SHOW_METER_NUMBER bit. With customStyle 0 the row is skipped and meterText
        // stays null, which setMeterNumber tolerates. With 1 or 3 the bit is set and the row is
        // built.
        if( ( customStyle & SHOW_METER_NUMBER ) != SHOW_METER_NUMBER )
            return;

        Label meterLabel = new Label(parent, SWT.NONE);
        meterLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd.widthHint = LABEL_WIDTH;
        meterLabel.setLayoutData(gd);
        meterLabel.setText("Meter #:");
        // Read-only, transparent single-line field; setMeterNumber fills it and lays out the
        // parent so it resizes to the text.
        meterText = new RSText(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
        meterText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }
    
    protected void createAvailablePostage(Composite parent)
    {
        // Label of the balance row; the value field beside it is filled by setAvailablePostage.
        Label meterLabel = new Label(parent, SWT.NONE);
        meterLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        meterLabel.setLayoutData(gd);
        meterLabel.setText("Balance:");
        
        availablePostageText = new RSText(parent, SWT.SINGLE | SWT.READ_ONLY | SWT.NO_BACKGROUND | SWT.TRANSPARENT);
        availablePostageText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
    }

    protected void createAccountName(Composite parent)
    {
        Label accountNameLabel = new Label(parent, SWT.NONE);
        accountNameLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        accountNameLabel.setLayoutData(gd);
        accountNameLabel.setText("Account alias:");
        accountNameText = new SHintText(parent, SWT.BORDER );
        GridData layoutData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        layoutData.widthHint = FIELD_WIDTH;
        accountNameText.setLayoutData(layoutData);

        // Modify fires on every text change, programmatic setText included, so view listeners hear
        // each keystroke rather than one event on focus loss.
        accountNameText.addListener(SWT.Modify, new Listener() {
            public void handleEvent(Event e) {
                StampsAccountSettingsView.this.handleEvent(e);
            }
        });
    }
    
    protected void createNotificationOptions(Composite parent)
    {
        Label shippingNotificationLabel = new Label(parent, SWT.NONE);
        shippingNotificationLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        shippingNotificationLabel.setLayoutData(gd);
        shippingNotificationLabel.setText("Shipping Notification:");

        shippingNotificationForRecipientButton = new Button(parent, SWT.CHECK);
        shippingNotificationForRecipientButton.setText("Notify Recipient");

        // Blank labels take the left column so the second and third checkboxes stack under the
        // first in the value column.
        new Label(parent, SWT.NONE); 
        shippingNotificationForShipperButton = new Button(parent, SWT.CHECK);
        shippingNotificationForShipperButton.setText("Notify Shipper");

        new Label(parent, SWT.NONE);
        // SWT.WRAP with a FIELD_WIDTH hint breaks the long caption onto several lines within 200
        // pixels instead of widening the column.
        deliveryNotificationForShipperButton = new Button(parent,  SWT.WRAP | SWT.CHECK );
        deliveryNotificationForShipperButton.setText("Delivery Notification for Shipper");
        GridData gd_deliveryNotificationForShipperButton = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd_deliveryNotificationForShipperButton.widthHint = FIELD_WIDTH;
        deliveryNotificationForShipperButton.setLayoutData(gd_deliveryNotificationForShipperButton);

        shippingNotificationForRecipientButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                StampsAccountSettingsView.this.handleEvent(event);
            }
        });
        shippingNotificationForShipperButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                StampsAccountSettingsView.this.handleEvent(event);
            }
        });
        deliveryNotificationForShipperButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                StampsAccountSettingsView.this.handleEvent(event);
            }
        });
    }

    protected void createAddressValidation(Composite parent)
    {
        Label addressValidationLabel = new Label(parent, SWT.NONE);
        addressValidationLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        addressValidationLabel.setLayoutData(gd);
        addressValidationLabel.setText("Address Validation:");

        // Both radios have the settings group as parent, which makes SWT keep them mutually
        // exclusive when the user clicks.
        basicAddressValidationRadioButton = new Button(parent, SWT.RADIO);
        basicAddressValidationRadioButton.setText("Basic");

        new Label(parent, SWT.NONE);
        advancedAddressValidationRadioButton = new Button(parent, SWT.RADIO);
        advancedAddressValidationRadioButton.setText("Advanced");

        // SWT sends Selection to the radio being cleared as well as the one being chosen, so one
        // click reaches view listeners twice; listeners should read getSelection rather than count
        // events.
        basicAddressValidationRadioButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                StampsAccountSettingsView.this.handleEvent(event);
            }
        });

        advancedAddressValidationRadioButton.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                StampsAccountSettingsView.this.handleEvent(event);
            }
        });
    }

    protected void createDefaultPackageType( Composite parent )
    {
        Label packageTypeLbl = new Label(parent, SWT.NONE);
        packageTypeLbl.setAlignment(SWT.RIGHT);
        packageTypeLbl.setText("Package Type:");
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        packageTypeLbl.setLayoutData(gd);

        // Read-only combo, so the user can only pick an item, never type one. It starts with two
        // fixed items, which callers can replace through getPackageTypeCombo.
        packageTypeCombo = new SwtCombo(parent, SWT.READ_ONLY);
        packageTypeCombo.setItems(new String[] { "Package Type 1", "Package Type 2" });
        packageTypeCombo.setVisibleItemCount( 20 );

        GridData comboData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        comboData.widthHint = READ_ONLY_COMBO_WIDTH;
        packageTypeCombo.setLayoutData(comboData);

        // Forwards FocusOut rather than Selection, so a new pick reaches view listeners only once
        // the combo loses focus.
        packageTypeCombo.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent( Event e )
            {
                StampsAccountSettingsView.this.handleEvent( e );
            }
        } );
    }

    protected void createDeliveryConfirmationByDefault(Composite parent)
    {
        // Blank cell keeps the checkbox in the value column, as in the other checkbox rows.
        new Label(parent, SWT.NONE);
        deliveryConfirmationCheckButton = new Button( parent, SWT.CHECK );
        deliveryConfirmationCheckButton.setText("Delivery Confirmation");
        deliveryConfirmationCheckButton.addListener( SWT.Selection, new Listener() {
            public void handleEvent( Event event ) {
                StampsAccountSettingsView.this.handleEvent( event );
            }
        } );
    }

    protected void createHiddenPostageByDefault(Composite parent)
    {
        new Label(parent, SWT.NONE);
        hiddenPostageCheckButton = new Button( parent, SWT.CHECK );
        hiddenPostageCheckButton.setText("Hidden Postage");

        hiddenPostageCheckButton.addListener( SWT.Selection, new Listener() {
            public void handleEvent( Event event ) {
                StampsAccountSettingsView.this.handleEvent( event );
            }
        } );
    }

    protected void createDailyShipTime(Composite parent)
    {
        Label dailyShipTimeLabel = new Label(parent, SWT.NONE);
        dailyShipTimeLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        gd.widthHint = LABEL_WIDTH;
        dailyShipTimeLabel.setLayoutData(gd);
        dailyShipTimeLabel.setText("Daily Ship Time:");

        // A nested two-column composite with zero margins keeps the time editor and the Reset
        // button together in the one value cell of the outer grid.
        Composite dailyShipTimeWrapper = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        dailyShipTimeWrapper.setLayout( gl );
        dailyShipTimeWrapper.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        dailyShipTimeEditor = new DBTimeOfDayEditor(dailyShipTimeWrapper, SWT.TIME | SWT.BORDER );
        dailyShipTimeEditor.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        // No listener is attached here; the owner wires the reset action through
        // getResetDailyShipTime.
        resetDailyShipTime = new Button(dailyShipTimeWrapper, SWT.PUSH);
        resetDailyShipTime.setText("Reset");
        resetDailyShipTime.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        // Only focus loss is forwarded, so a changed time reaches view listeners after the user
        // leaves the editor, not while editing.
        dailyShipTimeEditor.addListener( SWT.FocusOut, new Listener() {
            public void handleEvent( Event e )
            {
                StampsAccountSettingsView.this.handleEvent( e );
            }
        } );
    }

    protected void createCustomsFormsFolder(Composite parent)
    {
        Label customFormsLabel = new Label(parent, SWT.NONE);
        customFormsLabel.setAlignment(SWT.RIGHT);
        GridData gd = new GridData( SWT.RIGHT, SWT.CENTER, false, false );
        gd.widthHint = LABEL_WIDTH;
        customFormsLabel.setLayoutData(gd);
        customFormsLabel.setText("Custom Forms Folder:");

        Composite customsFormsWrapper = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        customsFormsWrapper.setLayout( gl );

        GridData gd_customsFormsWrapper = new GridData(SWT.LEFT, SWT.CENTER, true, false);
        // The 500-pixel hint sets the row's preferred width; inside it the text field fills
        // whatever the Browse button leaves.
        gd_customsFormsWrapper.widthHint = 500;
        customsFormsWrapper.setLayoutData( gd_customsFormsWrapper );

        customFormsText = new Text(customsFormsWrapper, SWT.BORDER );
        customFormsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // SWT.NONE gives a plain push button; no action is attached here, and callers add it
        // through getBrowseButton.
        browseButton = new Button(customsFormsWrapper, SWT.NONE);
        browseButton.setText("Browse...");
        browseButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        customFormsText.addListener( SWT.FocusOut, new Listener() {
            public void handleEvent( Event e )
            {
                StampsAccountSettingsView.this.handleEvent( e );
            }
        });
    }

    protected void createEnableTestModeCheckButton(Composite parent) {
        //add test mode checkbox
        new Label(parent, SWT.NONE); //add blank label to fill the column
        testModeCheckButton = new Button( parent, SWT.CHECK );
        testModeCheckButton.setText("Enable test mode");
        testModeCheckButton.addListener( SWT.Selection, new Listener() {
            public void handleEvent( Event event ) {
                StampsAccountSettingsView.this.handleEvent( event );
            }
        } );
    }

    protected void createUseTestEnvironmentCheckButton(Composite parent) {
        // Only developer sessions get this row. Otherwise no cells are added, so the rows below
        // stay aligned, and the field and its getter stay null.
        if( !Application.isDeveloper() )
            return;

        //add test environment checkbox
        new Label(parent, SWT.NONE); //add blank label to fill the column
        useTestEnvironmentCheckBox = new Button( parent, SWT.CHECK );
        useTestEnvironmentCheckBox.setText("Use Test Environment");
        useTestEnvironmentCheckBox.addListener( SWT.Selection, new Listener() {
            public void handleEvent( Event event ) {
                StampsAccountSettingsView.this.handleEvent( event );
            }
        } );
    }


    protected void createUseExpress1ForPriorityMail(Composite parent)
    {
        new Label(parent, SWT.NONE);
        // Wraps within FIELD_WIDTH like the delivery notification box, so the long caption does
        // not widen the grid.
        useExpress1ForPriorityMail = new Button( parent, SWT.WRAP | SWT.CHECK );
        useExpress1ForPriorityMail.setText("Use Express 1 for Priority Mail and Priority Mail Express");
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
        gd.widthHint = FIELD_WIDTH;
        useExpress1ForPriorityMail.setLayoutData(gd);

        useExpress1ForPriorityMail.addListener( SWT.Selection, new Listener() {
            public void handleEvent( Event event )
            {
                StampsAccountSettingsView.this.handleEvent( event );
            }
        } );
    }

    public Button getBrowseButton()
    {
        return browseButton;
    }

    public Button getResetDailyShipTime()
    {
        return resetDailyShipTime;
    }

    public Combo getPackageTypeCombo()
    {
        return packageTypeCombo;
    }

    public DBTimeOfDayEditor getDailyShipTimeEditor()
    {
        return dailyShipTimeEditor;
    }

    public Text getCustomFormsText()
    {
        return customFormsText;
    }

    /**
     * Null check allows for a subclass that skips the test mode row. setSelection fires no
     * Selection event, so loading a value does not notify view listeners.
     */
    public void setTestMode( boolean testMode )
    {
        if( testModeCheckButton != null )
            testModeCheckButton.setSelection( testMode );
    }

    /**
     * Returns null unless Application.isDeveloper() was true when the view was built.
     */
    public Button getUseTestEnvironmentCheckBox() {
        return useTestEnvironmentCheckBox;
    }

    /**
     * Maps one flag onto the radio pair: true selects Advanced and clears Basic, false does the
     * reverse. Set in code, this fires no Selection event.
     */
    public void setStrictAddressValidation( boolean strictAddressValidation )
    {
        if( basicAddressValidationRadioButton != null && advancedAddressValidationRadioButton != null )
        {
            basicAddressValidationRadioButton.setSelection(!strictAddressValidation);
            advancedAddressValidationRadioButton.setSelection(strictAddressValidation);
        }
    }

    public Button getHiddenPostageButton()
    {
        return hiddenPostageCheckButton;
    }

    public Button getDeliveryConfirmationCheckButton()
    {
        return deliveryConfirmationCheckButton;
    }

    public Button getDeliveryNotificationForShipperButton()
    {
        return deliveryNotificationForShipperButton;
    }

    public Button getShippingNotificationForRecipientButton()
    {
        return shippingNotificationForRecipientButton;
    }

    public Button getShippingNotificationForShipperButton()
    {
        return shippingNotificationForShipperButton;
    }

    /**
     * Null is shown as an empty string, and the parent is laid out again so the read-only field
     * resizes to the new text. Does nothing when the meter row was not built.
     */
    public void setMeterNumber( @Nullable String meterNumber )
    {
        if( meterText != null )
        {
            meterText.setText( meterNumber != null ? meterNumber : "" );
            meterText.getParent().layout();
        }
    }
    
    /**
     * Works like setMeterNumber for the balance field: null shows as empty, and the call does
     * nothing if the field is absent.
     */
    public void setAvailablePostage( String postage ) {
        if( availablePostageText != null ) {
            availablePostageText.setText( postage != null ? postage : "" );
            availablePostageText.getParent().layout();
        }
    }

    /**
     * Unlike setTestMode, this does not check for null, so the test mode row must have been built.
     */
    public boolean isTestModeChecked()
    {
        return testModeCheckButton.getSelection();
    }

    /**
     * Returns the Advanced radio, whose selection is the strict flag that
     * setStrictAddressValidation writes.
     */
    public Button getStrictAddressValidationCheckButton()
    {
        return advancedAddressValidationRadioButton;
    }

    public UsernamePasswordView getCredentialsView()
    {
        return credentialsView;
    }

    public FeedbackLabel getAccountStatusFeedback()
    {
        return accountStatusFeedback;
    }

    public SHintText getAccountNameText() {
		return accountNameText;
	}

	/**
	 * The frame is empty when built; callers place their own auto-buy widgets in it.
	 */
	public Group getAutoBuyGroup() {
		return autoBuyGroup;
	}

	public Button getUseExpress1ForPriorityMail() {
		return useExpress1ForPriorityMail;
	}

}
