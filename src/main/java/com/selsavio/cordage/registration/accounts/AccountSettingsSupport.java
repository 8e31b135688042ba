package com.selsavio.cordage.registration.accounts;

/**
 * A controller that shows and edits the settings of an account.
 */
public interface AccountSettingsSupport {
}
