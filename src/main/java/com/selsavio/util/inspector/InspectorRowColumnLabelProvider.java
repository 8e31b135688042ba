/*
 * Labels inspector tree cells. A tooltip comes from the first row a wrapper holds and falls back
 * to the default. Text is dark grey when the model is not editable or when neither the row nor any
 * descendant is editable. Otherwise it is red when the value status is not NORMAL, else the
 * default colour.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.InspectorRowStatus;

import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;

public class InspectorRowColumnLabelProvider extends ColumnLabelProvider {
	
	private final Inspector inspector;
	
	public InspectorRowColumnLabelProvider(Inspector inspector) {
		super();
		this.inspector = inspector;
	}
	
	/**
	 * Tell SWT we want a ToolTip shown with getToolTipText()
	 */
	@Override
	public boolean useNativeToolTip(Object object) {
	    return true;
	}
	
	@Override
	public String getToolTipText(Object element) {
		
		InspectorRowProviderWrapper wrapper = (InspectorRowProviderWrapper) element;
		List<InspectorRowProvider> actualRows = wrapper.getActual();
		
		// An empty wrapper, or a null or empty tooltip, falls through to the superclass text.
		if (actualRows.size() > 0) {
			InspectorRowProvider source = actualRows.get(0);
			String toolTip = source.getToolTip();
			if (toolTip != null && toolTip.length() > 0) {
				return toolTip;
			}
		}
		
		return super.getToolTipText(element);
	}
	
	/*
	 * If it's editable or a top level category containing something 
	 * elements that are editable display it in black otherwise
	 * dark grey.
	 * 
	 * Also display values that are in an erronous state in red.
	 */
	@Override
	public Color getForeground(Object element) {
		
		// Here the element is cast straight to InspectorRowProvider, while the tooltip code
		// expects a wrapper.
		InspectorRowProvider source = (InspectorRowProvider) element;
		if (inspector.getModel().isEditable()) {
			if (source.isEditable() || hasEditableChildren(source)) {
				if (source.getValueStatus() != InspectorRowStatus.NORMAL) {
					return (Display.getCurrent().getSystemColor(SWT.COLOR_RED));
				} else {
					return super.getForeground(element);
				}
			} else {
				return (Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
			}
		} else {
			return (Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
		}
	}
	
	private boolean hasEditableChildren(@NotNull InspectorRowProvider source) {
		// Depth-first search that returns at the first editable descendant; a child that is not
		// editable is only searched when it reports children.
		for (InspectorRowProvider child : source.getChildren()) {
			if (child.isEditable()) {
				return true;
			} else if (child.hasChildren()) {
				boolean isEditable = hasEditableChildren(child);	
				if (isEditable) return true;
			}
		}
		return false;
	}

}
