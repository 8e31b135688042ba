/*
 * SWT composite for the address validation settings: a single-column layout whose options group
 * holds the restriction check box, with per-module check boxes appended below it. The controllers
 * own the behaviour and values; this class only creates and lays out widgets.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class SettingsView extends Composite
{
	@NotNull
	private final Composite optionsGroup;
	public Button perShipViaAV;

	public SettingsView(Composite parent, int style)
	{
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = Native.H_MARGIN;
		gridLayout.marginHeight = Native.V_MARGIN;
		gridLayout.horizontalSpacing = Native.H_SPACING;
		gridLayout.verticalSpacing = Native.V_SPACING;
		setLayout(gridLayout);

		optionsGroup = new Composite(this, SWT.NONE);
		GridLayout optionsGroupLayout = new GridLayout(1, false);
		optionsGroupLayout.marginWidth = 0;
		optionsGroupLayout.marginHeight = 0;
		optionsGroup.setLayout(optionsGroupLayout);

		// Empty label acting as a spacer row beneath the options group.
		new Label(this, SWT.NONE);

		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		perShipViaAV = new Button(optionsGroup, SWT.CHECK);
		perShipViaAV.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		perShipViaAV.setText("Restrict automatic Address Validation to Selected Shippers:");
	}

	public Button addSkipAVForModuleButton(String title)
	{
		Button applyAVForModuleButton = new Button(optionsGroup, SWT.CHECK);
		GridData buttonGridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// Indented 20 pixels so module boxes sit visually under the restriction check box.
		buttonGridData.horizontalIndent = 20;
		applyAVForModuleButton.setLayoutData(buttonGridData);
		applyAVForModuleButton.setText(title);
		return applyAVForModuleButton;
	}

	/**
	 * Builds a titled, closable shell holding a new view and packs it, but does not open it; the
	 * caller gets the view and reaches the shell through it.
	 */
	public static SettingsView createInShell(Shell parent)
	{
		final Shell shell = new Shell(parent, SWT.TITLE | SWT.CLOSE);
		shell.setLayout(new FillLayout());
		shell.setText("Address Validation Settings");
		final SettingsView view = new SettingsView(shell, SWT.NONE);
		shell.pack();
		return view;
	}
}
