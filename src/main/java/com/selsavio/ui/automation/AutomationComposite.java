/*
 * Builds the automation panel as three stacked rows. The header row holds a wand icon, the
 * automator name, a purpose label and a slider switch. The middle row is a settings area that
 * takes all spare space. The bottom row holds a help button. The switch and help button start
 * disabled, and the labels hold placeholder text. Code in this package, such as
 * AutomationController, reaches the widgets through the protected getters to fill and enable them
 * once an automator is chosen.
 */
package com.selsavio.ui.automation;

import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SSliderSwitch;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

public class AutomationComposite extends Composite {
	private final Label purposeLabel;
	private final Label automatorNameLabel;

	private final Composite settingsContainer;
	/**
	 * Protected, and also exposed through getAutomaticCheck, so subclasses and package code can
	 * reach the switch either way.
	 */
	protected SSliderSwitch automaticCheck;

	@NotNull
	private final Button helpButton;

	public AutomationComposite(Composite parent, int style) {
		super(parent, style);

		// Set the layout for the composite
		final GridLayout gridLayout = new GridLayout();
		// A default GridLayout has one column, so the header, settings and bottom composites stack
		// vertically in the order they are created below.
		setLayout(gridLayout);

		// Create header area.
		Composite header = new Composite(this, SWT.NONE);
		// Fills the width but does not grab vertical space, so the header keeps its natural height
		// when the panel grows.
		header.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		final GridLayout gl_header = new GridLayout();
		gl_header.marginWidth = 15;
		// Two columns: the icon takes the first and the name/purpose/switch composite takes the
		// second.
		gl_header.numColumns = 2;
		header.setLayout(gl_header);

		// Create the header icon.
		Label icon = new Label(header, SWT.NONE);
		icon.setImage(Images.imageWithName("/com/selsavio/images/icons/wand-24.png"));

		// Create header composite.
		Composite composite = new Composite(header, SWT.NONE);
		// Three unequal columns, filled in creation order: name label, purpose label, then switch.
		final GridLayout gl_composite = new GridLayout(3, false);
		// Zero horizontal margin keeps the inner row flush with the header's own 15-pixel margin
		// instead of adding to it.
		gl_composite.marginWidth = 0;
		composite.setLayout(gl_composite);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Create automator name label.
		automatorNameLabel = new Label(composite, SWT.NONE);
		automatorNameLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		automatorNameLabel.setSize(147, 14);
		automatorNameLabel.setText("No Automator Selected");

		// Create purpose label.
		purposeLabel = new Label(composite, SWT.WRAP);
		purposeLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		purposeLabel.setSize(230, 14);
		// Takes the name and height of the label's current font, so the derived font below changes
		// only the style flags passed to Fonts.fontWithName.
		FontData lblPurposeData = purposeLabel.getFont().getFontData()[0];
		purposeLabel.setFont(Fonts.fontWithName(lblPurposeData.getName(), lblPurposeData.getHeight(), false, true));
		purposeLabel.setText("No automator has been selected.");

		// Create automatic switch.
		automaticCheck = new SSliderSwitch(composite, SWT.NONE);
		// TRAIL alignment plus horizontal grab pushes the switch to the right end of the row,
		// after the two labels.
		automaticCheck.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, true, false, 1, 1));
		// Stays disabled until a plugin is selected, so toggling it cannot reach a missing plugin.
		automaticCheck.setEnabled(false);

		// Create settings page.
		settingsContainer = new Composite(this, SWT.NONE);
		// Grabbing both directions makes this area absorb every resize, while the header and
		// bottom rows stay at their natural heights.
		settingsContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// FillLayout gives all children the whole area, placed side by side, so a single
		// configuration view fills it completely.
		settingsContainer.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Create help button area.
		Composite bottom = new Composite(this, SWT.NONE);
		bottom.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, false));
		final GridLayout gl_bottom = new GridLayout();
		gl_bottom.marginWidth = 15;
		gl_bottom.numColumns = 2;
		bottom.setLayout(gl_bottom);
		// Empty placeholder that takes the first column, so the help button lands in the second
		// column and can be pushed right.
		new Label(bottom, SWT.NONE);
		helpButton = new Button(bottom, SWT.NONE);
		helpButton.setAlignment(SWT.RIGHT);
		helpButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		helpButton.setEnabled(false);
		helpButton.setImage(Images.imageWithName("/com/selsavio/images/icons/question-white.png"));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components.
	}

	/**
	 * Returns the automator name label, the first widget in the header's inner row.
	 */
	protected Label getSelectedAutomatorLabel() {
		return automatorNameLabel;
	}

	protected Label getPurposeLabel() {
		return purposeLabel;
	}

	protected SSliderSwitch getAutomaticCheck() {
		return automaticCheck;
	}

	protected Button getHelpButton() {
		return helpButton;
	}

	protected Composite getSettingsContainer() {
		return settingsContainer;
	}
}
