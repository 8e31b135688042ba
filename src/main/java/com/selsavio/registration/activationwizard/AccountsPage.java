/*
 * Shows the accounts step of the activation wizard, where the Next button is always enabled. The
 * button reads "Continue" or "Skip" depending on whether any account is configured. Leaving the
 * page runs a task that stores a "skipped" preference if no account is configured yet.
 * shouldBeShown reads that preference, so once the page is skipped it is not offered again.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.base.Rs;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.registration.accounts.Account;

import org.jetbrains.annotations.NotNull;

/**
 * AccountsPage wizard page.
 *
 */
public class AccountsPage extends ActivationWizardPage {
   
	@Override
	public boolean isNextPageEnabled() {
		return true;
	}
	
	@Override
	public @NotNull String getCustomNextButtonName() {
		// Read each time the buttons refresh, so the label switches to "Continue" as soon as one
		// account becomes configured.
		return hasConfiguredAccounts() ? "Continue" : "Skip";
	}
	
	@Override
	public ActivationWizardPage getNextPage() {
		return new ConfigurationCompleteResultPage();
	}
	
	@Override
	public Task getNextPageTransitionTask() {
		return new SavePreferencesTask();
	}
	
	@Override
	public String getHeadlineMessage() {
		return "BUSINESS INFO";
	}
	
	/**
	 * Returns a boolean telling whether this page should be shown.
	 */
	public static boolean shouldBeShown() {
		// True only when no account is configured and the skipped preference is false.
		return !hasConfiguredAccounts() &&
			   !(Boolean) Preferences.getInstance().getValue(RegistryKey.ACCOUNTS_PAGE_SKIPPED);
	}
	
	private static boolean hasConfiguredAccounts() {
		// Stops at the first configured account; an empty account list gives false.
		for (Account acc : Rs.getInstance().accounts.getAccounts()) {
			if (acc.isConfigured()) 
				return true;
		}
		return false;
	}
	
	private class SavePreferencesTask extends Task {
		private SavePreferencesTask() {
			super("Set 'Accounts config skipped' property");
		}
		
		@Override
		public Object call() throws Exception {
			// Checked again at transition time because accounts may have been configured while the
			// page was open.
			if (!hasConfiguredAccounts()) {
				Preferences.getInstance().setValue(RegistryKey.ACCOUNTS_PAGE_SKIPPED, true);
			}
			return true;
		}
	}
	
}
