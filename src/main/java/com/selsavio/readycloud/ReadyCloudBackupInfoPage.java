/*
 * Describes how the wizard frames the ReadyCloud backup info page. It sets the header images, the
 * headline, the button labels and which buttons are visible, and makes the window modal with a
 * title bar and no menu.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.eclipse.swt.SWT;
import org.jetbrains.annotations.NotNull;

public class ReadyCloudBackupInfoPage extends ActivationWizardPage {

    /**
     * Left, middle and right header slices, returned in that order.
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
        return "                   BACKED UP   ";
    }

    @Override
    public boolean isNextPageEnabled() {
        return true;
    }

    @Override
    public String getCustomNextButtonName() {
        // Replaces the Next label; the padding spaces are kept as written.
        return  "   ReadyCloud   ";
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
        // The left button is the reminder action wired in the backup info dialog controller.
        return "Remind me later";
    }

    @Override
    public boolean hasMiddleButtonVisible() {
        return false;
    }

    @Override
    public boolean isWithMenu() {
        return false;
    }

    @Override
    public int getStyle() {
        // Modal, so the rest of the application is blocked until the page is dismissed.
        return SWT.APPLICATION_MODAL | SWT.TITLE;
    }
}
