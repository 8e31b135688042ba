/*
 * Supplies the headline, button labels and window style for an activation-wizard page that offers
 * an opt-in, with one flag fixed at construction switching the headline and whether a middle
 * button appears. The page always reports itself complete and able to advance. Its next-page
 * transition hands back a task whose call just returns null.
 */
package com.selsavio.ui.express1optin;

import com.selsavio.cordage.base.Task;
import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class Express1OptinPage extends ActivationWizardPage {

    /**
     * Set once in the constructor; true picks the alternate headline and hides the middle "Remind
     * me later" button.
     */
    private boolean isLimitReached;

    public Express1OptinPage(boolean isLimitReached) {
        this.isLimitReached = isLimitReached;
    }

    public String getHeadlineMessage() {
        if (isLimitReached) {
            return "SAVE ON PRIORITY MAIL";
        } else {
            return "EXPRESS 1 OPT-IN";
        }
    }

    @Override
    @NotNull
    public String getCustomNextButtonName() {
        return "  Use Express 1  ";
    }

    public boolean canShowNextPage() {
        return true;
    }

    public boolean hasLeftButtonVisible() {
        return true;
    }

    public String getLeftButtonName() {
        return "Decline";
    }

    /**
     * Shown only when the limit flag is false, so a page built with true offers just Decline and
     * the next button.
     */
    public boolean hasMiddleButtonVisible() {
        return !isLimitReached;
    }

    public String getMiddleButtonName() {
        return "Remind me later";
    }

    public boolean isPageComplete() {
        return true;
    }

    public boolean isNextPageEnabled() {
        return true;
    }

    public Task getNextPageTransitionTask() {
        return (new Express1OptinTask());
    }

    /**
     * Task subclass whose call does no work and returns null.
     */
    private class Express1OptinTask extends Task {

        public Object call() throws Exception {
            return null;
        }
    }

    @Override
    public boolean isWithMenu() {
        return false;
    }

    /**
     * Application-modal with a title bar; the style combines only these two flags.
     */
    @Override
    public int getStyle() {
        return SWT.APPLICATION_MODAL
                | SWT.TITLE;
    }

    public boolean isLimitReached() {
        return isLimitReached;
    }
}
