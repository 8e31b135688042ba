/*
 * Builds the ReadyCloud sign-in form as an SWT composite: a heading row with a key icon and a grey
 * title, an email row, a password row and a feedback label. The constructor calls createContents
 * right away, and that method also sets the title of the enclosing shell. Each field row comes
 * from createField and adds two cells, a right-aligned label and a wrapper holding the text field
 * with a hidden success icon, so each row fills the two-column grid exactly. The fields and the
 * feedback label are protected so that subclasses and callers in the package can read the input
 * and show messages.
 */
package com.selsavio.readycloud;

import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ReadyCloudSignInDialog extends Composite {

	//==========================================================================================
	// Constants
	private static final String SUCCESS_ICON = "/com/selsavio/images/icons/success-icon-16x16.png";

	//==========================================================================================
	// Private Fields
	private int FIELD_WIDTH = 250;
	/**
	 * Shared left indent for the heading, the field labels and the feedback label, so they line
	 * up.
	 */
	private int FIELD_INDENT = 15;

	//==========================================================================================
	// Protected Fields
	protected Composite mainWrapper;

	/**
	 * Both fields are ReadyCloudSignUpDialog.TextWithDecoration instances whose decoration is
	 * their success icon.
	 */
	protected Text userNameField;
	protected Text passwordField;

	protected FeedbackLabel feedbackLabel;

	//==========================================================================================
	// Constructor & Init
	public ReadyCloudSignInDialog(Composite parent, int style) {
		super(parent, style);

		this.createContents();
	}

	//==========================================================================================
	// Public Methods

	public void createContents() {
		
		// The outer grid has one column with no margins and holds only mainWrapper.
		GridLayout gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.marginBottom = 0;
		gl.horizontalSpacing = 5;
		this.setLayout(gl);
		// Changes the title of whatever shell hosts this composite, not just this widget.
		getShell().setText("ReadyCloud Authorization");

		mainWrapper = new Composite(this, SWT.NONE);
		
		// Two columns: field labels on the left and inputs on the right. The heading and the
		// feedback label span both.
		GridLayout mainGL = new GridLayout(2, false);
		mainGL.marginHeight = 0;
		mainGL.marginWidth = 0;
		mainGL.horizontalSpacing = 5;
		mainGL.marginBottom = 10;
		mainWrapper.setLayout(mainGL);

		Composite topLabelWrapper = new Composite(mainWrapper, SWT.NONE);

		// Spans both columns so the heading sits above the label and field columns.
		GridData topLayoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		topLayoutData.verticalIndent = 15;
		topLayoutData.horizontalIndent = FIELD_INDENT;
		topLabelWrapper.setLayoutData(topLayoutData);

		GridLayout topLabelLayout = new GridLayout(2, false);
		topLabelWrapper.setLayout(topLabelLayout);

		GridData keyIconGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		Label keyIcon = new Label(topLabelWrapper, SWT.NONE);
		keyIcon.setImage(Images.imageWithName("/com/selsavio/images/wizards/key-icon.png"));
		keyIcon.setLayoutData(keyIconGD);
		keyIcon.setAlignment(SWT.CENTER);

		String createAccount = "Sign In to Your ReadyCloud Account   ";

		GridData createAccountGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		createAccountGD.horizontalIndent = 20;
		createAccountGD.minimumWidth = 500;
		StyledText createAccountLabel = createStyledText(topLabelWrapper, "Benton Sans ExtraLight", 14, createAccount, createAccountGD);

		final StyleRange createAccountStyle = new StyleRange();
		createAccountStyle.start = 0;
		createAccountStyle.length = createAccount.length();
		// Colours the whole heading text grey, from index 0 through its full length.
		createAccountStyle.foreground = Colors.getInstance().colorWithHexString("6A6A6A");
		createAccountLabel.setStyleRange(createAccountStyle);

		// The order matters: each call adds its label and input wrapper as the next two grid
		// cells, so the email row comes before the password row.
		userNameField = createField("Email:", "username", FIELD_WIDTH, 1, FIELD_INDENT, false);
		passwordField = createField("Password:", "password", FIELD_WIDTH, 1, FIELD_INDENT, true);

		// empty labels fill one grid row before the feedback label
		new Label(mainWrapper, SWT.NONE);
		new Label(mainWrapper, SWT.NONE);

		// Spans both columns and uses the same indent as the rows above.
		feedbackLabel = new FeedbackLabel(mainWrapper, SWT.NONE);

		GridData feedbackGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		feedbackGD.horizontalIndent = FIELD_INDENT;
		feedbackLabel.setLayoutData(feedbackGD);
	}

	//==========================================================================================
	// Private Methods

	// create a read-only, non-focusable label text
	// grid data is passed in from above because each field wants its own horizontal Indentation
	private StyledText createStyledText(Composite parent, String font, int size, String message,  GridData gridData) {
		// SWT normally throws when a widget is subclassed; the empty checkSubclass override lets
		// this anonymous subclass be created.
		StyledText styledText = new StyledText(parent, SWT.WRAP | SWT.READ_ONLY | SWT.NO_FOCUS) {

			@Override
			protected void checkSubclass() {
				// allow subclassing StyledText
			}

			// this widget never takes focus
			@Override
			public boolean forceFocus() {
				return false;
			}
		};

		// Read-only, with no double-click or block selection, so the text behaves like a static
		// label.
		styledText.setEditable(false);
		styledText.setDoubleClickEnabled(false);
		styledText.setBlockSelection(false);

		styledText.setLayoutData(gridData);
		styledText.setFont(Fonts.fontWithName(font, size, false, false));
		styledText.setText(message);
		// Forces left alignment on the first line only.
		styledText.setLineAlignment(0, 1, SWT.LEFT);
		return styledText;
	}

	/**
	 * Adds one row to mainWrapper: a right-aligned styled label and a two-column wrapper holding
	 * the text field and its icon. It returns the field with its decoration already linked.
	 */
	private Text createField(String label, String fieldName, int width, int horizontalSpan, int horizontalIndent, boolean password) {
		// label is right-aligned next to its field
		GridData layoutData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		layoutData.horizontalIndent = horizontalIndent;
		StyledText labelField = createStyledText(mainWrapper, "Benton Sans ExtraLight", 10, label, layoutData);

		final StyleRange labelStyle = new StyleRange();
		labelStyle.start = 0;
		labelStyle.length = label.length();
		// This range sets no colour or font, so the label keeps the widget's default look.
		labelField.setStyleRange(labelStyle);

		// wrapper composite holds the field together with its decoration icon
		Composite fieldWithDecorationWrapper = new Composite(mainWrapper, SWT.NONE);
		GridData fieldWithDecorationGD = new GridData(SWT.LEFT, SWT.CENTER, true, false, horizontalSpan, 1);
		fieldWithDecorationWrapper.setLayoutData(fieldWithDecorationGD);

		GridLayout fieldWithDecorationLayout = new GridLayout(2, false);
		fieldWithDecorationLayout.marginHeight = 0;
		fieldWithDecorationLayout.marginWidth = 0;
		fieldWithDecorationWrapper.setLayout(fieldWithDecorationLayout);

		// The password flag adds SWT.PASSWORD so typed characters are masked; both fields get a
		// border.
		Text field = new ReadyCloudSignUpDialog.TextWithDecoration(fieldWithDecorationWrapper, password ? SWT.BORDER | SWT.PASSWORD : SWT.BORDER, fieldName);

		GridData gd = new GridData(SWT.LEFT, SWT.CENTER, true, false);
		gd.widthHint = width;
		field.setLayoutData(gd);

		Label iconLabel = new Label(fieldWithDecorationWrapper, SWT.NONE);
		// GridLayout still reserves space for an invisible control, so showing the icon later does
		// not shift the field.
		iconLabel.setVisible(false);
		GridData iconData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		iconLabel.setLayoutData(iconData);

		iconLabel.setImage(Images.imageWithName(SUCCESS_ICON));
		((ReadyCloudSignUpDialog.TextWithDecoration)field).decoration = iconLabel;
		// The returned field already refers to its icon label through decoration, so callers can
		// show the icon without looking it up.
		return field;
	}
}
