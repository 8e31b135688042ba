/*
 * Builds the address-validation window as a three-column grid. An icon and a wrapping message sit
 * on top, read-only original and suggested address panes come next, and a right-aligned row holds
 * the Close, Bypass, Bypass All, Accept and Accept All buttons. It holds no logic of its own:
 * AddressUpdateController fills in the text and panes and attaches listeners through the protected
 * getters. main opens the window on its own with its own event loop.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.ui.Images;
import com.selsavio.util.gui.SwtAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AddressUpdateShell extends Shell {
	private Button closeButton;
	private Button acceptAllButton;
	private Button acceptButton;
	private Button ignoreAllButton;
	private Button ignoreButton;
	private SwtAddress suggestedAddress;
	private SwtAddress originalAddress;
	private Label youHaveXLabel;

	/** 
	 * Launch the application.
	 * @param args
	 */
	public static void main(String args[]) {
		try {
			Display display = Display.getDefault();
			// With no active shell the parent is null and the window opens as a top-level shell.
			AddressUpdateShell window = new AddressUpdateShell(display.getActiveShell(), SWT.SHELL_TRIM);
			window.open();
			window.layout();
			// Standard SWT loop: it dispatches pending events and sleeps when none are queued,
			// until the window is disposed.
			while (!window.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Create the shell.
	 * @param parent
	 * @param style
	 */
	public AddressUpdateShell(Shell parent, int style) {
		super(parent, style);
		setText("Address Validation");
		createContents();

		// Sizes the shell to its preferred size; the controller packs again after filling in the
		// text.
		this.pack();
	}

	/**
	 * Create contents of the shell.
	 */
	protected void createContents() {
		GridLayout gridLayout = new GridLayout();
		// Row one holds the icon, then the message spanning two columns. Row two holds the
		// original pane spanning two columns and the suggested pane in the third. Row three holds
		// a spacer under the icon, then the button bar spanning the last two columns.
		gridLayout.numColumns = 3;
		gridLayout.horizontalSpacing = 10;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);
		
		Label iconLabel = new Label(this, SWT.NONE);
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/Addressbook.png"));
		
		this.youHaveXLabel = new Label(this, SWT.WRAP);
		GridData gd_youHaveXLabel = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		// A 300-pixel width hint makes long messages wrap instead of widening the shell.
		gd_youHaveXLabel.widthHint = 300;
		this.youHaveXLabel.setLayoutData(gd_youHaveXLabel);
		// The controller's refreshUi replaces this text each time it runs.
		this.youHaveXLabel.setText("You have X orders with pending address updates.");
		
		Group originalGroup = new Group(this, SWT.NONE);
		originalGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		originalGroup.setText("Original Address");
		GridLayout gl_originalGroup = new GridLayout(1, false);
		originalGroup.setLayout(gl_originalGroup);
		
		this.originalAddress = new SwtAddress(originalGroup, SWT.NONE);
		// Both panes are display-only; the user chooses between them with the buttons, not by
		// editing.
		this.originalAddress.setEditable(false);
		GridData gd_originalAddress = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.originalAddress.setLayoutData(gd_originalAddress);
		
		Group suggestedGroup = new Group(this, SWT.NONE);
		suggestedGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		suggestedGroup.setText("Suggested Address");
		GridLayout gl_suggestedGroup = new GridLayout(1, false);
		suggestedGroup.setLayout(gl_suggestedGroup);
		
		this.suggestedAddress = new SwtAddress(suggestedGroup, SWT.NONE);
		this.suggestedAddress.setEditable(false);
		GridData gd_suggestedAddress = new GridData(SWT.FILL, SWT.FILL, true, true);
		this.suggestedAddress.setLayoutData(gd_suggestedAddress);
		// The empty label fills the first column so the button bar starts in column two.
		new Label(this, SWT.NONE);

		Composite buttonComposite = new Composite(this, SWT.NONE);
		GridData gd_buttonComposite = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1);
		gd_buttonComposite.verticalIndent = 10;
		buttonComposite.setLayoutData(gd_buttonComposite);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		// Five columns keep all five buttons on one row.
		gridLayout_1.numColumns = 5;
		buttonComposite.setLayout(gridLayout_1);

		closeButton = new Button(buttonComposite, SWT.NONE);
		closeButton.setText("Close");

		this.ignoreButton = new Button(buttonComposite, SWT.NONE);
		// The action buttons share a 100-pixel width; Close keeps its natural size.
		this.ignoreButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		this.ignoreButton.setText("Bypass");
		
		this.ignoreAllButton = new Button(buttonComposite, SWT.NONE);
		this.ignoreAllButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		this.ignoreAllButton.setText("Bypass All");

		this.acceptButton = new Button(buttonComposite, SWT.NONE);
		this.acceptButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		// Pressing Enter in the shell triggers Accept.
		this.setDefaultButton(this.acceptButton);
		this.acceptButton.setText("Accept");
		
		this.acceptAllButton = new Button(buttonComposite, SWT.NONE);
		this.acceptAllButton.setLayoutData(new GridData(100, SWT.DEFAULT));
		this.acceptAllButton.setText("Accept All");
	}

	/**
	 * Without this empty override, Shell rejects the subclass and construction throws.
	 */
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Label getYouHaveXLabel() {
		return this.youHaveXLabel;
	}
	
	protected SwtAddress getOriginalAddress() {
		return originalAddress;
	}
	
	protected SwtAddress getSuggestedAddress() {
		return suggestedAddress;
	}
	
	protected Button getIgnoreButton() {
		return ignoreButton;
	}
	
	protected Button getIgnoreAllButton() {
		return ignoreAllButton;
	}
	
	protected Button getAcceptButton() {
		return acceptButton;
	}
	
	protected Button getAcceptAllButton() {
		return acceptAllButton;
	}
	
	protected Button getCloseButton()  {
		return closeButton;
	}
	
}
