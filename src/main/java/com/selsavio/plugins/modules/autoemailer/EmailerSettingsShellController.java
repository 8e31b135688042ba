/*
 * Wraps the auto-emailer settings view in its own shell titled "Auto Emailer", taking the window
 * from the view controller it creates rather than building one itself.
 */
package com.selsavio.plugins.modules.autoemailer;

import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.email.EmailerSettingsViewController;

import org.eclipse.swt.widgets.Shell;

public class EmailerSettingsShellController extends ShellController {

	private final AutoEmailerPlugin plugin;
	private EmailerSettingsViewController viewController;

	public EmailerSettingsShellController(AutoEmailerPlugin plugin, Shell parent) {
		super("Auto Emailer");
		this.plugin = plugin;
		setParent(parent);
	}

	@Override
	protected void initView() {
		viewController = new EmailerSettingsViewController(plugin, getParent());
		// The controller's shell comes from the shell of the settings view, so it is created on
		// the parent passed in.
		setView(viewController.getView().getShell());
	}

	@Override
	public void setDefaultViewBounds() {
	}

	@Override
	protected void destroyView() {
	}

	public void validate() throws AutomationException {
	}


}
