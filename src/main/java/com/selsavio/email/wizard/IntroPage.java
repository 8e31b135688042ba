/*
 * Shows the wizard's first page as HTML read from the resource "Intro.html" and displayed in an
 * embedded browser. The page has no inputs and no validation.
 */
package com.selsavio.email.wizard;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.CompositeWithBrowser;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;

public class IntroPage extends SwtWizardPage {

	private CompositeWithBrowser view;

	public IntroPage(AccountSetupWizard wizard) {
		super(wizard);
	}

	public Composite getView(Composite parent) {
		view = new CompositeWithBrowser(parent);
		// The resource is found through this class, passed as getClass().
		String text = CoreUtil.readStringFromJar(getClass(), "Intro.html");
		view.getBrowser().setText(text);
		return view;
	}

	public String getTitle() {
		return "Introduction";
	}

}
