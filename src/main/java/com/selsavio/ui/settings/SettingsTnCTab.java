/*
 * Builds a settings panel for terms and conditions and for a customer message. Each section has a
 * wrapped instruction label, a bordered multi-line text box and an override checkbox. All sit in a
 * three-column grid whose third column holds a label and a purchase link spanning six rows. Apart
 * from fixed texts and the icon, the panel sets no values and adds no listeners, and formLabel
 * gets no text.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class SettingsTnCTab extends Composite {
	protected Label formLabel;
	protected Text termsText;
	protected Text messageText;
	protected Button overrideMessages;
	protected Button overrideTermAndConditions;
	protected Link formLink;
	
	/**
	 * Create the composite.
	 * @param parent
	 */
	public SettingsTnCTab(Composite parent) {
		super(parent, SWT.NONE);
		
		createContents();
	}

	/**
	 * Create and layout contents
	 */
	private void createContents() {
		// The left-hand widgets each span two columns; the side composite takes the third.
		GridLayout gridLayout = new GridLayout();
		gridLayout.horizontalSpacing = 7;
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		gridLayout.verticalSpacing = 10;
		gridLayout.numColumns = 3;
		setLayout(gridLayout);
		
		Composite topComposite = new Composite(this, SWT.NONE);
		// Built with one column, then set to two, so the icon and the description sit side by
		// side.
		GridLayout topLayer = new GridLayout(1, false);
		topLayer.marginHeight = 0;
		topLayer.marginWidth = 0;
		topLayer.horizontalSpacing = 7;
		topLayer.verticalSpacing = 10;
		topLayer.numColumns = 2;
		topComposite.setLayout(topLayer);
		topComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		
		Label icon = new Label(topComposite, SWT.NONE);
		icon.setImage(Images.imageWithName("/com/selsavio/images/icons/script-text-24.png"));
		
		Label description = new Label(topComposite, SWT.WRAP);
		description.setText("In 500 characters or less (including spaces) enter any terms and conditions, return policy, or other information you would like to appear in this location. (A)");
		GridData des_gridData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		description.setLayoutData(des_gridData);
		
		Composite tmpComposite = new Composite(this, SWT.NONE);
		GridLayout tmpLayout = new GridLayout(1, false);
		tmpComposite.setLayout(tmpLayout);
		// Spans six rows, matching the left-hand block: header, terms box, terms checkbox, second
		// description, message box and message checkbox.
		tmpComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 6));
		
		formLabel = new Label(tmpComposite, SWT.NONE);
		formLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		
		formLink = new Link(tmpComposite, SWT.NONE);
		formLink.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		formLink.setText("<a>Buy ReadyLabels</a>");
		
		termsText = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		GridData grid_TermsText = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		// With vertical grab off, the hint fixes the box at 65 pixels high instead of letting it
		// grow with its text.
		grid_TermsText.heightHint = 65;
		termsText.setLayoutData(grid_TermsText);
		
		overrideTermAndConditions = new Button(this, SWT.CHECK);
		overrideTermAndConditions.setText("Override order-specific terms and conditions");
		overrideTermAndConditions.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		
		Label description2 = new Label(this, SWT.WRAP);
		description2.setText("In 250 characters or less (including spaces) enter the customer service message or greeting you would like displayed here. (B)");
		des_gridData = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		// The indent separates the message section from the terms section above it.
		des_gridData.verticalIndent = 25;
		description2.setLayoutData(des_gridData);
		
		messageText = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		GridData m_gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		m_gridData.heightHint = 65;
		messageText.setLayoutData(m_gridData);
		
		overrideMessages = new Button(this, SWT.CHECK);
		overrideMessages.setText("Override order-specific messages");
		overrideMessages.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1));
		
	}

}
