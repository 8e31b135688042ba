/*
 * Modal SWT dialog where the user enters the OrderMotion HTTPBizID and toggles item attribute
 * import, item unit weight import and use of the imported box weight. open builds the widgets,
 * fills them from OrderMotionSettings, then runs an event loop until the shell is disposed. OK
 * writes all four values back to OrderMotionSettings before closing, and Cancel closes without
 * saving anything.
 */
package com.selsavio.plugins.modules.ordermotion;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class OrderMotionSettingsDialog extends Dialog {
	private Shell shell;

	private Button okButton;
	private Button cancelButton;
	private Text bizIDText;
	private Button importAttrButton;
	/**
	 * Taken from the parent shell so open can run this display's event loop.
	 */
	private final Display display;
	private Button importItemWeightButton;
	private Button useImportedWeightButton;

    public OrderMotionSettingsDialog (@NotNull Shell parent) {
        // Application modal, so the application's other windows take no input while this dialog is
        // open.
        super(parent,
			  SWT.APPLICATION_MODAL |
			  SWT.DIALOG_TRIM);
		display = parent.getDisplay();
    }

    private void doCancel () {
        // Disposing the shell ends the loop in open; no setting is changed.
        shell.dispose();
    }

    private void doOK () {
    	// Each value is saved as shown, so an empty text field stores an empty HTTPBizID, which
    	// isConfigured treats as unconfigured.
    	OrderMotionSettings.setHTTPBizId(bizIDText.getText());
    	OrderMotionSettings.setImportItemAttr(importAttrButton.getSelection());
		OrderMotionSettings.setUseImportedWeight(useImportedWeightButton.getSelection());
		OrderMotionSettings.setImportItemWeight(importItemWeightButton.getSelection());

        // Disposing after saving ends the event loop in open, which then returns.
        shell.dispose();
    }

    private void fillInData () {
    	// For an unconfigured account the HTTPBizID field stays empty; the checkboxes show the
    	// options' defaults, so an unset box-weight option starts checked.
    	if (OrderMotionSettings.isConfigured()) {
    		bizIDText.setText(OrderMotionSettings.getHTTPBizId());
		}
		importAttrButton.setSelection(OrderMotionSettings.getImportItemAttr());
		useImportedWeightButton.setSelection(OrderMotionSettings.doesUseImportedWeight());
		importItemWeightButton.setSelection(OrderMotionSettings.doesImportItemWeight());
    }

    private void initWidgets () {
		shell = new Shell (getParent(), getStyle());
		shell.setImage(SGuiUtil.getIconForShell());
		shell.setText("OrderMotion Account Settings");

		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.verticalSpacing = 10;
		// Three columns: the icon, then the description spanning two; later empty labels fill
		// cells so the group and buttons land in the intended columns.
		gridLayout.numColumns = 3;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		shell.setLayout(gridLayout);

		Label icon = new Label(shell, SWT.NONE);
		byte[] imgData = CoreUtil.readFileFromJar("/com/selsavio/images/icons/Gear30.png");
		// The icon bytes are read from the jar and decoded into an Image on this dialog's display.
		icon.setImage(new Image(display, new ByteArrayInputStream(imgData)));
		icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

		Label description = new Label(shell, SWT.WRAP);
		description.setText("ReadyShipper needs a special access number to "
			+ "communicate with OrderMotion. This number is called a HTTPBizID. "
			+ "This is not the same number as your normal BizID. Please contact Order Motion "
			+ "to find the number for your account, and then copy and paste it below.");
		FormData data = new FormData();
		data.top = new FormAttachment(0);
		data.bottom = new FormAttachment(100);
		GridData gd_description = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		// A width hint of 400 makes the wrapping label break its text at that width instead of
		// growing into one long line.
		gd_description.widthHint = 400;
		description.setLayoutData(gd_description);

		// Fills the first column of the next row, so the group starts in the second column and
		// spans two.
		new Label(shell, SWT.NONE);
				
		Group group = new Group(shell, SWT.NONE);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		group.setLayout(gridLayout_1);
		group.setText("Account Settings");

		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, true, 2, 1);
		
		group.setLayoutData(gridData);

		Label bizIDLabel = new Label(group, SWT.NONE);
		bizIDLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		bizIDLabel.setText("HTTPBizID:");

		bizIDText = new Text(group, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
		bizIDText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 10, 15));

		importAttrButton = new Button(group, SWT.CHECK);
		importAttrButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		importAttrButton.setText("Import Item Attributes");
		importAttrButton.setToolTipText("Select this option to import additional attributes.  The attributes will be appended to the item description, visible in the Order Inspector.");

		new Label(group, SWT.NONE);
		importItemWeightButton = new Button(group, SWT.CHECK);
		importItemWeightButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		importItemWeightButton.setText("Import Item Unit Weight");
		importItemWeightButton.setToolTipText("Select this option to import item unit weight.");

		new Label(group, SWT.NONE);
		useImportedWeightButton = new Button(group, SWT.CHECK);
		useImportedWeightButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		useImportedWeightButton.setText("Use Imported Box Weight");
		useImportedWeightButton.setToolTipText("Select this option to use the box weight obtained from OrderMotion.  Uncheck this if the box weight is imported incorrectly as 0.0 lbs.");

		// Fills the first column of the button row, so Cancel and OK sit in the second and third
		// columns.
		new Label(shell, SWT.NONE);

		cancelButton = new Button (shell, SWT.PUSH);
		cancelButton.setText ("Cancel");
		GridData gd_cancelButton = new GridData(SWT.RIGHT, SWT.BOTTOM, true, false);
		gd_cancelButton.widthHint = 80;
		cancelButton.setLayoutData(gd_cancelButton);
		Native.setSizeButton(cancelButton, Native.BUTTON_SML);

		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doCancel();
			}
		});

		okButton = new Button(shell, SWT.PUSH);
		okButton.setText ("OK");
		GridData gd_okButton = new GridData(80, SWT.DEFAULT);
		gd_okButton.verticalIndent = 10;
		okButton.setLayoutData(gd_okButton);
		Native.setSizeButton(okButton, Native.BUTTON_SML);
		
		shell.setDefaultButton(okButton);
		
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doOK();
			}
		});

		// Packing sizes the shell to its widgets before it is centered over the parent.
		shell.pack();
		SGuiUtil.centerShellRelative(shell, getParent());
    }

    public void open () {
    	// initWidgets must run before fillInData, since fillInData sets the widgets it creates.
    	initWidgets();
    	fillInData();
    	shell.open ();
		
		while (!shell.isDisposed()) {
			// Blocks the caller, dispatching events and sleeping when none are waiting, until OK,
			// Cancel or closing the window disposes the shell.
			if (!display.readAndDispatch()) display.sleep();
		}
    }
}
