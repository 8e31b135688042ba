package com.selsavio.cordage.insurance;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

/**
 * An insurance, other than the carrier's own, that boxes can be insured with.
 */
public interface InsuranceTypeProvider {

	/**
	 * The name boxes carry as their insurance type when insured with this insurance.
	 */
	@NotNull
	String getInsuranceType();

	/**
	 * The mark printed on the box's label to show its insurance; unset for none.
	 */
	@NotNull
	DBString getInsuranceValueIndicator(@NotNull OrderBox box);
}
