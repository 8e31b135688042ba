package com.selsavio.cordage.express1;

import com.selsavio.cordage.shipsurance.ShipsuranceInsurance;
import com.selsavio.cordage.shipsurance.ShipsuranceModule;

import org.jetbrains.annotations.NotNull;

/**
 * Insurance of boxes shipped with Express 1, recorded with the insurer through the same service as
 * Shipsurance, under a policy and settings of its own.
 */
public class Express1Insurance extends ShipsuranceInsurance {

	/**
	 * Serves both as the policy module's name and as the insurance type, so changing it changes
	 * both.
	 */
	public static final String INSURANCE_TYPE = "Express 1 Insurance";

	/**
	 * Holds the policy and the settings of the Express 1 insurance, apart from those of the
	 * Shipsurance module.
	 */
	static class Policy extends ShipsuranceModule {
		@NotNull
		@Override
		public String getName() {
			return INSURANCE_TYPE;
		}

		@NotNull
		@Override
		public String getDebugName() {
			return "Express 1 Insurance";
		}
	}

	public Express1Insurance() {
		// Each insurance gets a policy module of its own.
		super(new Policy());
	}

	@NotNull
	@Override
	public String getInsuranceType() {
		return INSURANCE_TYPE;
	}
}
