/*
 * Lays out the license key entry: a wrapping note with a hidden icon beside it, five text fields
 * for the key with a small status marker, a wrapping feedback line, and a hidden note link.
 * Callers read and write the key as one string through the field sequence, and set status through
 * the two feedback labels. showSignUpSuccessfulNotes later reveals the icon and link and sizes
 * both notes to the key fields' width.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SequenceOfTexts;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

public class LicenseKeyComposite extends Composite {
	/**
	 * Width hint in pixels shared by the note label, the feedback label and the note link.
	 */
	private static final int LABEL_WIDTH = 420;

	private static final String enterKeyString = "If you do not currently have an activation key, select 14-Day Free Trial button below to get your temporary activation key.";

	private SequenceOfTexts licenseSequence;
	private FeedbackLabel feedbackLabel;
	private FeedbackLabel licenseFeedbackLabel;
	private Label iconLabel;
	private Label noteLabel;
	private Link noteLink;

	/**
	 * @wbp.parser.constructor
	 * @wbp.eval.method.parameter style org.eclipse.swt.SWT.BORDER
	 */
	public LicenseKeyComposite(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	private void createContents() {

		// The outer layout is one column with no outer margins and 10 pixels at the bottom.
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 10;

		setLayout(gl);

		Composite upperWrapper = new Composite(this, SWT.NONE);
		upperWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout upperLayout = new GridLayout(2, false);
		upperLayout.marginHeight = 0;
		upperLayout.marginWidth = 0;
		upperLayout.horizontalSpacing = 10;
		upperWrapper.setLayout(upperLayout);

		// Hidden and excluded from the layout, so the note spans the row until
		// showSignUpSuccessfulNotes brings the icon in.
		iconLabel = new Label(upperWrapper, SWT.NONE);
		iconLabel.setVisible(false);
		GridData iconData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		iconData.exclude = true;
		iconLabel.setLayoutData(iconData);

		noteLabel = new Label(upperWrapper, SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.widthHint = LABEL_WIDTH;
		noteLabel.setLayoutData(layoutData);
		noteLabel.setText(enterKeyString);

		// The centered second row holds the key fields and their status marker side by side.
		Composite licenseWrapper = new Composite(this, SWT.NONE);
		licenseWrapper.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		GridLayout licenseLayout = new GridLayout(2, false);
		licenseLayout.marginHeight = 0;
		licenseLayout.marginWidth = 0;
		licenseLayout.marginTop = 15;
		licenseLayout.horizontalSpacing = 10;
		licenseWrapper.setLayout(licenseLayout);

		// Five fields of equal width. The limits below allow 4, 4, 4, 4 and 3 characters, 19 in
		// all.
		licenseSequence = new SequenceOfTexts(licenseWrapper, SequenceOfTexts.MAKE_TEXT_EQUAL_WIDTH, 5);
		licenseSequence.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		licenseSequence.setLengthLimits(new int[] {4, 4, 4, 4, 3});

		licenseFeedbackLabel = new FeedbackLabel(licenseWrapper, 4);
		GridData licenseFeedbackData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		licenseFeedbackData.widthHint = 16;
		licenseFeedbackLabel.setLayoutData(licenseFeedbackData);

		feedbackLabel = new FeedbackLabel(this, SWT.WRAP, LABEL_WIDTH);
		GridData feedbackData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// The fixed height reserves the line even while it is empty, so showing feedback does not
		// shift the controls below it.
		feedbackData.heightHint = 16;
		// On macOS the feedback text is indented 2 pixels.
		feedbackData.horizontalIndent = CoreUtil.isMac() ? 2 : 0;
		feedbackLabel.setLayoutData(feedbackData);

		// Invisible and excluded until a second note is shown, so it takes no space at first.
		noteLink = new Link(this, SWT.WRAP);
		noteLink.setVisible(false);
		layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData.widthHint = LABEL_WIDTH;
		layoutData.exclude = true;
		noteLink.setLayoutData(layoutData);
	}

	/**
	 * Spreads the string over the five fields, and the string must not be null.
	 */
	public void setLicenseKey(@NotNull String key) {
		this.licenseSequence.setText(key);
	}

	/**
	 * Returns the fields' text as one string.
	 */
	public String getLicenseKey() {
		return this.licenseSequence.getText();
	}

	protected SequenceOfTexts getLicenseSequence() {
		return licenseSequence;
	}

	protected void setFeedback(FeedbackLabel.FeedbackStatus status, String message) {
		this.feedbackLabel.setFeedback(status, message);
	}

	protected void setKeyEnteredFeedback(FeedbackLabel.FeedbackStatus status) {
		licenseFeedbackLabel.setFeedback(status);
	}

	protected Link getNoteLink() {
		return this.noteLink;
	}

	/**
	 * Reads the key fields' current width first so both notes line up with it. For example, with
	 * fields 300 pixels wide, the note label gets 300 and the link 340. Clearing the exclude flags
	 * and laying out with changed and all set to true makes the icon and link take space.
	 */
	protected void showSignUpSuccessfulNotes(String note1, String note2) {
		int licenseTextWidth = licenseSequence.getBounds().width;

		iconLabel.setVisible(true);
		((GridData) iconLabel.getLayoutData()).exclude = false;
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/wizards/medium-check-icon.png"));

		noteLabel.setText(note1);
		GridData note1Data = (GridData) noteLabel.getLayoutData();
		note1Data.widthHint = licenseTextWidth;

		noteLink.setText(note2);
		noteLink.setVisible(true);
		GridData note2Data = (GridData) noteLink.getLayoutData();
		note2Data.widthHint = licenseTextWidth + 40;
		note2Data.exclude = false;
		((GridLayout) getLayout()).marginBottom = 10;

		this.layout(true, true);
	}


}
