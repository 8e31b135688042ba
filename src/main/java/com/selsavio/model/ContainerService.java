package com.selsavio.model;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;

/**
 * This class provides a convenient set of services for Containers.
 */
public class ContainerService {

    /**
     * Returns a String array row of the entry for table display.
     *
     * @param container the entry to convert (required, not null)
     * @return the Container converted to a String array
     */
    @NotNull
    public static String[] toRow(@NotNull Container container) {
        // Units are read from Preferences on each call, so a row always uses the current settings.
        DBLength.Unit units = Preferences.getInstance().getLengthUnits();
        DBWeight.Unit weightUnit = Preferences.getInstance().getWeightUnits();
        // The column order is name, length, width, height, weight, package type, description; a
        // table built from these rows must use the same order.
        return new String[]{
                container.getName().toString(),
                container.getLength().toStringWithDecimals(units, ""),
                container.getWidth().toStringWithDecimals(units, ""),
                container.getHeight().toStringWithDecimals(units, ""),
                container.getWeight().toStringWithUnitDecimals(weightUnit, ""),
                container.getPackageType().toString(),
                container.getDescription().toString()};
    }
}
