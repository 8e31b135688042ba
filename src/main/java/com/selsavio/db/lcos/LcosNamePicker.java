/*
 * Strategy that chooses the object name when a value for a link is saved.
 */
package com.selsavio.db.lcos;

import com.selsavio.cordage.lcos.LargeCustomObjectLink;

public interface LcosNamePicker {
	String pickName(LargeCustomObjectLink link);
}
