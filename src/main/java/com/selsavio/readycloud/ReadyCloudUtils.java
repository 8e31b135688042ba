/*
 * Opens the ReadyCloud sign-in page in the activation wizard, showing a status message only when
 * one is given; the no-argument form passes null.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardWindowController;

import org.jetbrains.annotations.Nullable;

public class ReadyCloudUtils {

    public static void showSignInDialog() {
        showSignInDialog(null);
    }

    public static void showSignInDialog(@Nullable String statusMessage){
        ReadyCloudSignInPage signinPage = new ReadyCloudSignInPage();
        if(statusMessage != null){
            signinPage.setMessage(statusMessage);
        }
        ActivationWizardWindowController.openWizardWithPage(signinPage);
    }
}
