/*
 * Builds the ship-from page of the activation wizard as a one-column stack: a header strip with an
 * icon and two text lines, then a feedback label, then an address form. All widgets are created
 * once from the constructor through createContents. After that, callers reach the form through
 * getAddressComposite and show status messages through setFeedback, which forwards to the feedback
 * label.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SwtAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.jetbrains.annotations.NotNull;

public class ShipFromPageView extends Composite {
  private SwtAddress addressComposite;
  private FeedbackLabel addressFeedbackLabel;

  /**
   * Create the composite.
   */
  public ShipFromPageView(Composite parent, int style) {
    super(parent, style);

    createContents();
  }

  /**
   * Create contents of the composite.
   */
  private void createContents() {
    // One column makes the header, feedback label and address form stack vertically. Vertical
    // spacing and the height margin are zeroed so only marginTop and the 5-pixel marginBottom add
    // space above and below.
    GridLayout gl_shlReadyshipperSignup = new GridLayout(1, false);
    gl_shlReadyshipperSignup.verticalSpacing = 0;
    gl_shlReadyshipperSignup.marginHeight = 0;
    gl_shlReadyshipperSignup.marginWidth = Native.H_MARGIN;
    gl_shlReadyshipperSignup.marginTop = Native.V_MARGIN;
    gl_shlReadyshipperSignup.marginBottom = 5;
    setLayout(gl_shlReadyshipperSignup);

    Composite upperWrapper = new Composite(this, SWT.NONE);
    GridData upperData = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // A width hint of 430 fixes the header strip's preferred width, and the false grab flags keep
    // it from taking extra space.
    upperData.widthHint = 430;
    upperWrapper.setLayoutData(upperData);
    // The icon takes the first column and both header lines go in the second.
    GridLayout upperLayout = new GridLayout(2, false);
    upperLayout.marginWidth = 0;
    upperLayout.marginHeight = 0;
    upperLayout.horizontalSpacing = 15;
    upperLayout.verticalSpacing = 0;
    upperLayout.marginBottom = 10;
    upperWrapper.setLayout(upperLayout);


    Label signupIcon = new Label(upperWrapper, SWT.NONE);
    signupIcon.setImage(Images.imageWithName(
        "/com/selsavio/images/wizards/house-icon.png"));
    // The last two arguments give a span of one column and two rows, so the icon sits beside both
    // header lines.
    signupIcon.setLayoutData(new GridData(SWT.FILL, SWT.CENTER,
        false, false, 1, 2));


    Label headerFirstLineLabel = new Label(upperWrapper, SWT.NONE);
    headerFirstLineLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
        false, false));
    headerFirstLineLabel.setText("Enter the address you will be shipping from.");

    // Make this label bigger.
    FontData thisFontData = headerFirstLineLabel.getFont().getFontData()[0];
    // The font is rebuilt from the label's first FontData entry with the height raised by 2, so a
    // 9-point default becomes 11.
    headerFirstLineLabel.setFont(
        Fonts.fontWithName(thisFontData.getName(), thisFontData.getHeight()+2,
            false, false));


    Label headerSecondLabel = new Label(upperWrapper, SWT.NONE);
    headerSecondLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER,
        false, false));
    headerSecondLabel.setText("All fields are required unless otherwise noted.");


    // Created between the header and the form, so status text appears directly above the address
    // fields.
    addressFeedbackLabel = new FeedbackLabel(this, SWT.NONE);
    addressFeedbackLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));


    SwtAddress.Options addressOpts = new SwtAddress.Options();
    // Keeps the required and optional hints visible in the form, which the second header line
    // refers to.
    addressOpts.hideRequiredAndOptionalHints = false;
    addressComposite = new SwtAddress(this, SWT.NONE, null, true, addressOpts);
    addressComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
  }

  protected SwtAddress getAddressComposite() {
    return addressComposite;
  }

  /**
   * The status must not be null; the message is passed through unchanged.
   */
  protected void setFeedback(@NotNull FeedbackLabel.FeedbackStatus status, String message) {
    addressFeedbackLabel.setFeedback(status, message);
  }
}
