/*
 * Wizard page announcing a completed configuration: the headline reads WELCOME, and its next
 * button is always shown, always enabled and labelled Finish.
 */
package com.selsavio.registration.activationwizard;

import org.jetbrains.annotations.NotNull;

public class ConfigurationCompleteResultPage extends ActivationWizardPage {

	@Override @NotNull public String getCustomNextButtonName() {  return "Finish";  }

	// i.e. finish button:
	@Override public boolean isNextPageEnabled() { return true; }
	@Override public boolean hasNextButtonVisible() { return true; }

	@Override public String getHeadlineMessage() { return "WELCOME"; }
}
