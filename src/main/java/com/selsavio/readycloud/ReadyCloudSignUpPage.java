/*
 * Describes the ReadyCloud sign-up wizard page: its header images, headline text, button labels
 * and visibility, and window style. It also holds an optional sign-in dialog controller that
 * callers can read back.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudSignUpPage extends ActivationWizardPage {

    private static final String[] headlineImages = {
            "/com/selsavio/images/wizards/readycloud-setup-header-left.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-middle.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-right.png"
    };


    /**
     * Null when the page is built with the no-argument constructor; the getter returns it
     * unchanged.
     */
    private @Nullable ReadyCloudSignInDialogController readyCloudSignInDialogController;

    public ReadyCloudSignUpPage() {
        this.readyCloudSignInDialogController = null;
    }

    public ReadyCloudSignUpPage(@Nullable ReadyCloudSignInDialogController readyCloudSignInDialogController) {
        this.readyCloudSignInDialogController = readyCloudSignInDialogController;
    }

    public @Nullable ReadyCloudSignInDialogController getReadyCloudSignInDialogController() {
        return readyCloudSignInDialogController;
    }

    @NotNull
    @Override
    public String[] getHeadlineImagePaths() {
        return headlineImages;
    }

    @Override
    public String getHeadlineMessage() {
        return "                     SIGN UP   ";
    }

    @Override
    public boolean isNextPageEnabled() {
        // The page never enables Next by itself; the sign-up controller enables that button from
        // its own validation state.
        return false;
    }

    @Override
    public String getCustomNextButtonName() {
        // The Next button is relabelled so it acts as Sign Up; the left and middle buttons become
        // "No thanks" and "Remind me later".
        return "   Sign Up   ";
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
        return "No thanks";
    }

    @Override
    public boolean hasMiddleButtonVisible() {
        return true;
    }

    @Override
    public String getMiddleButtonName() {
        return "Remind me later";
    }

    @Override
    public boolean isWithMenu() {
        return false;
    }

    @Override
    public int getStyle() {
        // Modal to the application and shown with a title bar.
        return SWT.APPLICATION_MODAL | SWT.TITLE;
    }
}
