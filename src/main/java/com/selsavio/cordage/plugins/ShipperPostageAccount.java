package com.selsavio.cordage.plugins;

import com.selsavio.cordage.util.dbtypes.DBMoney;

import org.jetbrains.annotations.NotNull;

/**
 * An account that buys postage in advance from its carrier, and can buy more automatically when
 * the balance falls below a trigger amount.
 */
public interface ShipperPostageAccount {

	/**
	 * The module the account belongs to.
	 */
	@NotNull
	ShippingModule getShipModule();

	boolean isConfigured();

	/**
	 * When this is on, the trigger and repurchase amounts below decide when postage is bought and
	 * how much.
	 */
	boolean isAutoBuyPostageEnabled();

	void setAutoBuyPostageEnabled(boolean enabled);

	/**
	 * The balance below which postage is bought automatically.
	 */
	@NotNull
	DBMoney getAutoBuyTriggerAmount();

	/**
	 * Both amounts are non-null money values, and their getters never return null.
	 */
	void setAutoBuyTriggerAmount(@NotNull DBMoney amount);

	/**
	 * The amount of postage bought automatically.
	 */
	@NotNull
	DBMoney getAutoBuyRepurchaseAmount();

	void setAutoBuyRepurchaseAmount(@NotNull DBMoney amount);
}
