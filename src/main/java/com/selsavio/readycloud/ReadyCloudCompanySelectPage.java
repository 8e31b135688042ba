/*
 * Describes how the wizard frames the ReadyCloud company selection page. It uses the same header
 * images as the other ReadyCloud pages, a "COMPANY SELECTION" headline and a Next button labelled
 * "Select", with a modal window and no menu.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudCompanySelectPage extends ActivationWizardPage {
    /**
     * Left, middle and right header slices, in that order.
     */
    private final static String[] headlineImages = new String[]{
            "/com/selsavio/images/wizards/readycloud-setup-header-left.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-middle.png",
            "/com/selsavio/images/wizards/readycloud-setup-header-right.png"
    };

    @NotNull
    @Override
    public String[] getHeadlineImagePaths() {
        return headlineImages;
    }

    @Override
    public String getHeadlineMessage() {
        // The padding spaces are part of the returned headline text.
        return "       COMPANY SELECTION  ";
    }

    @Override
    public boolean isNextPageEnabled() {
        // Next is always enabled, because the combo always has a preselected entry.
        return true;
    }

    @Override
    public String getCustomNextButtonName() {
        // The Select button is the Next button whose listener stores the chosen company id.
        return "   Select   ";
    }

    @Override
    public boolean hasNextButtonVisible() {
        return true;
    }

    @Override
    public boolean isWithMenu() {
        return false;
    }

    @Override
    public int getStyle() {
        // Modal with only a title bar, so the choice must be made before the user goes back to the
        // application.
        return SWT.APPLICATION_MODAL | SWT.TITLE;
    }
}
