package com.selsavio.cordage.taxrate;

/**
 * The tax rate setting of one state; see com.selsavio.tax.StateData.
 */
public class StateData extends com.selsavio.tax.StateData
{
	/**
	 * All four values go unchanged to com.selsavio.tax.StateData.
	 */
	public StateData(String state, String abbv, boolean enabled, double rate)
	{
		super(state, abbv, enabled, rate);
	}
}
