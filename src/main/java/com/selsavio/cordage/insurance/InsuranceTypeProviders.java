package com.selsavio.cordage.insurance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The insurances, other than the carriers' own, that modules offer, by insurance type. Modules
 * register their insurance when they start.
 */
public class InsuranceTypeProviders {

	@NotNull
	private static final InsuranceTypeProviders instance = new InsuranceTypeProviders();

	@NotNull
	private final Map<String, InsuranceTypeProvider> providers = new LinkedHashMap<String, InsuranceTypeProvider>();

	private InsuranceTypeProviders() {
	}

	@NotNull
	public static InsuranceTypeProviders getInstance() {
		return instance;
	}

	public synchronized void register(@NotNull InsuranceTypeProvider provider) {
		// Keyed by insurance type, so a second provider with the same type replaces the first and
		// keeps the first one's place in the order.
		providers.put(provider.getInsuranceType(), provider);
	}

	public synchronized void unregister(@NotNull InsuranceTypeProvider provider) {
		// Removes whatever is registered under this provider's type, even when that is a different
		// provider object.
		providers.remove(provider.getInsuranceType());
	}

	/**
	 * The types of the registered insurances, in the order they were registered.
	 */
	@NotNull
	public synchronized List<String> getInsuranceTypes() {
		// A copy, so callers can iterate it without holding the lock.
		return new ArrayList<String>(providers.keySet());
	}

	/**
	 * The insurance of the given type, or null when none is registered.
	 */
	@Nullable
	public synchronized InsuranceTypeProvider getProvider(@Nullable String insuranceType) {
		return providers.get(insuranceType);
	}
}
