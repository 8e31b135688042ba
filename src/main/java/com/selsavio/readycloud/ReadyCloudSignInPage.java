/*
 * Describes the sign-in page to the activation wizard through fixed answers: header images and
 * text, the labels and visibility of the three buttons, no menu, and a modal window style. It also
 * carries an optional message and a sign-in success flag. The controller sets the flag after a
 * verified sign-in, and whoever holds the page can read it afterwards.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudSignInPage extends ActivationWizardPage {

    @Nullable
    private String message = null;
    private boolean signInSuccess = false;
    
    /**
     * The three header image paths, returned to the wizard in this order.
     */
    @NotNull
    private static final String[] headlineImages = new String[]{
            "/com/selsavio/images/wizards/readycloud-setup-header-left.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-middle.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-right.png",
            };

    @Override
    @NotNull
    public String[] getHeadlineImagePaths() {
        return headlineImages;
    }

    @Override
    public String getHeadlineMessage() {
        return "                              SIGN IN   ";
    }

    /**
     * Always false, so the wizard does not move on by itself. The Next button instead runs the
     * controller's sign-in.
     */
    @Override
    public boolean isNextPageEnabled() {
        return false;
    }

    @Override
    public String getCustomNextButtonName() {
        return "   Sign In   ";
    }

    @Override
    public boolean hasNextButtonVisible() {
        return true;
    }

    @Override
    public boolean hasLeftButtonVisible() {
        return true;
    }
    
    @Override
    public String getLeftButtonName() {
        return "Cancel";
    }

    @Override
    public boolean hasMiddleButtonVisible() {
        return true;
    }
    
    @Override
    public String getMiddleButtonName() {
        return "Sign Up";
    }

    @Override
    public boolean isWithMenu() {
        return false;
    }

    @Override
    public int getStyle() {
        // A modal window with a title bar and no other trim flags.
        return SWT.APPLICATION_MODAL | SWT.TITLE;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    @Nullable
    public String getMessage() {
        return message;
    }
    
    public boolean isSignInSuccess() {
        return signInSuccess;
    }
    
    /**
     * The controller sets this to true only after both the credentials and the company account
     * have been verified.
     */
    public void setSignInSuccess(boolean signInSuccess) {
        this.signInSuccess = signInSuccess;
    }
}
