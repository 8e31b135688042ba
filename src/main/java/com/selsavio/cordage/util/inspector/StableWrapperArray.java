package com.selsavio.cordage.util.inspector;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * A list of row wrappers whose wrapper objects stay the same as long as the list keeps its size,
 * so a tree viewer keeps its elements while the rows inside them change.
 */
public class StableWrapperArray {

	@NotNull
	private final ArrayList<InspectorRowProviderWrapper> wrappers = new ArrayList<InspectorRowProviderWrapper>();

	/** Grows the list with new empty wrappers or drops wrappers from its end. */
	public void setSize(int size) {
		// Existing wrappers are kept; only the new indexes get fresh, empty wrappers.
		while (wrappers.size() < size) {
			wrappers.add(new InspectorRowProviderWrapper());
		}
		while (wrappers.size() > size) {
			// Removing from the end keeps every remaining wrapper at its index. A size of zero or
			// less empties the list.
			wrappers.remove(wrappers.size() - 1);
		}
	}

	@NotNull
	public InspectorRowProviderWrapper get(int index) {
		return wrappers.get(index);
	}

	@NotNull
	public Object[] toArray() {
		// A new array on each call, holding the same wrapper objects.
		return wrappers.toArray();
	}
}
