/*
 * Builds and runs an SWT panel for editing an automated email: the from name, subject, CC, BCC,
 * return address, a styled body and a tracking-number checkbox, plus settings and preview buttons.
 * The constructor chooses one of two layouts, depending on whether the parent is an
 * ActionEditorComposite, and then wires the Insert Variable button. That button rebuilds a popup
 * menu from the current variables list on each click and hands the chosen item's text to
 * insertVariableCallback. Callers read and write field values through the getters and setters and
 * attach their own handlers to the exposed buttons. getSnapshotEmailer copies the current widget
 * state into a new Emailer.
 */
package com.selsavio.email;

import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.scripting.automation.ui.ActionEditorComposite;
import com.selsavio.ui.Colors;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtCombo;
import com.selsavio.util.gui.styledtext.SwtStyledText;
import com.selsavio.util.gui.styledtext.SwtStyledTextModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.AddressException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EmailerSettingsView extends Composite {

	@NotNull
	private static int	COMBO_WIDTH		= CoreUtil.isMac() ? 382 : 397;
	private static int	FIELD_WIDTH		= CoreUtil.isMac() ? 375 : 385;
	private static int	TEXT_WIDTH		= CoreUtil.isMac() ? 457 : 460;
	private static int	MARGIN			= CoreUtil.isMac() ? 8 : 7;		// Margin for labels and input fields
	private static int	MARGIN_BTN		= CoreUtil.isMac() ? 5 : 7;		// Margin for buttons

	private SwtCombo	fromCombo;
	private Text		subjectField;

	private Text		ccField;
	private Text		bccField;
	private SwtCombo	returnAddressCombo;

	private SwtStyledText bodyField;
	private Button	includeTrackingNumbersBelowBodyCheckbox;
	private Button	previewButton;
	private Button	settingsButton;
	private Button	revertButton;
	private Button	saveButton;
	/**
	 * The list starts empty, so the insert menu has no items until setVariables is called; the
	 * list passed in is stored as given and is read again each time the menu opens.
	 */
	private List<String> variables = new ArrayList<String>();
	/**
	 * Stays null until the first click on the insert button; after that it holds the most recently
	 * built popup, which is disposed before the next one is made.
	 */
	@Nullable private Menu insertVariablesMenu;
	private Button	    insertVariableButton;
	/**
	 * Kept as a field because the insert button lives inside this composite, and the menu position
	 * has to be converted from this composite's coordinates.
	 */
	private Composite lineUnderBody;
	
	/**
	 * While this is null, choosing a menu item does nothing.
	 */
	public InsertVariableCallback	insertVariableCallback = null;
	
	/**
	 * wireEvents has to run after the contents are built, because it adds a listener to
	 * insertVariableButton, and both layout methods create that button.
	 */
	public EmailerSettingsView(Composite parent) {
		super(parent, SWT.NONE);
		if (parent instanceof ActionEditorComposite) {
			createContentsRuleAction();
		} else
			createContents();
		
		wireEvents();
	}
	
	/**
	 * Returns the view rather than the shell, and the shell is not opened here, so the caller must
	 * open it through view.getShell(). The final pack() resizes the shell to the view's preferred
	 * size, replacing the earlier 600x500.
	 */
	public static EmailerSettingsView createInShell(Shell parent) {
		Shell shell = new Shell(parent, SWT.MIN | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
		shell.setLayout(new FillLayout());
		shell.setText("Auto Emailer Configuration");
		shell.setSize(600, 500);

		EmailerSettingsView view = new EmailerSettingsView(shell);
		
		shell.pack();
		return view;
	}
	
	private void wireEvents() {
		insertVariableButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showInsertVariablesMenu();
			}
		});
		
	}

	/**
	 * Because the menu is rebuilt from this list on every click, a new list takes effect on the
	 * next click, with no other refresh needed.
	 */
	public void setVariables(List<String> variables) {
		this.variables = variables;
	}

	/**
	 * Standalone layout: a two-column grid with right-aligned labels in the first column and
	 * fields in the second. The description, the body and the button rows span both columns.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = Native.H_SPACING;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = Native.H_MARGIN;
		gridLayout.marginWidth = Native.V_MARGIN;
		setLayout(gridLayout);

		// Description label at top of pane.
		Label description = new Label(this, SWT.WRAP);
		String txt = "";
		txt += "This automator allows you to send a custom email with every shipment. The Body input box below will accept your customer service text, HTML, pasted logo and graphics.\n\n";
		txt += "Click the 'Settings' button to configure your email settings. Contact your internet service provider or system administrator for details on your email settings.";
		description.setText(txt);
		// Spanning two columns with horizontal fill lets the wrapping label take the whole pane
		// width.
		description.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

		Label fromLabel = new Label(this, SWT.NONE);
		GridData gd_fromLabel = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		gd_fromLabel.verticalIndent = 10;
		fromLabel.setLayoutData(gd_fromLabel);
		fromLabel.setText("From Name:");
		
		fromCombo = new SwtCombo(this, SWT.BORDER);
		GridData gd_fromCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_fromCombo.verticalIndent = 10;
		fromCombo.setLayoutData(gd_fromCombo);
		
		Label subjectLabel = new Label(this, SWT.NONE);
		GridData subject_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		subjectLabel.setLayoutData(subject_gd);
		subjectLabel.setText("Subject:");

		subjectField = new Text(this, SWT.BORDER);
		subjectField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label ccLabel = new Label(this, SWT.NONE);
		GridData ccLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		ccLabel.setLayoutData(ccLabel_gd);
		ccLabel.setText("CC:");

		ccField = new Text(this, SWT.BORDER);
		ccField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		Label bccLabel = new Label(this, SWT.NONE);
		GridData bccLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		bccLabel.setLayoutData(bccLabel_gd);
		bccLabel.setText("BCC:");

		bccField = new Text(this, SWT.BORDER);
		bccField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		Label returnAddressLabel = new Label(this, SWT.NONE);
		GridData returnAddressLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		returnAddressLabel.setLayoutData(returnAddressLabel_gd);
		returnAddressLabel.setText("Return Address:");

		returnAddressCombo = new SwtCombo(this, SWT.BORDER);
		returnAddressCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		
		bodyField = new SwtStyledText(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);

		// The body is the only child that grabs extra vertical space, so resizing the window gives
		// all added height to the body.
		GridData bodyField_gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		bodyField.setLayoutData(bodyField_gd);

		lineUnderBody = new Composite(this, SWT.NONE);
		GridData lineUnderBody_gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		lineUnderBody.setLayoutData(lineUnderBody_gd);

		GridLayout lineUnderBodyLayout = new GridLayout();
		lineUnderBodyLayout.horizontalSpacing = Native.H_SPACING;
		// Four cells are used: the checkbox, a spacer spanning 2, and the insert button. The
		// spacer grabs the spare width, which pushes the button to the right edge.
		lineUnderBodyLayout.numColumns = 4;
		lineUnderBodyLayout.marginHeight = 0;
		lineUnderBodyLayout.marginWidth = 0;
		lineUnderBody.setLayout(lineUnderBodyLayout);

		includeTrackingNumbersBelowBodyCheckbox = new Button(lineUnderBody, SWT.CHECK);
		includeTrackingNumbersBelowBodyCheckbox.setText("Include tracking number(s) below body");

		Label emptySpace = new Label(lineUnderBody, SWT.NONE);
		emptySpace.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		
		insertVariableButton = new Button(lineUnderBody, SWT.PUSH);
		insertVariableButton.setText("Insert Variable...");
		insertVariableButton.setLayoutData( new GridData(SWT.RIGHT, SWT.DEFAULT, false, false) );
		
		//
		//	Second Line Input
		//	
		Label EmptyLine = new Label(this, SWT.NONE);
		// The blank full-width label adds one empty row between the body controls and the button
		// row.
		EmptyLine.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		Composite lineUnderBody2 = new Composite(this, SWT.NONE);
		GridData lineUnderBody2_gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		lineUnderBody2.setLayoutData(lineUnderBody2_gd);

		GridLayout lineUnderBody2Layout = new GridLayout();
		lineUnderBody2Layout.horizontalSpacing = Native.H_SPACING;
		// Six cells: Settings (1), a spacer spanning 2, then Preview, Revert and Save. The
		// grabbing spacer separates Settings from the three buttons on the right.
		lineUnderBody2Layout.numColumns = 6;
		lineUnderBody2Layout.marginHeight = 0;
		lineUnderBody2Layout.marginWidth = 0;
		lineUnderBody2.setLayout(lineUnderBody2Layout);

		settingsButton = new Button(lineUnderBody2, SWT.PUSH);
		settingsButton.setText("Settings...");
		// GridData(width, height) sets width and height hints, so each button gets the
		// Native.BUTTON_SML width and its default height.
		settingsButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

		Label emptySpace2 = new Label(lineUnderBody2, SWT.NONE);
		emptySpace2.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		previewButton = new Button(lineUnderBody2, SWT.PUSH);
		previewButton.setText("Preview...");
		previewButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

		revertButton = new Button(lineUnderBody2, SWT.PUSH);
		revertButton.setText("Revert");
		revertButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

		saveButton = new Button(lineUnderBody2, SWT.PUSH);
		saveButton.setText("Save");
		saveButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

	}

	/**
	 * Layout used inside an action editor: zero outer margins, with labels, body and button rows
	 * indented by MARGIN or MARGIN_BTN instead. The body gets a 200-pixel height hint. Only
	 * Settings and Preview are created here, so getRevertButton and getSaveButton return null for
	 * a view built this way.
	 */
	public void createContentsRuleAction() {
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = Native.H_SPACING;
		gl.verticalSpacing = 5;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		setLayout(gl);

		// On Mac this composite and both button rows get the same fixed RGB background, so the
		// rows blend with the pane.
		if ( CoreUtil.isMac() ) {
			Colors colors = Colors.getInstance();
			setBackground( colors.colorWithRGB(235, 235, 235 ) );
		}

		Label fromLabel = new Label(this, SWT.NONE);
		GridData gd_fromLabel = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		gd_fromLabel.verticalIndent = 10;
		gd_fromLabel.horizontalIndent = MARGIN;
		fromLabel.setLayoutData(gd_fromLabel);
		fromLabel.setText("From Name:");
		
		fromCombo = new SwtCombo(this, SWT.BORDER);
		GridData gd_fromCombo = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd_fromCombo.verticalIndent = 7;
		fromCombo.setLayoutData(gd_fromCombo);
		
		Label subjectLabel = new Label(this, SWT.NONE);
		GridData subject_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		subject_gd.horizontalIndent = MARGIN;
		subjectLabel.setLayoutData(subject_gd);
		subjectLabel.setText("Subject:");

		subjectField = new Text(this, SWT.BORDER);
		GridData gd_subjectField = new GridData(SWT.FILL, SWT.CENTER, true, false);
		subjectField.setLayoutData(gd_subjectField);

		Label ccLabel = new Label(this, SWT.NONE);
		GridData ccLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		ccLabel_gd.horizontalIndent = MARGIN;
		ccLabel.setLayoutData(ccLabel_gd);
		ccLabel.setText("CC:");

		ccField = new Text(this, SWT.BORDER);
		GridData gd_cc = new GridData(SWT.FILL, SWT.CENTER, true, false);
		ccField.setLayoutData(gd_cc);
		
		Label bccLabel = new Label(this, SWT.NONE);
		GridData bccLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		bccLabel_gd.horizontalIndent = MARGIN;
		bccLabel.setLayoutData(bccLabel_gd);
		bccLabel.setText("BCC:");

		bccField = new Text(this, SWT.BORDER);
		GridData bcc_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		bccField.setLayoutData(bcc_gd);
		
		Label returnAddressLabel = new Label(this, SWT.NONE);
		GridData returnAddressLabel_gd = new GridData(SWT.TRAIL, SWT.CENTER, false, false);
		returnAddressLabel_gd.horizontalIndent = MARGIN;
		returnAddressLabel.setLayoutData(returnAddressLabel_gd);
		returnAddressLabel.setText("Return Address:");

		returnAddressCombo = new SwtCombo(this, SWT.BORDER);
		GridData returnAddress_gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		returnAddressCombo.setLayoutData(returnAddress_gd);
		
		bodyField = new SwtStyledText(this, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);

		GridData bodyField_gd = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		bodyField_gd.heightHint = 200;
		bodyField_gd.horizontalIndent = MARGIN;
		bodyField.setLayoutData(bodyField_gd);

		lineUnderBody = new Composite(this, SWT.NONE);
		GridData lineUnderBody_gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		lineUnderBody_gd.horizontalIndent = MARGIN_BTN;
		lineUnderBody.setLayoutData(lineUnderBody_gd);

		GridLayout lineUnderBodyLayout = new GridLayout();
		lineUnderBodyLayout.horizontalSpacing = Native.H_SPACING;
		// Three cells: the checkbox, a spacer spanning 2, and the insert button, which is
		// left-aligned in its cell.
		lineUnderBodyLayout.numColumns = 3;
		lineUnderBodyLayout.marginHeight = 0;
		lineUnderBodyLayout.marginWidth = 0;
		lineUnderBody.setLayout(lineUnderBodyLayout);

		if ( CoreUtil.isMac() ) {
			Colors colors = Colors.getInstance();
			lineUnderBody.setBackground( colors.colorWithRGB(235, 235, 235 ) );
		}

		includeTrackingNumbersBelowBodyCheckbox = new Button(lineUnderBody, SWT.CHECK);
		includeTrackingNumbersBelowBodyCheckbox.setText("Include tracking number(s) below body");

		Label emptySpace = new Label(lineUnderBody, SWT.NONE);
		emptySpace.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));
		
		insertVariableButton = new Button(lineUnderBody, SWT.PUSH);
		insertVariableButton.setText("Insert Variable...");
		GridData insertBtn_gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		insertVariableButton.setLayoutData( insertBtn_gd );
		
		//
		//	Second Line Input
		//	
		Label EmptyLine = new Label(this, SWT.NONE);
		EmptyLine.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		Composite lineUnderBody2 = new Composite(this, SWT.NONE);
		GridLayout lineUnderBody2Layout = new GridLayout();
		lineUnderBody2Layout.horizontalSpacing = Native.H_SPACING;
		// Four cells: Settings (1), a spacer spanning 2, and Preview, which the grabbing spacer
		// pushes to the right.
		lineUnderBody2Layout.numColumns = 4;
		lineUnderBody2Layout.marginHeight = 0;
		lineUnderBody2Layout.marginWidth = 0;

		GridData lineUnderBody2_gd = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		lineUnderBody2_gd.horizontalIndent = MARGIN_BTN;
		lineUnderBody2.setLayoutData(lineUnderBody2_gd);
		lineUnderBody2.setLayout(lineUnderBody2Layout);

		if ( CoreUtil.isMac() ) {
			Colors colors = Colors.getInstance();
			lineUnderBody2.setBackground( colors.colorWithRGB(235, 235, 235 ) );
		}

		settingsButton = new Button(lineUnderBody2, SWT.PUSH);
		settingsButton.setText("Settings...");
		settingsButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

		Label emptySpace2 = new Label(lineUnderBody2, SWT.NONE);
		emptySpace2.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false, 2, 1));

		previewButton = new Button(lineUnderBody2, SWT.PUSH);
		previewButton.setText("Preview...");
		previewButton.setLayoutData(new GridData(Native.BUTTON_SML, SWT.DEFAULT));

		// This composite has no children and spans both columns, adding a final row whose height
		// comes from its one-pixel layout margins.
		Composite lineUnderBody3 = new Composite(this, SWT.NONE);
		lineUnderBody3
			.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1) );
	
		GridLayout lineUnderBody3Layout = new GridLayout();
		lineUnderBody3Layout.horizontalSpacing = Native.H_SPACING;
		lineUnderBody3Layout.numColumns = 4;
		lineUnderBody3Layout.marginHeight = 1;
		lineUnderBody3Layout.marginWidth = 0;
		lineUnderBody3.setLayout(lineUnderBody3Layout);
		
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * The old menu is disposed first, so repeated clicks keep only one popup alive. The button's
	 * bounds are relative to lineUnderBody, so that composite converts them. For example, a button
	 * at x=300, y=4 with height 25 gives the local point (300, 29), which becomes the screen point
	 * just below the button's lower-left corner.
	 */
	public void showInsertVariablesMenu() {
		if ( insertVariablesMenu != null ) {
			insertVariablesMenu.dispose();
			insertVariablesMenu = null;
		}
		
		insertVariablesMenu = new Menu( getShell(), SWT.POP_UP );
		fillInsertVariablesMenu();
		
		Rectangle rect = insertVariableButton.getBounds();
		Point pt = new Point(rect.x, rect.y + rect.height);
		pt = lineUnderBody.toDisplay(pt);
		insertVariablesMenu.setLocation(pt.x, pt.y);
		insertVariablesMenu.setVisible(true);
	}

	/**
	 * Expects insertVariablesMenu to have been created already, as showInsertVariablesMenu does
	 * just before this call. An empty variables list yields an empty popup.
	 */
	public void fillInsertVariablesMenu() {
		for ( String variable : variables ) {
			MenuItem menuItem = new MenuItem(insertVariablesMenu, SWT.PUSH);
			menuItem.setText(variable);
			menuItem.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					insertVariableMenuItemClicked(e);
				}
			});
		}
	}
	
	/**
	 * The listener sits on the MenuItem itself, so e.widget is that item. Its full text is passed
	 * on unchanged; with the demo list, the callback receives "SHIP_VIA - Ship Via, e.g. UPS
	 * OnLine" as one string.
	 */
	public void insertVariableMenuItemClicked(SelectionEvent e) {
		MenuItem menuItem = (MenuItem) e.widget;
		String variable = menuItem.getText();
		if ( insertVariableCallback != null ) {
			insertVariableCallback.insertVariable(variable);
		}
			
	}
	
	/**
	 * Standalone demo with a console-printing callback. Setting the callback and variables after
	 * open() works because the menu reads both only when clicked.
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setSize(320, 200);
		shell.setLocation(200, 200);
		EmailerSettingsView dlg = new EmailerSettingsView(shell);

		shell.open();
		dlg.insertVariableCallback = new InsertVariableCallback() {
			
			@Override
			public void insertVariable(String variable) {
				System.out.println("Insert variable " + variable);
			}
		};
		
		dlg.setVariables( Arrays.asList("SHIP_VIA - Ship Via, e.g. UPS OnLine") );

		// Standard SWT event loop: it dispatches pending events and sleeps when none are queued,
		// until the shell is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		shell.dispose();
	}

	/**
	 * Builds a new model from the body's current text and style ranges each call, so later edits
	 * to the widget do not change a returned model.
	 */
	public SwtStyledTextModel getBody() {
		return new SwtStyledTextModel( getBodyField().getText(), getBodyField().getStyleRanges() );
	}

	/**
	 * The text is set first because replacing StyledText content discards its existing styles.
	 * Applying the ranges afterwards keeps them and makes them index into the new text.
	 */
	public void setBody( SwtStyledTextModel model ) {
		getBodyField().setText( DBString.of( model.getText() ).toString("") );
		getBodyField().setStyleRanges( model.getStyleRanges() );
	}

	public String getFrom() {
		return fromCombo.getText();
	}

	/**
	 * Like the other string setters, this passes the value through DBString with an empty-string
	 * default before putting it in the widget.
	 */
	public void setFrom( String fromName ) {
		getFromCombo().setText( DBString.of( fromName ).toString("") );
	}
	
	public String getSubject() {		
		return subjectField.getText();
	}
	
	public void setSubject( String subject ) {		
		subjectField.setText( DBString.of( subject ).toString("") );
	}
	
	public String getCC() {
		return ccField.getText();
	}
	
	public void setCC( String cc ) {
		ccField.setText( DBString.of( cc ).toString("") );
	}
	
	public String getBCC() {
		return bccField.getText();
	}
	
	public void setBCC( String bcc) {
		bccField.setText( DBString.of( bcc ).toString("") );
	}

	public String getReturnAddress() {
		return returnAddressCombo.getText();
	}
	
	public void setReturnAddress( String returnAddress ) {
		returnAddressCombo.setText( DBString.of( returnAddress ).toString("") );
	}
	
	public boolean isIncludeTrackingNumbersBelowBody() {
		return includeTrackingNumbersBelowBodyCheckbox.getSelection();
	}

	/**
	 * Changes only the checkbox state; getSnapshotEmailer reads it back through
	 * isIncludeTrackingNumbersBelowBody.
	 */
	public void setIncludeTrackingNumbersBelowBody( boolean includeTracking) {
		includeTrackingNumbersBelowBodyCheckbox.setSelection( includeTracking );
	}
	
	public SwtCombo getFromCombo() {
		return fromCombo;
	}

	public SwtCombo getReturnAddressCombo() {
		return returnAddressCombo;
	}

	public Button getPreviewButton() {
		return previewButton;
	}
	
	public Button getSettingsButton() {
		return settingsButton;
	}
	
	public Button getRevertButton() {
		return revertButton;
	}
	
	public Button getSaveButton() {
		return saveButton;
	}

	public SwtStyledText getBodyField() {
		return bodyField;
	}

	public Text getSubjectField() {
		return subjectField;
	}

	public Text getCcField() {
		return ccField;
	}
	
	public Text getBccField() {
		return bccField;
	}	

	public Button getIncludeTrackingNumbersBelowBodyCheckbox() {
		return includeTrackingNumbersBelowBodyCheckbox;
	}
	
	/**
	 * Creates a fresh Emailer from the widgets on each call. Addresses are checked in the order
	 * CC, BCC, reply-to, and the first AddressException stops the method. If CC and BCC are both
	 * invalid, the message names only CC, and the body and tracking flag are never copied.
	 */
	public Emailer getSnapshotEmailer() throws AutomationException {
		Emailer emailer = new Emailer();
		emailer.setFromName( getFrom() );
		emailer.setSubject( getSubject() );

		try {
			emailer.setCC( getCC() );
		} catch (AddressException e) {
			throw new AutomationException( "Invalid cc address.", e );
		}
		
		try {
			emailer.setBCC( getBCC() );
		} catch (AddressException e) {
			throw new AutomationException( "Invalid bcc address.", e );
		}
		
		try {
			emailer.setReplyTo( getReturnAddress() );
		} catch (AddressException e) {
			throw new AutomationException( "Invalid reply to address.", e );
		}
		
		emailer.setBody( getBody() );
		emailer.setIncludeTracking( isIncludeTrackingNumbersBelowBody() );

		return emailer;
	}

	/**
	 * Lets the owner decide how a chosen variable string is placed, such as into the body; the
	 * view only reports which item was picked.
	 */
	public interface InsertVariableCallback {
		void insertVariable( String variable );
	}
	
}
