/*
 * Picks where a box's insurance value indicator comes from: a third-party insurance type provider
 * when one is found for the box, otherwise the shipping module of the box's order.
 */
package com.selsavio.orders;

import com.selsavio.cordage.insurance.InsuranceTypeProvider;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBString;

import org.jetbrains.annotations.NotNull;

public class OrderBoxService extends CoreOrderBoxService
{
	@NotNull
	public static DBString getInsuranceValueIndicator( @NotNull OrderBox orderBox )
	{
		InsuranceTypeProvider provider = getThirdPartyInsuranceTypeProvider( orderBox );
		if ( provider != null )
		{
			return provider.getInsuranceValueIndicator( orderBox );
		}

		return OrderService.getShippingModule( orderBox.getOrder() ).getInsuranceValueIndicator( orderBox );
	}
}
