/*
 * Names an LCOS link by its object type name, unchanged.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LargeCustomObjectLink;

import org.jetbrains.annotations.NotNull;

public class LcosSimpleNamePicker implements LcosNamePicker {
    @Override
    public String pickName(@NotNull LargeCustomObjectLink link) {
        return link.objectTypeName;
    }
}
