/*
 * Connects the view options dialog to an InspectorModel. The model's available and active row type
 * names are wrapped as RowOption objects for the dialog. On save, the chosen options are turned
 * back into names, stored in the model, and the order inspector is updated.
 */
package com.selsavio.util.inspector;

import com.selsavio.ui.orders.OrderInspector;
import com.selsavio.ui.viewoptions.ViewOptionsController;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class InspectorViewOptionsController extends ViewOptionsController {

	
	private InspectorModel model;
	private OrderInspector inspector;
	
	/**
	 * View option that carries only a row type name, which is also the name it shows.
	 */
	protected class RowOption extends ViewOption {
		
		String rowName;
		
		public RowOption(String rowName) {
			super();
			this.rowName = rowName;
		}
		
		@Override
		public String getName() {
			return rowName;
		}

	}
	
	/**
	 * Constructor.
	 * @param view
	 * @param orderInspector 
	 * @param model 
	 */
	public InspectorViewOptionsController(Shell view, OrderInspector orderInspector, InspectorModel model) {
		super(view);
		this.model = model;
		this.inspector = orderInspector;
	}

	/* (non-Javadoc)
	 * @see com.selsavio.ui.viewoptions.ViewOptionsController#getActiveViewOptions()
	 */
	@Override
	@NotNull
	protected ArrayList<ViewOption> getActiveViewOptions() {
		ArrayList<ViewOption> options = new ArrayList<ViewOption>();
		for (String name : model.getActiveViewTypes()) {
			options.add(new RowOption(name));
		}
		return options;
	}

	/* (non-Javadoc)
	 * @see com.selsavio.ui.viewoptions.ViewOptionsController#getAvailableViewOptions()
	 */
	@Override
	@NotNull
	protected ArrayList<ViewOption> getAvailableViewOptions() {
		ArrayList<ViewOption> options = new ArrayList<ViewOption>();
		for (String name : model.getAvailableViewTypes()) {
			options.add(new RowOption(name));
		}
		return options;
	}

	/* (non-Javadoc)
	 * @see com.selsavio.ui.viewoptions.ViewOptionsController#setActiveViewOptions(java.util.ArrayList)
	 */
	@Override
	protected void setActiveViewOptions(@NotNull ArrayList<ViewOption> options) {
		
		ArrayList<String> sOptions  = new ArrayList<String>();
		
		for (ViewOption option : options) {
			// Each option passed in must be a RowOption, because the cast reads its name directly.
			sOptions.add(((RowOption) option).rowName);
		}
		
		model.setActiveViewTypes(sOptions);
		// Called after setActiveViewTypes, so the model already holds the new types when the
		// inspector updates.
		inspector.update(true);
	}
	
}
