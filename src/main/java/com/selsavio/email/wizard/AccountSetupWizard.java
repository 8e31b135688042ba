/*
 * Assembles the three-page email account wizard in the order intro, account entry, verification,
 * which is the order pages are added to the list. One Plugin is shared by the setup and verify
 * pages, so settings entered on one are seen by the other.
 */
package com.selsavio.email.wizard;

import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class AccountSetupWizard extends SwtWizard {
	@NotNull private final ArrayList<SwtWizardPage> pages = new ArrayList<>();

	public AccountSetupWizard(Shell parent, Plugin plugin) {
		super("Email Account Setup Wizard", true, parent);

		pages.add(new IntroPage(this));
		pages.add(new AccountSetupPage(this, plugin));
		pages.add(new AccountVerifyPage(this, plugin));
	}

	@Override
	protected boolean finishWizard() {
		// Nothing is left to save at finish, because the pages write into the plugin as they go.
		return true;
	}

	@Override
	protected SwtWizardPage[] getPages() {
		// Returns a fresh array on each call, so callers cannot change the page list.
		return pages.toArray(new SwtWizardPage[0]);
	}

}
