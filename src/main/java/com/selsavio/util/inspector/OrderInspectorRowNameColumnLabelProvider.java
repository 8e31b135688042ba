/*
 * Column label provider whose text is each row's name; tooltip and colour rules come from the
 * parent class.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.util.inspector.InspectorRowProvider;

import org.jetbrains.annotations.Nullable;

public class OrderInspectorRowNameColumnLabelProvider extends InspectorRowColumnLabelProvider {
	
	public OrderInspectorRowNameColumnLabelProvider(Inspector inspector) {
		super(inspector);
	}

	@Nullable
	public String getText(Object element) {
		InspectorRowProvider source = (InspectorRowProvider) element;
		return source.getName();
	}
	
}
