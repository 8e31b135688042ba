/*
 * Names an object by its link's type name, an underscore, then the local time as
 * year-month-day_hour-minute, so saves within the same minute get the same name.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LargeCustomObjectLink;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;

public class LcosDateBasedNamePicker implements LcosNamePicker {
	@Override
	@NotNull
	public String pickName(@NotNull LargeCustomObjectLink link) {
		return link.objectTypeName + "_" + new DateTime().toString("YYYYMMdd_HHmm");
	}
}
