/*
 * Supplies automation rule steps that email orders, each created with no settings until load reads
 * them from JSON.
 */
package com.selsavio.email;

import com.selsavio.cordage.email.EmailSendActionFactory;
import com.selsavio.cordage.plugins.automation.AutomationRuleStep;

public class EmailSendActionFactoryImpl implements EmailSendActionFactory {
  public AutomationRuleStep createEmailSendAction() {
    // With settings still null, getAutomationRuleNode returns a blank node until load runs.
    return new EmailSendAction();
  }

}
