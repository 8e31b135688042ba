/*
 * Builds an SWT window that collects everything needed to open a new postage account: a contact
 * address, a pass phrase and web password with a security question, a payment choice between
 * credit card and checking account, and certification checkboxes. The constructor lays the three
 * numbered groups inside a fixed-height vertical scroll area, puts the certification row and
 * buttons below it, and only then gathers the input widgets into one list. That list is the only
 * structure shared between building the form and later callers that attach focus listeners. The
 * two optional sections start hidden and excluded from layout, and the protected show/hide methods
 * reveal them by toggling both flags and recomputing the scroll range. This file fills only the
 * expiry combos and attaches no listeners to the form inputs. showConfirmationNumber discards the
 * whole form and rebuilds the shell as a success view, animating the resize to the new preferred
 * size.
 */
package com.selsavio.endicia;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.WheelScroll;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.eclipse.nebula.cwt.animation.AnimationRunner;
import org.eclipse.nebula.cwt.animation.effects.Resize;
import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses Shell directly, which SWT only permits because checkSubclass is overridden below;
 * widgets are exposed as protected fields so code extending this class can read values and write
 * feedback.
 */
public class EndiciaSignUpShell extends Shell {

  /**
   * The scroll area's only content; holds the three numbered groups, and its computed preferred
   * size is what sets the scroll range.
   */
  @NotNull
  private final Composite contentWrapper;
  private final ScrolledComposite scrollArea;
  /**
   * Pixel height hint for the scroll area; when the groups need more than this, the vertical bar
   * takes over instead of the window growing.
   */
  private static final int SCROLL_AREA_HEIGHT = 450;
  /**
   * Width hint for wrapping description labels and the width given to each FeedbackLabel, so long
   * text wraps instead of widening the window.
   */
  private static final int DESCRIPTION_LABEL_WIDTH = 440;
  /**
   * Starts invisible and excluded from layout, matching the billing-address checkbox being checked
   * by default.
   */
  private Composite creditCardAddressWrapper;
  /**
   * Starts invisible and excluded from layout, matching the credit card radio button being
   * selected by default.
   */
  private Composite checkingAccountWrapper;

  /**
   * Its own input controls are appended to inputFields after this class's fields.
   */
  protected SwtAddress addressComposite;

  protected FeedbackLabel addressGroupFeedback;

  protected Text passPhraseText;
  protected Text retypePassPhraseText;
  protected Combo challengeQuestionCombo;
  protected Text challengeAnswerText;
  protected Text webPasswordText;
  protected Text retypeWebPasswordText;

  /**
   * Sits at the bottom of the passwords group and spans both of its columns.
   */
  protected FeedbackLabel securityGroupFeedback;

  // Credit card details section
  protected Text cardNumberText;
  protected Combo cardTypeCombo;
  protected Combo cardExpirationMonthCombo;
  protected Combo cardExpirationYearCombo;
  protected Button sameBillingAddressCheckbox;
  protected Text cardAddressText;
  protected Text cardCityText;
  protected Text cardStateText;
  protected Text cardZipCodeText;
  protected Button useCreditCardPaymentRadioButton;
  protected Button useCheckingAccountPaymentRadioButton;
  protected Text checkingAccountRoutingNumberText;
  protected Text checkingAccountNumberText;

  protected FeedbackLabel paymentGroupFeedback;

  // Certification checkbox
  protected Button iCertifyCheckbox;

  // General feedback section
  protected FeedbackLabel generalFeedbackLabel;
  protected Button okButton;
  protected Button cancelButton;
  protected Button isTestEnvironmentCheckbox;
  /**
   * Rebuilt from scratch on each registerInputFields call, so its contents track the current field
   * values at that moment.
   */
  protected List<Control> inputFields;
  /**
   * Created only when freeBundleAccount is true and otherwise stays null; it is not added to
   * inputFields.
   */
  protected Button priceCheckBox;
  /**
   * Read by createCertifyCheckBox, so it must be assigned before that method runs in the
   * constructor.
   */
  private boolean freeBundleAccount;

  /**
   * The order of the steps matters: freeBundleAccount is stored before the certify row reads it,
   * the groups are built before the scroll minimum is measured, and registerInputFields runs last
   * because it reads the fields the creation methods assign, including addressComposite.
   */
  public EndiciaSignUpShell(Shell parent, int style, boolean freeBundleAccount) {
    super(parent, style);
    this.freeBundleAccount = freeBundleAccount;
    setText("Sign Up for Endicia Account");
    GridLayout gridLayout = new GridLayout(1, false);
    gridLayout.marginHeight = 15;
    gridLayout.marginWidth = 15;
    setLayout(gridLayout);

    createHeader(this, "Please fill this form to sign up for new Endicia account.");

    // Wrap the groups inside a ScrolledComposite
    scrollArea = new ScrolledComposite(this, SWT.V_SCROLL);
    // Grabs extra width but not extra height; the height comes only from the fixed hint, so the
    // rows below keep their natural size.
    GridData scrollAreaData = new GridData(SWT.FILL, SWT.FILL, true, false);
    scrollAreaData.heightHint = SCROLL_AREA_HEIGHT;
    scrollArea.setLayoutData(scrollAreaData);
    // Expanding in both directions makes the content fill the viewport, while the minimum size set
    // below decides when scrolling starts.
    scrollArea.setExpandHorizontal(true);
    scrollArea.setExpandVertical(true);
    // Pixels moved per arrow click (10) and per page click (40).
    scrollArea.getVerticalBar().setIncrement(10);
    scrollArea.getVerticalBar().setPageIncrement(40);

    contentWrapper = new Composite(scrollArea, SWT.NONE);
    GridLayout wrapperLayout = new GridLayout(1, false);
    wrapperLayout.marginWidth = 0;
    wrapperLayout.marginHeight = 0;
    contentWrapper.setLayout(wrapperLayout);
    contentWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    createContactAddressGroup(contentWrapper);
    createPasswordSecurityGroup(contentWrapper);
    createPaymentCreditCardGroup(contentWrapper);

    scrollArea.setContent(contentWrapper);
    // The minimum is the content's preferred size, measured after all groups exist; for example,
    // if the groups need 600 pixels, the 450-pixel area scrolls through the remaining 150.
    scrollArea.setMinSize(contentWrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    WheelScroll.addMouseWheelScroll(scrollArea);

    createCertifyCheckBox(this);
    // The sandbox checkbox exists only for developers; otherwise the field stays null, which
    // registerInputFields checks for.
    if (Application.isDeveloper()) {
      isTestEnvironmentCheckbox = new Button(this, SWT.CHECK);
      isTestEnvironmentCheckbox.setText("Use Test/Sandbox Environment");
    }
    // The sign-up form shows the Cancel button; the confirmation view later calls the same method
    // without it.
    createButtonsAndFeedback(this, "Sign Up", true);
    registerInputFields();
  }

  /**
   * Wraps the fixed array in an ArrayList so the optional checkbox and the address fields can be
   * appended; a new list replaces the old one on each call instead of growing it.
   */
  private void registerInputFields() {
    inputFields = new ArrayList<Control>();
    inputFields.addAll(Arrays.asList(new Control[]{passPhraseText, retypePassPhraseText, challengeQuestionCombo,
        challengeAnswerText, webPasswordText, retypeWebPasswordText,
        cardNumberText, cardTypeCombo, cardExpirationMonthCombo, cardExpirationYearCombo,
        sameBillingAddressCheckbox, cardAddressText, cardCityText, cardStateText, cardZipCodeText,
        useCreditCardPaymentRadioButton, useCheckingAccountPaymentRadioButton,
        checkingAccountRoutingNumberText, checkingAccountNumberText, iCertifyCheckbox, okButton,
        cancelButton}));

    // Skipped for non-developers, since the sandbox checkbox was never created.
    if (isTestEnvironmentCheckbox != null)
      inputFields.add(isTestEnvironmentCheckbox);

    // Add other composite fields to input fields list
    inputFields.addAll(addressComposite.getInputFields());
  }

  /**
   * Two-column row with the service icon beside a wrapping message; it is used both for the form
   * and for the success view after the form is disposed.
   */
  private void createHeader(Composite parent, String headerText) {
    Composite headerWrapper = new Composite(parent, SWT.NONE);
    headerWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout headerLayout = new GridLayout(2, false);
    headerLayout.marginHeight = 0;
    headerLayout.marginWidth = 0;
    headerLayout.horizontalSpacing = 10;
    headerWrapper.setLayout(headerLayout);

    new Label(headerWrapper, SWT.NONE).setImage(Images.imageWithName(Icons.endiciaMediumIcon));

    Label headerTextLabel = new Label(headerWrapper, SWT.WRAP);
    headerTextLabel.setText(headerText);
  }

  private void createContactAddressGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("1. Contact Address");
    GridData addressGroupData = new GridData(SWT.FILL, SWT.TOP, true, false);
    // Separates the first group from the header; later groups rely on the default grid spacing.
    addressGroupData.verticalIndent = 10;
    group.setLayoutData(addressGroupData);
    GridLayout groupLayout = new GridLayout(1, false);
    groupLayout.marginHeight = 0;
    groupLayout.marginTop = 10;
    groupLayout.marginBottom = 5;
    groupLayout.marginWidth = 10;
    groupLayout.verticalSpacing = 0;
    group.setLayout(groupLayout);

    // Asks the shared address widget to hide its residential option for this form.
    SwtAddress.Options addressOpts = new SwtAddress.Options();
    addressOpts.hideResidential = true;
    // Starts from an empty OrderAddress, so every address field begins blank.
    addressComposite = new SwtAddress(group, SWT.NONE, new OrderAddress(), true, addressOpts);
    addressComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    // Feedback appears under the address fields in the same single column.
    addressGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
    addressGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  }

  /**
   * Two-column grid in which each input row is a right-aligned label followed by a field that
   * fills the width; description labels span both columns and use the width hint so they wrap.
   */
  private void createPasswordSecurityGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("2. Passwords and Security");
    group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout groupLayout = new GridLayout(2, false);
    groupLayout.marginHeight = 0;
    groupLayout.marginTop = 10;
    groupLayout.marginBottom = 5;
    groupLayout.marginWidth = 10;
    group.setLayout(groupLayout);

    Label passPhraseLabel = new Label(group, SWT.NONE);
    passPhraseLabel.setText("Pass Phrase:");
    passPhraseLabel.setAlignment(SWT.RIGHT);
    passPhraseLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    // SWT.PASSWORD masks the typed characters; the retype fields below use the same style.
    passPhraseText = new Text(group, SWT.BORDER | SWT.PASSWORD);
    passPhraseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label retypePassPhraseLabel = new Label(group, SWT.NONE);
    retypePassPhraseLabel.setText("Retype Pass Phrase:");
    retypePassPhraseLabel.setAlignment(SWT.RIGHT);
    retypePassPhraseLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    retypePassPhraseText = new Text(group, SWT.BORDER | SWT.PASSWORD);
    retypePassPhraseText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label webPasswordDescriptionLabel = new Label(group, SWT.WRAP);
    webPasswordDescriptionLabel.setText("Web password enables you to access your account pages on Endicia.com:");
    GridData webPwdDescData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    webPwdDescData.verticalIndent = 10;
    webPwdDescData.widthHint = DESCRIPTION_LABEL_WIDTH;
    webPasswordDescriptionLabel.setLayoutData(webPwdDescData);

    Label webPasswordLabel = new Label(group, SWT.NONE);
    webPasswordLabel.setText("Web Password:");
    webPasswordLabel.setAlignment(SWT.RIGHT);
    webPasswordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    webPasswordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
    webPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label retypeWebPasswordLabel = new Label(group, SWT.NONE);
    retypeWebPasswordLabel.setText("Retype Web Password:");
    retypeWebPasswordLabel.setAlignment(SWT.RIGHT);
    retypeWebPasswordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    retypeWebPasswordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
    retypeWebPasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label challengeDescriptionLabel = new Label(group, SWT.WRAP);
    challengeDescriptionLabel
        .setText("Security question can be used by Endicia support to verify your identity if you forget your pass phrase:");
    GridData challengeDescData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    challengeDescData.verticalIndent = 10;
    challengeDescData.widthHint = DESCRIPTION_LABEL_WIDTH;
    challengeDescriptionLabel.setLayoutData(challengeDescData);

    Label challengeQuestionLabel = new Label(group, SWT.NONE);
    challengeQuestionLabel.setText("Security question:");
    challengeQuestionLabel.setAlignment(SWT.RIGHT);
    challengeQuestionLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    // Read-only, so the user can pick only listed items; nothing in this file adds any questions
    // to it.
    challengeQuestionCombo = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
    challengeQuestionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label challengeAnswerLabel = new Label(group, SWT.NONE);
    challengeAnswerLabel.setText("Answer:");
    challengeAnswerLabel.setAlignment(SWT.RIGHT);
    challengeAnswerLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    // The answer is plain text, unlike the masked password fields.
    challengeAnswerText = new Text(group, SWT.BORDER);
    challengeAnswerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    securityGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
    // Spans both columns so messages can use the full group width.
    securityGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
  }

  private void createPaymentCreditCardGroup(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("3. Payment Options");
    group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout groupLayout = new GridLayout(1, false);
    groupLayout.marginHeight = 0;
    groupLayout.marginTop = 10;
    groupLayout.marginBottom = 5;
    groupLayout.marginWidth = 10;
    group.setLayout(groupLayout);

    // Shared by the card-data and billing-address sections so their labels line up, even though
    // each section has its own grid.
    final int labelWidth = 80;
    createCreditCardDataSection(group, labelWidth);
    createCreditCardAddressSection(group, labelWidth);
    createPaymentMethodSection(group);

    // Payment options feedback label
    paymentGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
    paymentGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
  }

  /**
   * Six-column grid: row one holds the number label plus a field spanning five columns; row two
   * holds the type label, type combo, a stretching filler, the expiry label, the month and the
   * year, for six cells.
   */
  private void createCreditCardDataSection(Group ccGroup, int labelWidth) {
    Composite creditCardWrapper = new Composite(ccGroup, SWT.NONE);
    creditCardWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    GridLayout creditCardLayout = new GridLayout(6, false);
    creditCardLayout.marginHeight = 0;
    creditCardLayout.marginWidth = 0;
    creditCardWrapper.setLayout(creditCardLayout);

    Label ccNumberLabel = new Label(creditCardWrapper, SWT.NONE);
    ccNumberLabel.setText("Card Number:");
    ccNumberLabel.setAlignment(SWT.RIGHT);
    GridData ccNumberLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    ccNumberLabelData.widthHint = labelWidth;
    ccNumberLabel.setLayoutData(ccNumberLabelData);
    cardNumberText = new Text(creditCardWrapper, SWT.BORDER);
    // Spans five columns so the card number field reaches the right edge of row two.
    cardNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

    Label ccTypeLabel = new Label(creditCardWrapper, SWT.NONE);
    ccTypeLabel.setText("Card Type:");
    ccTypeLabel.setAlignment(SWT.RIGHT);
    GridData ccTypeLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    ccTypeLabelData.widthHint = labelWidth;
    ccTypeLabel.setLayoutData(ccTypeLabelData);
    cardTypeCombo = new Combo(creditCardWrapper, SWT.BORDER | SWT.READ_ONLY);
    GridData typeData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    typeData.widthHint = 125;
    cardTypeCombo.setLayoutData(typeData);

    // Empty label that absorbs the spare width, pushing the expiry controls to the right.
    new Label(creditCardWrapper, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label ccExpDateLabel = new Label(creditCardWrapper, SWT.NONE);
    ccExpDateLabel.setText("Expiration Date:");
    ccExpDateLabel.setAlignment(SWT.RIGHT);
    ccExpDateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    cardExpirationMonthCombo = new Combo(creditCardWrapper, SWT.BORDER | SWT.READ_ONLY);
    GridData expMonthData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    expMonthData.widthHint = 50;
    cardExpirationMonthCombo.setLayoutData(expMonthData);
    cardExpirationYearCombo = new Combo(creditCardWrapper, SWT.BORDER | SWT.READ_ONLY);
    GridData expYearData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    expYearData.widthHint = 60;
    cardExpirationYearCombo.setLayoutData(expYearData);
    // Fill the months combo box
    NumberFormat monthFormat = NumberFormat.getIntegerInstance();
    monthFormat.setMinimumIntegerDigits(2);
    // Runs for i = 1 through 12, giving exactly twelve entries.
    for (int i = 1; i < 13; i++) {
      cardExpirationMonthCombo.add(monthFormat.format(i));
    }
    // Defaults to the first month, "01".
    cardExpirationMonthCombo.select(0);

    // Fill the year combo box
    int thisYear = Calendar.getInstance().get(Calendar.YEAR);
    // Thirty entries, from the current year through the current year plus 29.
    for (int i = thisYear; i < thisYear + 30; i++) {
      cardExpirationYearCombo.add(String.valueOf(i));
    }
    // Defaults to the current year.
    cardExpirationYearCombo.select(0);
  }

  /**
   * The checkbox starts checked, so the billing-address rows start hidden;
   * setCreditCardAddressVisible is the hook that reveals them.
   */
  private void createCreditCardAddressSection(Group ccGroup, int labelWidth) {
    sameBillingAddressCheckbox = new Button(ccGroup, SWT.CHECK);
    sameBillingAddressCheckbox.setText("My Billing Address is the same as my Contact Address");
    sameBillingAddressCheckbox.setSelection(true);

    creditCardAddressWrapper = new Composite(ccGroup, SWT.NONE);
    // Hidden and excluded together: hiding alone would still leave an empty gap in the grid.
    creditCardAddressWrapper.setVisible(false);
    GridData ccAddressData = new GridData(SWT.FILL, SWT.TOP, true, false);
    ccAddressData.exclude = true;
    creditCardAddressWrapper.setLayoutData(ccAddressData);
    // Seven-column grid: row one is the address label plus a field spanning six columns; row two
    // is city label, city field, stretching filler, state label, state field, ZIP label and ZIP
    // field.
    GridLayout creditCardAddressLayout = new GridLayout(7, false);
    creditCardAddressLayout.marginHeight = 0;
    creditCardAddressLayout.marginWidth = 0;
    creditCardAddressWrapper.setLayout(creditCardAddressLayout);

    Label ccAddressLabel = new Label(creditCardAddressWrapper, SWT.NONE);
    ccAddressLabel.setText("Address:");
    ccAddressLabel.setAlignment(SWT.RIGHT);
    GridData ccAddressLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    ccAddressLabelData.widthHint = labelWidth;
    ccAddressLabel.setLayoutData(ccAddressLabelData);
    cardAddressText = new Text(creditCardAddressWrapper, SWT.BORDER);
    cardAddressText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 6, 1));

    Label ccCityLabel = new Label(creditCardAddressWrapper, SWT.NONE);
    ccCityLabel.setText("City:");
    ccCityLabel.setAlignment(SWT.RIGHT);
    GridData ccCityLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    ccCityLabelData.widthHint = labelWidth;
    ccCityLabel.setLayoutData(ccCityLabelData);
    cardCityText = new Text(creditCardAddressWrapper, SWT.BORDER);
    GridData cityTextData = new GridData(SWT.LEFT, SWT.CENTER, true, false);
    cityTextData.widthHint = 100;
    cardCityText.setLayoutData(cityTextData);

    // Filler that absorbs spare width, pushing state and ZIP to the right.
    new Label(creditCardAddressWrapper, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label ccStateLabel = new Label(creditCardAddressWrapper, SWT.NONE);
    ccStateLabel.setText("State:");
    ccStateLabel.setAlignment(SWT.RIGHT);
    ccStateLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    cardStateText = new Text(creditCardAddressWrapper, SWT.BORDER);
    GridData cardStateDate = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    cardStateDate.widthHint = 60;
    cardStateText.setLayoutData(cardStateDate);

    Label ccZipCodeLabel = new Label(creditCardAddressWrapper, SWT.NONE);
    ccZipCodeLabel.setText("ZIP Code:");
    ccZipCodeLabel.setAlignment(SWT.RIGHT);
    ccZipCodeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    cardZipCodeText = new Text(creditCardAddressWrapper, SWT.BORDER);
    GridData cardZipData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    cardZipData.widthHint = 60;
    cardZipCodeText.setLayoutData(cardZipData);

  }

  /**
   * Adds its controls straight into the payment group's single column, under the card sections.
   */
  private void createPaymentMethodSection(Group ccGroup) {

    Label paymentMethodDescriptionLabel = new Label(ccGroup, SWT.WRAP);
    paymentMethodDescriptionLabel
        .setText("Please select a payment option for your postage. For organizations spending more than $500/month, "
            + "we recommend selecting the checking account option.");
    GridData challengeDescData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    challengeDescData.verticalIndent = 10;
    challengeDescData.widthHint = DESCRIPTION_LABEL_WIDTH;
    paymentMethodDescriptionLabel.setLayoutData(challengeDescData);

    // Both radio buttons share the same parent, so SWT makes them mutually exclusive; credit card
    // is selected by default.
    useCreditCardPaymentRadioButton = new Button(ccGroup, SWT.RADIO);
    useCreditCardPaymentRadioButton.setText("Use credit card");
    useCreditCardPaymentRadioButton.setSelection(true);

    useCheckingAccountPaymentRadioButton = new Button(ccGroup, SWT.RADIO);
    useCheckingAccountPaymentRadioButton.setText("Use my checking account");

    checkingAccountWrapper = new Composite(ccGroup, SWT.NONE);
    // Hidden and excluded to match the credit card default; setCheckingAccountDetailsVisible
    // reveals it.
    checkingAccountWrapper.setVisible(false);
    GridData checkingAccountData = new GridData(SWT.FILL, SWT.TOP, true, false);
    checkingAccountData.exclude = true;
    checkingAccountWrapper.setLayoutData(checkingAccountData);
    // Three columns: label, field, and a helper image that spans the rows beside it.
    GridLayout checkingAccountLayout = new GridLayout(3, false);
    checkingAccountLayout.marginHeight = 0;
    checkingAccountLayout.marginWidth = 0;
    checkingAccountWrapper.setLayout(checkingAccountLayout);

    Label routingNumberLabel = new Label(checkingAccountWrapper, SWT.NONE);
    routingNumberLabel.setText("Routing Number:");
    routingNumberLabel.setAlignment(SWT.RIGHT);
    routingNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
    checkingAccountRoutingNumberText = new Text(checkingAccountWrapper, SWT.BORDER);
    checkingAccountRoutingNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    Label helperImageLabel = new Label(checkingAccountWrapper, SWT.NONE);
    helperImageLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/endicia_signup_check_helper.png"));
    // A vertical span of three keeps the image beside the routing row, the account row and the
    // link row below them.
    GridData helperData = new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 3);
    helperData.horizontalIndent = 10;
    helperImageLabel.setLayoutData(helperData);

    Label accountNumberLabel = new Label(checkingAccountWrapper, SWT.NONE);
    accountNumberLabel.setText("Account Number:");
    accountNumberLabel.setAlignment(SWT.RIGHT);
    accountNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
    checkingAccountNumberText = new Text(checkingAccountWrapper, SWT.BORDER);
    checkingAccountNumberText.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Link otherMethodsLink = new Link(checkingAccountWrapper, SWT.NONE);
    // Spans the label and field columns, leaving the third column to the image.
    GridData otherMethodsData = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
    otherMethodsData.verticalIndent = 5;
    otherMethodsLink.setLayoutData(otherMethodsData);
    otherMethodsLink.setText("<A>Other Payment Methods</A>");

    // Clicking the anchor opens a fixed payment-options page through the platform helper.
    otherMethodsLink.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Native.openURL("https://account.endicia.com/Notice/PostagePaymentOptions");
      }
    });

  }

  /**
   * Two-column grid in which each row is a text-less checkbox followed by a wrapping Link; a Link
   * carries the wording because it can hold clickable anchors, which a checkbox label cannot.
   */
  private void createCertifyCheckBox(Composite parent) {
    Composite certifyWrapper = new Composite(parent, SWT.NONE);
    GridData certifyWrapperData = new GridData(SWT.FILL, SWT.TOP, true, false);
    certifyWrapperData.verticalIndent = 5;
    certifyWrapper.setLayoutData(certifyWrapperData);
    GridLayout certifyLayout = new GridLayout(2, false);
    certifyLayout.marginHeight = 0;
    certifyLayout.marginWidth = 0;
    // On Mac the spacing is zero; elsewhere it is five pixels.
    certifyLayout.horizontalSpacing = CoreUtil.isMac() ? 0 : 5;
    certifyWrapper.setLayout(certifyLayout);

    iCertifyCheckbox = new Button(certifyWrapper, SWT.CHECK | SWT.WRAP);
    iCertifyCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
    Link certifyLink = new Link(certifyWrapper, SWT.WRAP);
    certifyLink
        .setText("I certify that all information provided above is accurate and truthful. "
            + "I also certify that I have read and understood the "
            + "<A href=\"http://about.usps.com/who-we-are/privacy-policy/privacy-office.htm\">United States Postal Service Privacy Act Statement</A>, "
            + "<A href=\"http://about.usps.com/who-we-are/privacy-policy/privacy-office.htm\">PC Postage Privacy Principles</A>, "
            + "<A href=\"https://account.endicia.com/Notice/TermsAndConditions\">Endicia Terms and Conditions</A>, "
            + "<A href=\"https://account.endicia.com/Notice/AcknowledgementOfDeposit\">Acknowledgement of Deposit</A>, "
            + "<A href=\"https://account.endicia.com/Notice/USPSRegardingShortpaidandUnpaidPostage\">USPS Policy Regarding Shortpaid and Unpaid Postage</A>.");
    // The width hint makes the long certification text wrap within the form width.
    GridData iCertifyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    iCertifyData.widthHint = DESCRIPTION_LABEL_WIDTH;
    certifyLink.setLayoutData(iCertifyData);

    // Builds a font one point smaller than the link's current first FontData, keeping its face and
    // making it neither bold nor italic.
    FontData fd = certifyLink.getFont().getFontData()[0];
    Font smallerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() - 1, false, false);
    certifyLink.setFont(smallerFont);

    // For a Link, SWT puts the clicked anchor's href in e.text, so each anchor opens its own page.
    certifyLink.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        Native.openURL(e.text);
      }
    });

    // The optional price acknowledgement adds a second checkbox-and-link row to the same grid,
    // aligned under the certification row.
    if (freeBundleAccount) {
      //Option Price Message
      priceCheckBox = new Button(certifyWrapper, SWT.CHECK | SWT.WRAP);
      priceCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
      Link priceLink = new Link(certifyWrapper, SWT.WRAP);
      priceLink.setText("I understand that if I am a ReadyShipper user updating from version 7.0.3" +
                        " or earlier that I will be billed the new $29.95 subscription rate by signing up for this Endicia account.");

      // Each control needs its own GridData instance, so a new one is created rather than sharing
      // the certification link's.
      iCertifyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
      iCertifyData.widthHint = DESCRIPTION_LABEL_WIDTH;
      priceLink.setLayoutData(iCertifyData);

      fd = priceLink.getFont().getFontData()[0];
      smallerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() - 1, false, false);
      priceLink.setFont(smallerFont);
    }
  }

  /**
   * Four-column row: a feedback label 250 pixels wide, a stretching filler, Cancel, then the OK
   * button at the far right.
   */
  private void createButtonsAndFeedback(Composite parent, String okButtonText, boolean createCancel) {
    Composite buttonsWrapper = new Composite(parent, SWT.NONE);
    GridData buttonsData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    buttonsData.verticalIndent = 5;
    buttonsWrapper.setLayoutData(buttonsData);
    GridLayout buttonsLayout = new GridLayout(4, false);
    buttonsLayout.marginWidth = 0;
    buttonsLayout.marginHeight = 0;
    buttonsWrapper.setLayout(buttonsLayout);

    generalFeedbackLabel = new FeedbackLabel(buttonsWrapper, SWT.WRAP, 250);
    generalFeedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    new Label(buttonsWrapper, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    cancelButton = new Button(buttonsWrapper, SWT.NONE);
    // Cancel is always created so the field is never null; when not wanted it is both hidden and
    // excluded, so OK slides into its place.
    cancelButton.setVisible(createCancel);
    GridData cancelButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    cancelButtonData.widthHint = 80;
    cancelButtonData.exclude = !createCancel;
    cancelButton.setLayoutData(cancelButtonData);
    cancelButton.setText("Cancel");
    okButton = new Button(buttonsWrapper, SWT.NONE);
    GridData okButtonData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
    okButtonData.widthHint = 80;
    okButton.setLayoutData(okButtonData);
    okButton.setText(okButtonText);
    // Pressing Enter in the shell activates this button.
    setDefaultButton(okButton);
  }

  /**
   * Protected hooks that show or hide the optional sections through the shared helper below.
   */
  protected void setCreditCardAddressVisible(boolean visible) {
    showHideCompositeWrapper(creditCardAddressWrapper, visible);
  }

  protected void setCheckingAccountDetailsVisible(boolean visible) {
    showHideCompositeWrapper(checkingAccountWrapper, visible);
  }

  /**
   * Replaces the form with the success view inside the same shell.
   */
  protected void showConfirmationNumber(DBString confirmationNumber) {
    setMinimumSize(-1, -1);

    // Dispose all the controls created so far
    for (Control child : getChildren()) {
      child.dispose();
    }

    // Show the confirmation number to user
    createHeader(this, "Successfully signed up for new account.");

    Composite wrapper = new Composite(this, SWT.NONE);
    wrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    GridLayout wrapperLayout = new GridLayout(1, false);
    wrapperLayout.marginHeight = 0;
    wrapperLayout.marginWidth = 0;
    wrapperLayout.verticalSpacing = 20;
    wrapper.setLayout(wrapperLayout);

    Label registrationDoneLabel = new Label(wrapper, SWT.WRAP);
    registrationDoneLabel
        .setText("You will receive a confirmation email containing your new Endicia account number. "
            + "Now please take a note of this confirmation number.");
    GridData regDoneLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    regDoneLabelData.verticalIndent = 10;
    regDoneLabelData.widthHint = DESCRIPTION_LABEL_WIDTH;
    registrationDoneLabel.setLayoutData(regDoneLabelData);

    // A read-only Text rather than a Label lets the user select and copy the number.
    Text confirmationNumberText = new Text(wrapper, SWT.BORDER | SWT.READ_ONLY);
    confirmationNumberText.setEditable(false);
    // The number's toString value is shown exactly as given.
    confirmationNumberText.setText(confirmationNumber.toString());
    confirmationNumberText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
    FontData fd = confirmationNumberText.getFont().getFontData()[0];
    // Bold and three points larger than the default text font.
    Font biggerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() + 3, true, false);
    confirmationNumberText.setFont(biggerFont);
    confirmationNumberText
        .setToolTipText("Please take a note of this number. If the account number is lost, it can be found using this confirmation number.");

    Link contactSupportLink = new Link(wrapper, SWT.WRAP);
    contactSupportLink
        .setText("If you did not receive a confirmation email please contact <A>Endicia customer support</A>. "
            + "Call anytime from 6am-5pm (Pacific) Mon-Fri and Endicia customer support representative "
            + "will help you activate your account.\n\n"
            + "Email: support@endicia.com\n"
            + "Phone: 1-800-576-3279 x130");
    GridData supportLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    supportLabelData.widthHint = DESCRIPTION_LABEL_WIDTH;
    contactSupportLink.setLayoutData(supportLabelData);
    // The link has a single anchor, so any selection opens the support page.
    contactSupportLink.addListener(SWT.Selection, new Listener() {
      @Override
      public void handleEvent(Event event) {
        Native.openURL("http://www.endicia.com/support");
      }
    });

    // Rebuilds the buttons with "Close" and no Cancel, which also re-assigns okButton as the
    // default button.
    createButtonsAndFeedback(this, "Close", false);
    // The animation starts from the current size and ends at the preferred size of the new
    // content.
    Point src = getSize();
    Point destination = computeSize(SWT.DEFAULT, SWT.DEFAULT);

    // The Resize effect moves the size over 500 ms with linear ease-in-out; the runnable runs when
    // the effect stops and calls pack() to settle at the exact preferred size, and null is given
    // for the other callback.
    new AnimationRunner().runEffect(new Resize(this, src, destination, 500, new LinearInOut(), new Runnable() {
      @Override
      public void run() {
        pack();
      }
    }, null));
  }

  /**
   * Both steps are needed: setVisible alone leaves a blank gap because GridLayout still reserves
   * space, and exclude alone would leave the control drawn. The composite's layout data must be a
   * GridData, which both wrappers have.
   */
  private void showHideCompositeWrapper(Composite composite, boolean show) {
    composite.setVisible(show);
    ((GridData)composite.getLayoutData()).exclude = !show;
    // Re-lays out the content, then recomputes the scroll minimum so the scroll range grows or
    // shrinks with the revealed or hidden rows; without this, newly shown rows could fall outside
    // the scrollable range.
    contentWrapper.layout();
    scrollArea.setMinSize(contentWrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  }

  /**
   * SWT normally throws when Shell is subclassed outside its own package; an empty override allows
   * this class to extend it.
   */
  @Override
  protected void checkSubclass() {
    // Disable the check that prevents subclassing of SWT components
  }

  /**
   * Returns the live list, not a copy, so changes made by callers affect it; an empty list is
   * returned only if it was never built.
   */
  public List<Control> getInputFields() {
    return inputFields != null ? inputFields : Collections.<Control>emptyList();
  }

  /**
   * Rebuilds the list first so it reflects the current field values, then adds the listener to
   * every control in it, including the OK and Cancel buttons and the address widget's fields.
   */
  public void addFocusListenerToFields(FocusListener focusListener) {
    registerInputFields();
    // After registerInputFields the list is non-null, so this check skips the loop only when there
    // is nothing to add the listener to.
    if (CollectionUtils.isNotEmpty(getInputFields())) {
      for (Control ctrl : getInputFields()) {
        ctrl.addFocusListener(focusListener);
      }
    }
  }
}
