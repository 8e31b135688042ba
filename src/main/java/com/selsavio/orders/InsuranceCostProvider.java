package com.selsavio.orders;

import com.selsavio.cordage.util.dbtypes.DBMoney;

/**
 * Objects that can return an insurance cost.
 * <p/>
 * This interface is for supporting different insurance cost
 * calculations. The user can "use insurance per box",
 * which means there could be different insurance costs per box.
 *
 */
public interface InsuranceCostProvider {

    /**
     * Calculates an insurance cost.
     *
     * @return insurance cost for this object.
     */
    DBMoney getEffectiveInsuranceCost();

}
