package com.selsavio.cordage.data;

import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.inspector.OrderInspectorBoxRow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * The registered {@link PerPackageOptionsProvider}s, which add rows to the shipping options of a
 * box in the order inspector.
 */
public class PerPackageOptionProviders {

	@NotNull
	private static final PerPackageOptionProviders instance = new PerPackageOptionProviders();

	@NotNull
	private final List<PerPackageOptionsProvider> providers = new CopyOnWriteArrayList<PerPackageOptionsProvider>();

	private PerPackageOptionProviders() {
	}

	@NotNull
	public static PerPackageOptionProviders getInstance() {
		return instance;
	}

	public void addProvider(@NotNull PerPackageOptionsProvider provider) {
		// A provider that is already registered is not added again, so its rows never appear
		// twice.
		if (!providers.contains(provider)) {
			providers.add(provider);
		}
	}

	public void removeProvider(@NotNull PerPackageOptionsProvider provider) {
		providers.remove(provider);
	}

	/**
	 * @param box a box
	 * @return the rows of every registered provider for the box, in registration order
	 */
	@NotNull
	public List<OrderInspectorBoxRow> allInspectorBoxRowsFor(@NotNull OrderBox box) {
		List<OrderInspectorBoxRow> rows = new ArrayList<OrderInspectorBoxRow>();
		for (PerPackageOptionsProvider provider : providers) {
			List<OrderInspectorBoxRow> provided = provider.getPerPackageOptionsFor(box);
			// A provider that returns null adds no rows.
			if (provided != null) {
				rows.addAll(provided);
			}
		}
		return rows;
	}
}
