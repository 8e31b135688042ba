package com.selsavio.orders.scripting.box;

import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.orders.scripting.PredicateEditorDynamicProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A property of the boxes of an order whose values are looked up when needed; an order matches
 * when one of its boxes does.
 */
public class DynamicBoxProperty extends PredicateEditorDynamicProperty {

	/**
	 * The package type of a box, one of those the installed shipping modules offer.
	 */
	public static final DynamicBoxProperty PACKAGE_TYPE = new DynamicBoxProperty("PACKAGE_TYPE", "Package Type",
			"(SELECT box_package_type.value FROM box_custom_fields box_package_type WHERE box_package_type.trueid = orders.trueid"
					+ " AND box_package_type.name = 'PACKAGE_TYPE' LIMIT 1)",
			new ValuesCallback() {
				@NotNull
				@Override
				public List<String> getValues(String option) {
					// A LinkedHashSet drops package types that several modules offer and keeps the
					// order in which the modules list them.
					Set<String> types = new LinkedHashSet<>();
					for (ShippingModule sm : CorePluginManager.getShippingModules()) {
						types.addAll(Arrays.asList(sm.getPackageTypes()));
					}
					// The modules are asked again on every call, and each caller gets a new list.
					return new ArrayList<>(types);
				}
			});

	protected DynamicBoxProperty(@NotNull String name, @NotNull String description, @NotNull String column,
			@NotNull ValuesCallback valuesCallback) {
		super(name, description, column, valuesCallback);
	}
}
