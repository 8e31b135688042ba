package com.selsavio.cordage.email;

import com.selsavio.cordage.plugins.automation.AutomationRuleStep;

import org.jetbrains.annotations.NotNull;

/**
 * Makes the automation step that sends an e-mail.
 */
public interface EmailSendActionFactory
{
	/**
	 * A new, unconfigured e-mail send step; it must be loaded before it is performed.
	 */
	@NotNull
	AutomationRuleStep createEmailSendAction();
}
