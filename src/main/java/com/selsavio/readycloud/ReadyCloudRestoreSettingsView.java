/*
 * Defines the Restore Settings window: a prompt label, a read-only drop-down of backups, and a
 * Restore button set as the shell's default. The combo and the button are protected fields that
 * ReadyCloudRestoreSettingsController fills and wires; the view itself holds no data or listeners.
 * A main method opens the window on its own with sample entries so the layout can be previewed.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SwtCombo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ReadyCloudRestoreSettingsView extends Shell {
	
	/**
	 * Widget that shows the list of backups. 
	 */
	protected SwtCombo settingsCombo;
	
	/**
	 * Button that restores the selected settings.
	 */
	protected Button restoreButton;
	
	/** Width of the fields */
	private static final int FIELD_WIDTH = CoreUtil.isMac() ? 170 : 200;
	
	/**
	 * Creates an instance of this class.
	 * 
	 * @param shell Parent shell.
	 * @param style This shell's style.
	 */
	public ReadyCloudRestoreSettingsView(Shell shell, int style) {
		super(shell, style);
		setText("Restore Settings");
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = Native.H_MARGIN;
		layout.marginHeight = Native.V_MARGIN;
		this.setLayout(layout);
		createContents();
	}

	/**
	 * Creates the shell's contents.
	 */
	private void createContents() {
		addSettingsLabel();
		addSettingsCombo();
		
		// This empty label grabs the extra vertical space, pushing the Restore button to the
		// bottom of the window when it is resized.
		Label spring = new Label(this, SWT.NONE);
		spring.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, true));
		
		addRestoreButton();
		// Making Restore the default button lets the Return key trigger it.
		setDefaultButton(restoreButton);
	}

	private void addSettingsLabel() {
		Label label = new Label(this, SWT.NONE);
		label.setText("Choose the settings to restore:");
		GridData gridData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gridData.widthHint = FIELD_WIDTH;
		label.setLayoutData(gridData);
	}
	
	private void addSettingsCombo() {
		settingsCombo = new SwtCombo(this, SWT.READ_ONLY | SWT.DROP_DOWN);

		GridData gridData = new GridData(SWT.CENTER, SWT.TOP, false, false);
		gridData.verticalIndent = 5;
		gridData.widthHint = FIELD_WIDTH;
		settingsCombo.setLayoutData(gridData);
	}

	/**
	 * Creates Restore button.
	 */
	private void addRestoreButton() {
		restoreButton = new Button(this, SWT.NONE);
		GridData gridData = new GridData(SWT.CENTER, SWT.BOTTOM, true, false);
		restoreButton.setLayoutData(gridData);
		restoreButton.setText("Restore");
	}
	
	/**
	 * @see org.eclipse.swt.widgets.Widget#checkSubclass()
	 */
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
	/**
	 * Standalone preview: opens the shell with ten identical sample entries and runs its own event
	 * loop until the window is closed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			ReadyCloudRestoreSettingsView shell = new ReadyCloudRestoreSettingsView(display.getActiveShell(), SWT.TITLE | SWT.CLOSE);
			
			for (int i = 0; i < 10; i++) {
				shell.settingsCombo.add("2014-10-23 at 16:21:28");
			}
			
			shell.settingsCombo.select(0);
			
			shell.open();
			shell.layout();
			// Standard SWT loop: dispatch pending events, and sleep when none are queued.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
