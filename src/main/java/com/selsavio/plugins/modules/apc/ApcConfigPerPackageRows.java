/*
 * Defines a per-package inspector row labelled "Package Type" whose drop-down choices the module
 * computes for the order returned by getOrder.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.data.inspector.OrderInspectorBoxRowPackageType;

import org.jetbrains.annotations.NotNull;

public class ApcConfigPerPackageRows {
	public static class PackageType extends OrderInspectorBoxRowPackageType {

		private final ApcShipModule apcShipModule;

		public PackageType(ApcShipModule apcShipModule) {
			this.apcShipModule = apcShipModule;
		}

		@NotNull
		public String getName() {
			return "Package Type";
		}

		public String[] getDropDownChoices() {
			return apcShipModule.getPackageTypes( getOrder() );
		}
	}
}
