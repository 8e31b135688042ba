/*
 * Header row of six column captions above the rule rows, laid out in a six-column grid with no
 * margins. The first two captions are links whose "?" opens HTML help read from the jar. The
 * adjust methods let the owner change each caption's width hint so the header lines up with the
 * row columns; a change shows on the next layout of this composite.
 */
package com.selsavio.plugins.modules.shiptype.ui;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.help.HelpController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

public class RulesHeader extends Composite {
	@NotNull private final Link freeShipping;
	private final Link weight;
	private final Label carrier;
	private final Label ground;
	private final Label packageType;
    private final Label packaging;

	/**
	 * Default pixel widths differ between Mac and other platforms, so the captions line up with
	 * the platform's native field sizes.
	 */
	private static final int TEXT_FIELD_WIDTH = CoreUtil.isMac() ? 115 : 127;
    private static final int WEIGHT_FIELD_WIDTH = CoreUtil.isMac() ? 156 : 177;
	private static final int FIELD_WIDTH = CoreUtil.isMac() ? 125 : 128;


	public RulesHeader(Composite parent, int style) {
		super(parent, style);

		// One grid column per caption, with zero margins, so the first caption sits flush with the
		// rows below.
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		freeShipping = new Link(this, SWT.NONE);
		GridData gd_freeShipping = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_freeShipping.widthHint = TEXT_FIELD_WIDTH;
		freeShipping.setLayoutData(gd_freeShipping);
		// The anchor makes only the "?" clickable; selecting it fires the listener below rather
		// than following the empty href.
		freeShipping.setText("Ship Type (<a href=\"\">?</a>)");
		freeShipping.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				doFreeShippingHelp();
			}
		});

		weight = new Link(this, SWT.NONE);
		GridData gd_weight = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_weight.widthHint = WEIGHT_FIELD_WIDTH;
		weight.setLayoutData(gd_weight);
		weight.setText("Weight Range (<a href=\"\">?</a>)");
		weight.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				doWeightHelp();
			}
		});

		carrier = new Label(this, SWT.NONE);
		GridData gd_carrier = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Carrier and service widths come from ConfigurationView's shared values, so these two
        // captions follow whatever widths the rows use.
        gd_carrier.widthHint = ConfigurationView.carrierColumnWidth;
		carrier.setLayoutData(gd_carrier);
		carrier.setText("Carrier");

		ground = new Label(this, SWT.NONE);
        GridData gd_ground = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_ground.widthHint = ConfigurationView.serviceColumnWidth;
        ground.setLayoutData(gd_ground);
        ground.setText("Service");

		packageType = new Label(this, SWT.NONE);
		GridData gd_packageType = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		gd_packageType.widthHint = FIELD_WIDTH;
		packageType.setLayoutData(gd_packageType);
		packageType.setText("Package Type");

		packaging = new Label(this, SWT.NONE);
        GridData gd_packaging = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd_packaging.widthHint = FIELD_WIDTH;
        packaging.setLayoutData(gd_packaging);
        packaging.setText("Packaging");

	}

	public void doFreeShippingHelp() {
		// Loads the help page stored beside this class in the jar and shows it in a help window
		// owned by this header's shell.
		String help = CoreUtil.readStringFromJar(RulesHeader.class, "ship_type_help.html");
		HelpController.showHelpText("Ship Type Converter Help", help, getShell());
	}

	public void doWeightHelp() {
		String help = CoreUtil.readStringFromJar(RulesHeader.class, "weight_range_help.html");
		HelpController.showHelpText("Ship Type Converter Help", help, getShell());
	}

	/**
	 * The cast holds because the constructor gives every caption a GridData. The same pattern
	 * applies to all six adjust methods.
	 */
	public void adjustFreeShippingColumn(int columnWidth) {
		((GridData) freeShipping.getLayoutData()).widthHint = columnWidth;
	}

	public void adjustWeightColumn(int columnWidth) {
		((GridData) weight.getLayoutData()).widthHint = columnWidth;
	}

	public void adjustShipViaColumn(int columnWidth) {
		((GridData) carrier.getLayoutData()).widthHint = columnWidth;
	}

	public void adjustShipTypeColumn(int columnWidth) {
		((GridData) ground.getLayoutData()).widthHint = columnWidth;
	}

	public void adjustPackageTypeColumn(int columnWidth) {
		((GridData) packageType.getLayoutData()).widthHint = columnWidth;
	}

    public void adjustPackagingColumn(int columnWidth) {
        ((GridData) packaging.getLayoutData()).widthHint = columnWidth;
    }

}
