package com.selsavio.cordage.plugins;

/**
 * Thrown when a shipping module can ship nothing at the moment (for example it is not
 * configured), whatever the order.
 */
public class ShippingModuleGeneralImpossibilityException extends Exception {
	/**
	 * The class is Serializable through Throwable, and this id is its serial form's version.
	 */
	private static final long serialVersionUID = 1L;

	public ShippingModuleGeneralImpossibilityException() {
		super();
	}
}
