/*
 * Installs a ConfigurationCompleteResultPageView with no style into the given parent and returns
 * it as the page's view.
 */
package com.selsavio.registration.activationwizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class ConfigurationCompleteResultPageController extends ActivationWizardPageController {
	@Override
	@NotNull public Composite install(Composite parent) {
		return new ConfigurationCompleteResultPageView(parent, SWT.NONE);
	}
}
