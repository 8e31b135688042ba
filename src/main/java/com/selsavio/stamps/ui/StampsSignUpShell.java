/*
 * Builds an SWT dialog shell holding a sign-up form for a postage account, and can later swap that
 * form for a success screen. The constructor stacks a header, a 500-pixel-high scrolling area
 * (account type, contact address, credentials and security, payment), a certification area, an
 * optional developer-only test checkbox, and a button row. All input widgets are kept in protected
 * fields. Nothing in this class reads them, and only the two expiry combos are filled with items;
 * the account-type, security-question and card-type combos start empty. showRegistrationSuccessful
 * disposes every child of the shell and rebuilds it with the same header and button helpers, so
 * the form fields then refer to disposed widgets.
 */
package com.selsavio.stamps.ui;

import com.selsavio.base.Application;
import com.selsavio.cordage.base.Icons;
import com.selsavio.cordage.stamps.ws.StampsSignUpOptions;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SwtAddress;
import com.selsavio.util.gui.WheelScroll;

import java.text.NumberFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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

public class StampsSignUpShell extends Shell {

    /**
     * Height hint for the scrolling form area. Content taller than this gets a vertical scroll bar
     * instead of growing the shell.
     */
    private static final int SCROLL_AREA_HEIGHT = 500;
    /**
     * Shared width hint for wrapping labels, links and feedback labels. It keeps long text from
     * widening the shell and makes it wrap at this width.
     */
    private static final int DESCRIPTION_LABEL_WIDTH = 440;

    /**
     * Read-only, so the user can only pick items that are added to it. The constructor adds none.
     */
    protected Combo accountTypeCombo;

    // 1. Contact Address
    protected SwtAddress addressComposite;
    /**
     * Each of the three groups ends with its own FeedbackLabel. The general one sits in the button
     * row.
     */
    protected FeedbackLabel addressGroupFeedback;

    // 2. Credentials and Security
    protected Text usernameText;
    protected Text passwordText;
    protected Text retypePasswordText;
    protected Combo firstSecurityQuestionCombo;
    protected Text firstSecurityAnswerText;
    protected Combo secondSecurityQuestionCombo;
    protected Text secondSecurityAnswerText;
    protected FeedbackLabel securityGroupFeedback;

    // 3. Payment Information
    protected Text cardHolderNameText;
    protected Text cardNumberText;
    protected Text cardVerificationNumberText;
    protected Combo cardTypeCombo;
    protected Combo cardExpirationMonthCombo;
    protected Combo cardExpirationYearCombo;
    protected FeedbackLabel paymentGroupFeedback;

    // Bottom
    protected Button iCertifyCheckbox;
    protected FeedbackLabel generalFeedbackLabel;
    protected Button okButton;
    protected Button cancelButton;
    /**
     * Null unless Application.isDeveloper() returned true when the constructor ran. Check for null
     * before use.
     */
    protected Button isTestEnvironmentCheckbox;
    /**
     * Null unless promoCode.isBundleAccount() was true, because only then does
     * createCertifyCheckBox create it.
     */
    protected Button priceCheckBox;

    /**
     * Must be non-null: the constructor reaches createCertifyCheckBox, which calls isBundleAccount
     * on it.
     */
    private final StampsSignUpOptions.StampsPromoCode promoCode;

    /**
     * The shell's single-column layout stacks its direct children top to bottom in the order they
     * are created below. Reordering the create calls therefore reorders the dialog.
     */
    public StampsSignUpShell(Shell parent, int style, StampsSignUpOptions.StampsPromoCode promoCode) {
        super(parent, style);

        // Assigned before any create method runs, because createCertifyCheckBox reads it during
        // construction.
        this.promoCode = promoCode;

        setText("Sign Up for Stamps.com Account");

        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.marginHeight = 15;
        gridLayout.marginWidth = 15;

        setLayout(gridLayout);

        createHeader(this, "Please fill this form to sign up for new Stamps.com account.");

        // Only a vertical bar is requested. setExpandHorizontal makes the content match the
        // viewport width, so no horizontal scrolling occurs.
        ScrolledComposite scrollArea = new ScrolledComposite(this, SWT.V_SCROLL);
        // grabExcessVertical is false and the heightHint is fixed, so the scroll area stays 500
        // pixels high. Extra content scrolls rather than stretching the shell.
        GridData scrollAreaData = new GridData(SWT.FILL, SWT.FILL, true, false);
        scrollAreaData.heightHint = SCROLL_AREA_HEIGHT;
        scrollArea.setLayoutData(scrollAreaData);
        scrollArea.setExpandHorizontal(true);
        scrollArea.setExpandVertical(true);
        // Arrow clicks move 10 pixels and page clicks move 40 pixels.
        scrollArea.getVerticalBar().setIncrement(10);
        scrollArea.getVerticalBar().setPageIncrement(40);

        // The four form sections are created inside this wrapper, which is the single content
        // control of the ScrolledComposite.
        Composite contentWrapper = new Composite(scrollArea, SWT.NONE);
        GridLayout wrapperLayout = new GridLayout(1, false);
        wrapperLayout.marginWidth = 0;
        wrapperLayout.marginHeight = 0;
        contentWrapper.setLayout(wrapperLayout);
        contentWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        createAccountType(contentWrapper);
        createContactAddressGroup(contentWrapper);
        createPasswordSecurityGroup(contentWrapper);
        createPaymentCreditCardGroup(contentWrapper);

        // The minimum size is computed only after all four sections exist. With expandVertical on,
        // this is what lets the content exceed 500 pixels and scroll. Widgets added to the wrapper
        // later would not be counted unless setMinSize is called again.
        scrollArea.setContent(contentWrapper);
        scrollArea.setMinSize(contentWrapper.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        WheelScroll.addMouseWheelScroll(scrollArea);

        // Created on the shell itself, not in the scroll area, so the certification text and
        // buttons stay visible while the form scrolls.
        createCertifyCheckBox(this);

        if (Application.isDeveloper()) {
            isTestEnvironmentCheckbox = new Button(this, SWT.CHECK);
            isTestEnvironmentCheckbox.setText("Use Test Environment");
        }

        // Passing true keeps the Cancel button. The success screen passes false.
        createButtonsAndFeedback(this, "Sign Up", true);
    }

    /**
     * Two-column row: the medium icon on the left and the wrapping text on the right. Reused by
     * the success screen, so both screens share the same header look.
     */
    private void createHeader(Composite parent, String headerText) {
        Composite headerWrapper = new Composite(parent, SWT.NONE);
        headerWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout headerLayout = new GridLayout(2, false);
        headerLayout.marginHeight = 0;
        headerLayout.marginWidth = 0;
        headerLayout.horizontalSpacing = 10;
        headerWrapper.setLayout(headerLayout);
        new Label(headerWrapper, SWT.NONE)
                .setImage(Images.imageWithName(Icons.stampsMediumIcon));
        new Label(headerWrapper, SWT.WRAP)
                .setText(headerText);
    }

    /**
     * Adds the labelled account-type combo. marginTop of 20 separates it from the header above.
     */
    private void createAccountType(Composite parent) {
        Composite wrapper = new Composite(parent, SWT.NONE);
        GridLayout wrapperLayout = new GridLayout(2, false);
        wrapperLayout.marginHeight = 0;
        wrapperLayout.marginWidth = 0;
        wrapperLayout.marginTop = 20;
        wrapper.setLayout(wrapperLayout);
        Label accTypeLabel = new Label(wrapper, SWT.NONE);
        accTypeLabel.setAlignment(SWT.RIGHT);
        accTypeLabel.setText("Account type:");
        // The field is overwritten every time this runs. It runs only once, from the constructor.
        accountTypeCombo = new Combo(wrapper, SWT.READ_ONLY);
    }

    private void createContactAddressGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("1. Contact Address");

        GridData addressGroupData = new GridData(SWT.FILL, SWT.TOP, true, false);
        // Only this first group gets a 10-pixel top indent. The later groups sit at the layout's
        // normal spacing.
        addressGroupData.verticalIndent = 10;
        group.setLayoutData(addressGroupData);
        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginHeight = 0;
        groupLayout.marginTop = 10;
        groupLayout.marginBottom = 5;
        groupLayout.marginWidth = 10;
        groupLayout.verticalSpacing = 0;
        group.setLayout(groupLayout);

        // hideResidential is set on the options before the SwtAddress is built, since the options
        // are passed to its constructor.
        SwtAddress.Options addressOpts = new SwtAddress.Options();
        addressOpts.hideResidential = true;
        // Starts from a new, empty OrderAddress, so the form opens blank.
        addressComposite = new SwtAddress(group, SWT.NONE, new OrderAddress(),
                true, addressOpts);
        addressComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        addressGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
        addressGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Two-column grid: right-aligned labels in column one and input widgets that grab the width in
     * column two. Every row must fill exactly two cells or later rows shift.
     */
    private void createPasswordSecurityGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("2. Credentials and Security");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout groupLayout = new GridLayout(2, false);
        groupLayout.marginHeight = 0;
        groupLayout.marginTop = 10;
        groupLayout.marginBottom = 5;
        groupLayout.marginWidth = 10;
        group.setLayout(groupLayout);

        Label usernameLabel = new Label(group, SWT.NONE);
        usernameLabel.setText("Username:");
        usernameLabel.setAlignment(SWT.RIGHT);
        usernameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        usernameText = new Text(group, SWT.BORDER);
        usernameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label passwordLabel = new Label(group, SWT.NONE);
        passwordLabel.setText("Password:");
        passwordLabel.setAlignment(SWT.RIGHT);
        passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        passwordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
        passwordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label retypePasswordLabel = new Label(group, SWT.NONE);
        retypePasswordLabel.setText("Retype Password:");
        retypePasswordLabel.setAlignment(SWT.RIGHT);
        retypePasswordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        retypePasswordText = new Text(group, SWT.BORDER | SWT.PASSWORD);
        retypePasswordText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // horizontalSpan 2 makes the description fill a whole row. widthHint makes it wrap at the
        // shared width instead of stretching the group.
        Label challengeDescriptionLabel = new Label(group, SWT.WRAP);
        challengeDescriptionLabel.setText("Every account has two codewords associated with it. " +
                "These are used during password recovery and when identifying yourself to Stamps.com customer support. " +
                "Questions must be different.");
        GridData challengeDescData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        challengeDescData.horizontalSpan = 2;
        challengeDescData.widthHint = DESCRIPTION_LABEL_WIDTH;
        challengeDescData.verticalIndent = 10;
        challengeDescriptionLabel.setLayoutData(challengeDescData);

        // Empty label spanning both columns, acting as a vertical spacer row before the first
        // question.
        new Label(group, SWT.NONE)
                .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        Label challengeQuestion1Label = new Label(group, SWT.NONE);
        challengeQuestion1Label.setText("Question 1:");
        challengeQuestion1Label.setAlignment(SWT.RIGHT);
        challengeQuestion1Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        // Read-only, so questions can only be chosen from added items. The description above asks
        // for two different questions, but nothing here enforces that.
        firstSecurityQuestionCombo = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
        firstSecurityQuestionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label challengeAnswer1Label = new Label(group, SWT.NONE);
        challengeAnswer1Label.setText("Question 1 Answer:");
        challengeAnswer1Label.setAlignment(SWT.RIGHT);
        challengeAnswer1Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        firstSecurityAnswerText = new Text(group, SWT.BORDER);
        firstSecurityAnswerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Another full-width empty spacer separating the first question/answer pair from the
        // second.
        new Label(group, SWT.NONE)
                .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

        Label challengeQuestion2Label = new Label(group, SWT.NONE);
        challengeQuestion2Label.setText("Question 2:");
        challengeQuestion2Label.setAlignment(SWT.RIGHT);
        challengeQuestion2Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        secondSecurityQuestionCombo = new Combo(group, SWT.BORDER | SWT.READ_ONLY);
        secondSecurityQuestionCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Label challengeAnswer2Label = new Label(group, SWT.NONE);
        challengeAnswer2Label.setText("Question 2 Answer:");
        challengeAnswer2Label.setAlignment(SWT.RIGHT);
        challengeAnswer2Label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        secondSecurityAnswerText = new Text(group, SWT.BORDER);
        secondSecurityAnswerText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Spans both columns so it sits on its own row under the answers.
        securityGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
        securityGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    }

    /**
     * One-column group holding the card grid and then the group's feedback label underneath it.
     */
    private void createPaymentCreditCardGroup(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("3. Payment Information");
        group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout groupLayout = new GridLayout(1, false);
        groupLayout.marginHeight = 0;
        groupLayout.marginTop = 10;
        groupLayout.marginBottom = 5;
        groupLayout.marginWidth = 10;
        group.setLayout(groupLayout);

        createCreditCardDataSection(group);

        paymentGroupFeedback = new FeedbackLabel(group, SWT.WRAP, DESCRIPTION_LABEL_WIDTH);
        paymentGroupFeedback.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }

    /**
     * Six-column grid; each row must add up to six cells. Row 1 is the holder label plus text
     * spanning 5 (1+5). Row 2 is the number label plus text spanning 3 plus two empty labels
     * (1+3+1+1). Row 3 is the type label, type combo, a growing filler, the expiry label, the
     * month combo and the year combo (six singles).
     */
    private void createCreditCardDataSection(Group creditCardGroup) {
        Composite creditCardWrapper = new Composite(creditCardGroup, SWT.NONE);
        creditCardWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout creditCardLayout = new GridLayout(6, false);
        creditCardLayout.marginHeight = 0;
        creditCardLayout.marginWidth = 0;
        creditCardWrapper.setLayout(creditCardLayout);

        Label ccHolderLabel = new Label(creditCardWrapper, SWT.NONE);
        ccHolderLabel.setText("Cardholder Name:");
        ccHolderLabel.setAlignment(SWT.RIGHT);
        ccHolderLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        cardHolderNameText = new Text(creditCardWrapper, SWT.BORDER);
        cardHolderNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 5, 1));

        Label ccNumberLabel = new Label(creditCardWrapper, SWT.NONE);
        ccNumberLabel.setText("Card Number:");
        ccNumberLabel.setAlignment(SWT.RIGHT);
        ccNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        cardNumberText = new Text(creditCardWrapper, SWT.BORDER);
        cardNumberText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
        // These two empty labels fill the last two cells of the card-number row, keeping the
        // number field three columns wide.
        new Label(creditCardWrapper, SWT.NONE);
        new Label(creditCardWrapper, SWT.NONE);

        Label ccTypeLabel = new Label(creditCardWrapper, SWT.NONE);
        ccTypeLabel.setText("Card Type:");
        ccTypeLabel.setAlignment(SWT.RIGHT);
        ccTypeLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        cardTypeCombo = new Combo(creditCardWrapper, SWT.BORDER | SWT.READ_ONLY);
        GridData typeData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        typeData.widthHint = 125;
        cardTypeCombo.setLayoutData(typeData);
        // This filler grabs the spare width, pushing the expiry controls toward the right edge of
        // the row.
        new Label(creditCardWrapper, SWT.NONE)
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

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
        // Minimum two integer digits pads single-digit months, so i=1 gives "01" and i=12 gives
        // "12". Twelve items are added, and index 0 is month 01.
        NumberFormat monthFormat = NumberFormat.getIntegerInstance();
        monthFormat.setMinimumIntegerDigits(2);
        for (int i = 1; i < 13; i++)
            cardExpirationMonthCombo.add(monthFormat.format(i));
        cardExpirationMonthCombo.select(0);
        // The year list starts at the current calendar year Y and holds thirty entries, Y through
        // Y+29. Index 0 selects the current year.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = thisYear; i < thisYear + 30; i++)
            cardExpirationYearCombo.add(String.valueOf(i));
        cardExpirationYearCombo.select(0);
    }

    /**
     * Two-column grid pairing each checkbox with its wrapping link. When a bundle promo code adds
     * a second pair, it wraps onto a second row in the same columns.
     */
    private void createCertifyCheckBox(Composite parent) {
        Composite certifyWrapper = new Composite(parent, SWT.NONE);
        GridData certifyWrapperData = new GridData(SWT.FILL, SWT.TOP, true, false);
        certifyWrapperData.verticalIndent = 5;
        certifyWrapper.setLayoutData(certifyWrapperData);

        GridLayout certifyLayout = new GridLayout(2, false);
        certifyLayout.marginHeight = 0;
        certifyLayout.marginWidth = 0;
        // On Mac the gap between checkbox and text is removed; elsewhere it is 5 pixels.
        certifyLayout.horizontalSpacing = CoreUtil.isMac() ? 0 : 5;
        certifyWrapper.setLayout(certifyLayout);

        // The checkbox has no text of its own. Its meaning comes from the link beside it, so
        // clicking the text does not toggle the box.
        iCertifyCheckbox = new Button(certifyWrapper, SWT.CHECK | SWT.WRAP);
        iCertifyCheckbox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

        Link certifyLink = new Link(certifyWrapper, SWT.WRAP);
        certifyLink.setText("I've read and agree to the" +
                " <A href=\"http://www.stamps.com/conditions/terms.html\">Terms and Conditions</A>" +
                " and I confirm that the information I have provided is accurate and truthful.");
        GridData iCertifyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        iCertifyData.widthHint = DESCRIPTION_LABEL_WIDTH;
        certifyLink.setLayoutData(iCertifyData);
        // The font is rebuilt one point smaller than the link's current font. Only the first
        // FontData entry is used for its name and height.
        FontData fd = certifyLink.getFont().getFontData()[0];
        Font smallerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() - 1,
                false, false);
        certifyLink.setFont(smallerFont);
        // For an SWT Link selection, the event text is the href of the clicked anchor, so the
        // single anchor opens the terms page.
        certifyLink.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(@NotNull SelectionEvent e) {
                Native.openURL(e.text);
            }
        });

        // The second checkbox and its notice appear only for bundle accounts. Otherwise
        // priceCheckBox stays null.
        if (promoCode.isBundleAccount()) {
            priceCheckBox = new Button(certifyWrapper, SWT.CHECK | SWT.WRAP);
            priceCheckBox.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));

            Link priceLink = new Link(certifyWrapper, SWT.WRAP);
            priceLink.setText("I understand that if I am a ReadyShipper user updating from version 7.0.3 or earlier that I will be billed the new $29.95 subscription rate by signing up for this Stamps.com account.");

            // A fresh GridData is needed because SWT layout data cannot be shared between two
            // controls. The variable is reused, but the object is new.
            iCertifyData = new GridData(SWT.FILL, SWT.CENTER, true, false);
            iCertifyData.widthHint = DESCRIPTION_LABEL_WIDTH;
            priceLink.setLayoutData(iCertifyData);
            fd = priceLink.getFont().getFontData()[0];
            smallerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() - 1,
                    false, false);
            priceLink.setFont(smallerFont);
        }
    }

    /**
     * Four-column row: the general feedback label, a filler that grabs all spare width, Cancel,
     * and OK. The buttons are therefore pushed to the right edge.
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

        // Fixed 250-pixel wrap width, narrower than the group feedback labels, so it fits beside
        // the buttons.
        generalFeedbackLabel = new FeedbackLabel(buttonsWrapper, SWT.WRAP, 250);
        generalFeedbackLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        new Label(buttonsWrapper, SWT.NONE)
                .setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        cancelButton = new Button(buttonsWrapper, SWT.NONE);
        // When createCancel is false, the button is both hidden and excluded from layout, so it
        // leaves no empty cell before the OK button.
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
        // Makes the OK button the shell's default, so Enter activates it. On the success screen
        // this becomes the Close button.
        setDefaultButton(okButton);
    }

    /**
     * SWT's Shell rejects subclasses from outside its own package in checkSubclass by throwing an
     * error. This empty override permits extending Shell.
     */
    protected void checkSubclass() {
    }

    /**
     * Replaces the whole form with a confirmation screen that shows the given username. After
     * this, every form field, including okButton and cancelButton before they are reassigned,
     * points to a disposed widget, and using one throws an SWTException.
     */
    protected void showRegistrationSuccessful(String username) {
        // Lowers the minimum size before rebuilding, so the pack() at the end is not held at the
        // larger form's size.
        setMinimumSize(-1, -1);
        // getChildren returns an array snapshot, so disposing children while iterating over it
        // does not skip any.
        for (Control child : this.getChildren())
            child.dispose();

        createHeader(this, "Successfully signed up for new account.");

        Composite wrapper = new Composite(this, SWT.NONE);
        wrapper.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GridLayout wrapperLayout = new GridLayout(1, false);
        wrapperLayout.marginHeight = 0;
        wrapperLayout.marginWidth = 0;
        wrapperLayout.verticalSpacing = 20;
        wrapper.setLayout(wrapperLayout);

        Label registrationDoneLabel = new Label(wrapper, SWT.WRAP);
        registrationDoneLabel.setText("You will receive a confirmation email containing your new Stamps.com account information. Your username is:");
        GridData regDoneLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        regDoneLabelData.verticalIndent = 10;
        regDoneLabelData.widthHint = DESCRIPTION_LABEL_WIDTH;
        registrationDoneLabel.setLayoutData(regDoneLabelData);
        // A read-only Text rather than a Label, so the username can be selected and copied.
        Text confirmationNumberText = new Text(wrapper, SWT.BORDER | SWT.READ_ONLY);
        confirmationNumberText.setEditable(false);
        confirmationNumberText.setText(username);
        confirmationNumberText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        // Shown in bold, three points larger than the default Text font.
        FontData fd = confirmationNumberText.getFont().getFontData()[0];
        Font biggerFont = Fonts.fontWithName(fd.getName(), fd.getHeight() + 3,
                true, false);
        confirmationNumberText.setFont(biggerFont);

        // The anchor here has no href. The listener ignores the event text and always opens the
        // fixed support page, whichever part of the link is clicked.
        Link contactSupportLink = new Link(wrapper, SWT.WRAP);
        contactSupportLink.setText("In case you have any issues using your new account please don't hesitate to call <A>Stamps.com support</A> for immediate assistance toll-free at 1-888-434-0055, Mon-Fri, 6am-6pm (Pacific).");
        GridData supportLabelData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        supportLabelData.widthHint = DESCRIPTION_LABEL_WIDTH;
        contactSupportLink.setLayoutData(supportLabelData);
        contactSupportLink.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Native.openURL("https://stamps.custhelp.com/");
            }
        });

        // Passing false hides and excludes Cancel, and the OK button is re-created with the text
        // "Close". okButton and cancelButton are reassigned to these new widgets.
        createButtonsAndFeedback(this, "Close", false);

        // pack() resizes the shell to the new, smaller content. Centering afterwards uses that
        // final size, so the order of these two calls matters.
        pack();
        SGuiUtil.centerShellRelative(this, (Shell) getParent());
    }
}
