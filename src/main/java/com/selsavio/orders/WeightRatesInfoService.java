/*
 * Describes the weight held by a WeightRatesInfo as text in the user's preferred weight unit.
 */
package com.selsavio.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.orders.WeightRatesInfo;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;

public class WeightRatesInfoService
{
    @NotNull
    public static  String getWeightRatesInfoString(@NotNull WeightRatesInfo weightRatesInfo)
    {
        DBWeight.Unit weightUnits = Preferences.getInstance().getWeightUnits();
        // With a set weight the text is "override" or "calculated", then "weight of", the value
        // and the unit description; an unset weight gives "without weight specified".
        return weightRatesInfo.getWeight().isSet() ?
            (weightRatesInfo.isOverride() ? "override" : "calculated") + " weight of " +
            weightRatesInfo.getWeight().toStringWithUnitDecimals(weightUnits, "") + " " + weightUnits.getDescription() :
                "without weight specified";
    }
}
