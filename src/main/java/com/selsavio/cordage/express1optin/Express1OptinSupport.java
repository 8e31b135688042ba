package com.selsavio.cordage.express1optin;

import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * An account that can ship Priority Mail types through Express1 when its user opts in.
 */
public interface Express1OptinSupport
{
	/**
	 * The stored choice; unset while the user hasn't chosen.
	 */
	@NotNull
	DBBoolean isUseExpress1ForPriorityMailTypes();

	/**
	 * The getter returns whatever is stored here, the unset state included.
	 */
	void setUseExpress1ForPriorityMailTypes(@NotNull DBBoolean value);
}
