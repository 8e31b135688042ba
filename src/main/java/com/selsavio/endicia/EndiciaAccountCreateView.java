/*
 * Builds the Endicia account form on top of the generic account create view. It relabels the
 * credential fields as account number and pass phrase, and it adds a sign-up link. When the
 * SHOW_PROMO_CONTENT style is set, it also adds an Express 1 opt-in group of two wrapped labels
 * and a button. The controller reaches the two links through the getters and reads the opt-in
 * choice through the protected button field.
 */
package com.selsavio.endicia;

import com.selsavio.registration.accounts.AccountCreateView;
import com.selsavio.registration.accounts.UsernamePasswordView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.jetbrains.annotations.NotNull;

public class EndiciaAccountCreateView extends AccountCreateView {

    /**
     * Assigned in createCustomContents and handed to the controller by getSignUpLink.
     */
    private Link signUpLink;
    /**
     * Taken from the credentials view rather than created here, so it exists once
     * createCredentialsView has run.
     */
    private Link forgotPassPhraseLink;
    /**
     * Created only when the SHOW_PROMO_CONTENT style is set; otherwise it stays null.
     */
    private Composite express1OptinGroup;

    /**
     * Stays null unless the SHOW_PROMO_CONTENT style was set; callers check for null before using it.
     */
    protected Button useExpress1ForPriorityMail;

    /**
     * Sole constructor.
     *
     * @param parent the parent {@code Composite} to this {@code AccountCreateView}
     * @param style  the style for this {@code AccountCreateView}
     * @param createViewStyle the account view style flags
     */
    public EndiciaAccountCreateView(final Composite parent, final int style, final int createViewStyle) {
        super(parent, style, createViewStyle);
    }

    @Override @NotNull protected UsernamePasswordView createCredentialsView() {
        UsernamePasswordView credentialsView = new UsernamePasswordView(this, SWT.NONE, SWT.DEFAULT, false, true);
        credentialsView.getUsernameLabel().setText("Account number:");
        credentialsView.getPasswordLabel().setText("Pass phrase:");
        // Kept here so that the controller can attach its reset listener through
        // getForgotPassPhraseLink.
        forgotPassPhraseLink = credentialsView.getForgotPassPhraseLink();
        return credentialsView;
    }

    @Override protected void createCustomContents(final Composite parent) {
        // Only offer the Express 1 opt-in when the SHOW_PROMO_CONTENT style is set
        if(hasStyle(SHOW_PROMO_CONTENT)) {
            createExpress1OptinGroup(parent);
        }
        // The sign-up link is added in every style, below the opt-in group when that group is
        // present.
        signUpLink = new Link(parent, SWT.NONE);
        signUpLink.setText("Don't have an account yet? <A>Click here</A> to create your Endicia Account!");
        GridData linkData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        linkData.verticalIndent = 10;
        signUpLink.setLayoutData(linkData);
    }

    private void createExpress1OptinGroup(final Composite parent) {
        express1OptinGroup = new Composite(parent, SWT.NONE);
        // Fills the width of the parent grid cell but not its height, so the group only takes the
        // height its labels and button need.
        express1OptinGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout express1OptinGroupLayout = new GridLayout(1, false);
        express1OptinGroupLayout.marginHeight = 10;
        express1OptinGroupLayout.marginWidth = 10;
        express1OptinGroup.setLayout(express1OptinGroupLayout);

        Label optinLabel = new Label(express1OptinGroup, SWT.WRAP);
        optinLabel.setAlignment(SWT.LEFT);
        GridData gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // The 440-pixel width hint makes the wrapping label break its lines within the 500-pixel
        // preferred width instead of widening the dialog.
        gd.widthHint = 440;
        optinLabel.setLayoutData(gd);
        optinLabel.setText("ReadyShipper offers discounted postage rates on Priority and Express shipments, through our partnership with Express1.");

        Label optinLabel2 = new Label(express1OptinGroup, SWT.WRAP);
        optinLabel.setAlignment(SWT.LEFT);
        gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        gd.widthHint = 440;
        optinLabel2.setLayoutData(gd);
        optinLabel2.setText("There are no monthly fees and the service, tracking and labels are exactly the same. The only difference is that you pay less for postage.");

        createUseExpress1ForPriorityMail(express1OptinGroup);
    }

    /**
     * Assigns the button field that the controller reads in fillInData and finishWithAccount.
     */
    protected void createUseExpress1ForPriorityMail(final Composite parent) {
        new Label(parent, SWT.NONE); // lay out grid properly
        useExpress1ForPriorityMail = new Button(parent, 97);
        useExpress1ForPriorityMail.setText("Enable automatic postage savings through Express 1");
    }

    protected Link getSignUpLink() {
        return signUpLink;
    }

    protected Link getForgotPassPhraseLink() {
        return forgotPassPhraseLink;
    }

    /**
     * The fixed width leaves room for the 440-pixel labels plus the group's 10-pixel margin on
     * each side, 460 pixels in all.
     */
    @Override public int getPreferredWidth() {
        return 500;
    }
}
