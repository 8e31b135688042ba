/*
 * Lays out a free-trial sign-up panel from top to bottom: a headline, four benefit items, a
 * read-only banner, a name, e-mail and phone form with a feedback row, and a note beside an icon.
 * The constructor builds everything through createContents, which calls static helpers for the
 * benefit items and the divider images. Callers read the entered values through the four getters,
 * which return each field's current text, and report messages through setFeedback.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.ui.Colors;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class SignupComposite extends Composite {
  /**
   * Preferred width in pixels, applied as widthHint to each of the four text fields.
   */
  private static final int FIELD_WIDTH = 170;

  //form objects
  protected Text firstNameField;
  /**
   * These fields are protected, so subclasses can reach the text widgets directly as well as
   * through the getters.
   */
  protected Text lastNameField;
  protected Text emailField;
  protected Text phoneField;

  /**
   * Sits in the third row of the form grid, under the fields, and is driven only by setFeedback.
   */
  private FeedbackLabel feedbackLabel;

  /**
   * Create the composite.
   */
  public SignupComposite(Composite parent, int style) {
    super(parent, style);
    createContents();
  }

  /**
   * Create the contents of the composite.
   */
  private void createContents() {
    // Two columns with zero margins. Nearly every direct child spans both columns, so the panel
    // reads as a single column flush with its parent.
    GridLayout gl = new GridLayout(2, false);
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    setLayout(gl);

    //benefits of free trial
    Label benefitsLabel = new Label(this, SWT.NONE);
    benefitsLabel.setLayoutData(
        new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
    benefitsLabel.setText("Free Trial Benefits:");
    // Only the first FontData entry is used; its height is raised by 6, so a 9-point default
    // becomes 15.
    FontData thisFontData = benefitsLabel.getFont().getFontData()[0];
    Font biggerFont = Fonts.fontWithName(thisFontData.getName(),
        thisFontData.getHeight() + 6, false, false);
    benefitsLabel.setFont(biggerFont);

    //trial benefits composite
    Composite benefitsWrapper = createBenefits(this);
    // A span of 2 lets the benefits grid use the full width of the panel.
    benefitsWrapper.setLayoutData(
        new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

    //horizontal divider
    Label horizontalSeparator1 = createHorizontalSeparator(this);
    GridData horizontalDiv1Data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    // Adds 10 pixels above the divider, separating it from the benefits grid.
    horizontalDiv1Data.verticalIndent = 10;
    horizontalSeparator1.setLayoutData(horizontalDiv1Data);

    //get 14 day trial header
    StyledText getTrialText = new StyledText(this, SWT.READ_ONLY | SWT.NO_FOCUS) {
      /* Allow subclassing StyledText. */
      @Override protected void checkSubclass () {

      }

      /*
       * Override forceFocus() ignoring it and returning false.
       */
      @Override
      public boolean forceFocus() {
        return false;
      }
    };

    // The anonymous subclass empties checkSubclass, which SWT otherwise uses to reject subclasses
    // of its widgets, and it refuses forceFocus. Together with SWT.NO_FOCUS and the settings
    // below, this makes the banner behave like static text.
    getTrialText.setEditable(false);

    // Turning off double-click and block selection keeps clicks from highlighting the banner text.
    getTrialText.setDoubleClickEnabled(false);
    getTrialText.setBlockSelection(false);
    GridData trialData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1);
    trialData.verticalIndent = 10;
    getTrialText.setLayoutData(trialData);

    // The font is re-read from the StyledText itself and raised by 10, so a 9-point default
    // becomes 19.
    thisFontData = getTrialText.getFont().getFontData()[0];
    getTrialText.setFont(
        Fonts.fontWithName(thisFontData.getName(), thisFontData.getHeight() + 10,
            false, false));
    final String trialMessage = "Get Your 14 Day FREE Trial Now!";
    getTrialText.setText(trialMessage);
    StyleRange greenStyle = new StyleRange();
    // indexOf gives 16 for this message, since "Get Your 14 Day " is 16 characters. With length 4
    // the range covers exactly "FREE", so the word must stay in the message or the start becomes
    // -1.
    greenStyle.start = trialMessage.indexOf("FREE");
    greenStyle.length = 4;
    // The foreground comes from the hex string through the shared Colors instance and applies only
    // to that 4-character range.
    greenStyle.foreground = Colors.getInstance().colorWithHexString("74b942");
    getTrialText.setStyleRange(greenStyle);

    //no cc message
    Label noCCLabel = new Label(this, SWT.NONE);
    noCCLabel.setLayoutData(
        new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
    noCCLabel.setText("No Credit Card. No Commitment.");

    //name/e-mail/cell phone composite
    Composite fieldsWrapper = new Composite(this, SWT.NONE);
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
    // A 15-pixel indent separates the form from the line of text above it.
    layoutData.verticalIndent = 15;
    fieldsWrapper.setLayoutData(layoutData);
    // Four columns hold label, field, label, field, so each row pairs two inputs: first and last
    // name, then e-mail and cell phone.
    GridLayout fieldsLayout = new GridLayout(4, false);
    fieldsLayout.marginHeight = 0;
    fieldsLayout.marginWidth = 0;
    fieldsWrapper.setLayout(fieldsLayout);

    //-- row 1
    Label lblFirstName = new Label(fieldsWrapper, SWT.NONE);
    lblFirstName.setText("First Name:");
    lblFirstName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

    firstNameField = new SwtText(fieldsWrapper, SWT.BORDER);
    GridData gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gd.widthHint = FIELD_WIDTH;
    firstNameField.setLayoutData(gd);

    Label lblLastName = new Label(fieldsWrapper, SWT.NONE);
    lblLastName.setAlignment(SWT.RIGHT);
    // This label fills and grabs the spare width but right-aligns its text. That pushes the
    // last-name field to the right edge while keeping the caption next to it.
    lblLastName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    lblLastName.setText("Last Name:");

    lastNameField = new SwtText(fieldsWrapper, SWT.BORDER);
    // The right alignment keeps the last-name field against the panel's right edge, lined up with
    // the phone field below it.
    gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    gd.widthHint = FIELD_WIDTH;
    lastNameField.setLayoutData(gd);

    //-- row 2
    Label lblEmail = new Label(fieldsWrapper, SWT.NONE);
    lblEmail.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    lblEmail.setText("E-mail:");

    emailField = new SwtText(fieldsWrapper, SWT.BORDER);
    GridData emailData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    emailData.widthHint = FIELD_WIDTH;
    emailField.setLayoutData(emailData);

    Label lblPhone = new Label(fieldsWrapper, SWT.NONE);
    lblPhone.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    lblPhone.setText("Cell Phone:");

    phoneField = new SwtText(fieldsWrapper, SWT.BORDER);
    GridData phoneData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    phoneData.widthHint = FIELD_WIDTH;
    phoneField.setLayoutData(phoneData);

    //-- row 3
    new Label(fieldsWrapper, SWT.NONE);
    // The empty label created just before this fills column one, so the feedback label starts
    // under the first field and spans the remaining three columns. A heightHint of 16 reserves its
    // row even when no message is shown.
    feedbackLabel = new FeedbackLabel(fieldsWrapper, SWT.WRAP, 400);
    GridData feedbackData = new GridData(SWT.FILL, SWT.TOP, true, false, 3, 1);
    feedbackData.heightHint = 16;
    feedbackLabel.setLayoutData(feedbackData);

    //another horizontal divider
    Label horizontalSeparator2 = createHorizontalSeparator(this);
    horizontalSeparator2.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

    //cell phone icon and info
    Composite bottomWrapper = new Composite(this, SWT.NONE);
    bottomWrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
    GridLayout bottomLayout = new GridLayout(2, false);
    bottomLayout.marginWidth = 0;
    bottomLayout.marginHeight = 0;
    // The right and bottom margins keep the note off the panel edge, and horizontalSpacing sets
    // the 15-pixel gap between icon and text.
    bottomLayout.marginRight = 15;
    bottomLayout.marginBottom = 10;
    bottomLayout.horizontalSpacing = 15;
    bottomWrapper.setLayout(bottomLayout);

    Label cellPhoneIconLabel = new Label(bottomWrapper, SWT.NONE);
    cellPhoneIconLabel.setImage(
        Images.imageWithName("/com/selsavio/images/wizards/cell-phone-icon.png"));

    //note label
    Label noteLabel = new Label(bottomWrapper, SWT.WRAP);
    // The newline forces a break between the two sentences; further wrapping comes from SWT.WRAP
    // and the width hint below.
    noteLabel.setText(
        "Your activation key will be sent by text message to your cell phone.\n" +
        "No US cell phone? You can call us for your activation key instead!");

    GridData noteGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    // The label grabs spare width, while widthHint 250 bounds its preferred width so long text
    // wraps instead of widening the panel.
    noteGridData.widthHint = 250;
    noteLabel.setLayoutData(noteGridData);
  }

  /**
   * Builds a two-column grid of four items with 10-pixel spacing. Children fill row by row, so the
   * first and third items land on the left and the second and fourth on the right. The alternating
   * true and false flags place each left item's icon first and each right item's icon last.
   */
  private static Composite createBenefits(Composite parent){
    Composite benefits = new Composite(parent, SWT.NONE);

    GridLayout layout = new GridLayout(2, false);
    layout.horizontalSpacing = 10;
    layout.verticalSpacing = 10;
    benefits.setLayout(layout);

    createBenefitsItem(benefits, true, "Discount Insurance, Priority and Express Mail!",
        "/com/selsavio/images/wizards/dollar-icon.png");
    createBenefitsItem(benefits, false, "No credit card required to start your free trial!",
        "/com/selsavio/images/wizards/cc-icon.png");
    createBenefitsItem(benefits, true, "Fully activated FREE trial. Every Module. Every Feature.",
        "/com/selsavio/images/wizards/modules-icon.png");
    createBenefitsItem(benefits, false, "Includes UPS, FedEx and USPS with Stamps.com or Endicia!",
        "/com/selsavio/images/wizards/globe-icon.png");

    return benefits;
  }

  private static void createBenefitsItem(Composite parent,
      boolean imageOnTheLeft,
      String messageText,
      String imagePath) {
    // Each item is its own two-column composite, so the icon and the message line up only within
    // that item.
    Composite benefitWrapper = new Composite(parent, SWT.NONE);

    benefitWrapper.setLayout(new GridLayout(2, false));

    Label iconLabel;
    Label messageLabel;
    // Column order follows creation order. Creating the icon first puts it on the left; otherwise
    // the right-aligned message is created first and the icon ends up on the right.
    if (imageOnTheLeft){
      iconLabel = new Label(benefitWrapper, SWT.NONE);
      messageLabel = new Label(benefitWrapper, SWT.WRAP);
    }
    else{
      messageLabel = new Label(benefitWrapper, SWT.WRAP);
      messageLabel.setAlignment(SWT.RIGHT);
      iconLabel = new Label(benefitWrapper, SWT.NONE);
    }

    iconLabel.setAlignment(SWT.CENTER);
    GridData iconData = new GridData(SWT.CENTER,
        SWT.CENTER, false, false);
    // The icon column is fixed at 70 pixels and the message at 150. The message aligns toward the
    // icon's side: left when the icon is on the left, right otherwise.
    iconData.widthHint = 70;
    iconLabel.setLayoutData(iconData);

    GridData messageData = new GridData(imageOnTheLeft?SWT.LEFT :SWT.RIGHT,SWT.CENTER, false, false);
    messageData.widthHint = 150;
    messageLabel.setLayoutData(messageData);

    iconLabel.setImage(Images.imageWithName(imagePath));
    messageLabel.setText(messageText);
  }

  /**
   * Creates a label showing the horizontal divider image.
   */
  private static Label createHorizontalSeparator(Composite parent) {
    // The separator is a label holding a centered divider image, and callers supply its layout
    // data.
    Label horizontalSeparator = new Label(parent, SWT.NONE);
    horizontalSeparator.setImage(Images.imageWithName(
        "/com/selsavio/images/wizards/horizontal-divider-line.png"));
    horizontalSeparator.setAlignment(SWT.CENTER);
    return horizontalSeparator;
  }

  /**
   * Returns the live widget text, so it must be called on the SWT UI thread, like all four
   * getters.
   */
  public String getFirstName() {
    return firstNameField.getText();
  }

  public String getLastName() {
    return lastNameField.getText();
  }

  public String getCellPhone() {
    return phoneField.getText();
  }

  public String getEmail() {
    return emailField.getText();
  }

  /**
   * Forwards to the label in the form's third row; the status must not be null.
   */
  protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
    feedbackLabel.setFeedback(status, message);
  }
}
