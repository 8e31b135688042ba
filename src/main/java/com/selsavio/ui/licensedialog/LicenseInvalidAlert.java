/*
 * Builds a modal alert that says the license key is invalid. The alert has a Close button and,
 * unless HIDE_REACTIVATE is set in the custom style, a Reactivate button that becomes the default
 * button. The widgets are built in the constructor, so the getters work before open. open lays
 * out, packs, shows and centers the shell, then calls SwtThread.blockUntilDisposed before
 * returning result. Button handling is left to whoever attaches listeners.
 */
package com.selsavio.ui.licensedialog;

import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class LicenseInvalidAlert
{
	/**
	 * Bit flags for customStyle, tested with a mask in createContents; NONE shows both buttons.
	 */
	public static int NONE = 0x00;
	public static int HIDE_REACTIVATE = 0x01;

	private Shell parent;
	private int style;
	private Button reactivate;
	private Button closeButton;
	protected Shell shell;
	protected Object result;

	/**
	 * Flags defined by this class, kept apart from the SWT style bits passed to the Shell.
	 */
	private int customStyle;

	public LicenseInvalidAlert(Shell parent, int style, int customStyle)
	{
		this.parent = parent;
		this.style = style;
		this.customStyle = customStyle;

		// The widgets exist right after construction, so a controller can attach listeners before
		// calling open.
		createContents();
	}

	public LicenseInvalidAlert(Shell parent)
	{
		// Uses a modal dialog frame and no custom flags.
		this(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL, LicenseInvalidAlert.NONE);
	}

	public Object open()
	{
		// Layout and pack run first so that the shell has its final size before it is shown and
		// centered.
		shell.layout(true);
		shell.pack(true);
		shell.open();
		SGuiUtil.centerShellRelative(shell, null);
		SwtThread.blockUntilDisposed(shell);

		return result;
	}

	private void createContents()
	{
		shell = new Shell(parent, style);
		shell.setText("License Alert");
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 10;
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = 15;
		gridLayout.marginWidth = 15;
		shell.setLayout(gridLayout);

		Label icon = new Label(shell, SWT.NONE);
		Display display = shell.getDisplay();
		icon.setImage(display.getSystemImage(SWT.ICON_QUESTION));

		Label mess = new Label(shell, SWT.WRAP);
		mess.setText("The specified key is not valid or has expired. " +
			"Please contact Acme Parcel at 1-800-555-0199.");

		GridData messGridData = new GridData();
		// The width hint makes the wrapped message break at 350 pixels instead of growing wide.
		messGridData.widthHint = 350;
		messGridData.verticalAlignment = SWT.TOP;
		mess.setLayoutData(messGridData);

		// Filler in the icon column so that the button row sits under the message.
		new Label(shell, SWT.NONE);

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.numColumns = 2;
		composite.setLayout(gridLayout_1);

		GridData gData = new GridData();
		gData.grabExcessHorizontalSpace = true;
		// Aligns Close to the bottom-right of its cell, 80 pixels wide.
		gData.horizontalAlignment = GridData.END;
		gData.grabExcessVerticalSpace = true;
		gData.verticalAlignment = GridData.END;
		gData.widthHint = 80;

		closeButton = new Button(composite, SWT.NONE);
		closeButton.setLayoutData(gData);
		closeButton.setText("Close");

		// This mask test decides the Reactivate button. With customStyle 0x01, 0x01 & 0x01 equals
		// 0x01, so the button is skipped and reactivate stays null; with 0x00 the button is
		// created.
		if ((customStyle & LicenseInvalidAlert.HIDE_REACTIVATE) != LicenseInvalidAlert.HIDE_REACTIVATE)
		{
			reactivate = new Button(composite, SWT.NONE);

			GridData gData1 = new GridData();
			gData1.grabExcessHorizontalSpace = true;
			gData1.horizontalAlignment = GridData.END;
			gData1.grabExcessVerticalSpace = true;
			gData1.verticalAlignment = GridData.END;
			gData1.widthHint = 120;
			reactivate.setLayoutData(gData1);
			reactivate.setText("Reactivate");

			// Enter presses Reactivate when it exists; otherwise no default button is set.
			shell.setDefaultButton(reactivate);
		}
	}

	public Button getCloseButton()
	{
		return closeButton;
	}

	/**
	 * Returns null when HIDE_REACTIVATE was set.
	 */
	public Button getReactivate()
	{
		return reactivate;
	}
}
