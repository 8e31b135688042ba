/*
 * Builds the settings panel for one auto-import configuration as a single-column grid. The shared
 * period and last-time controls come first, with their controller bound to the model, followed by
 * the configuration's own panel when it supplies one.
 */
package com.selsavio.autoimport;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AutoImportConfigurationView extends Composite {
	private final AutoImportConfiguration model;
	
	public AutoImportConfigurationView(Composite parent, int style, final AutoImportConfiguration model) {
		super(parent, style);
		this.model = model;
		createContents();
	}
	
	private void createContents() {
		GridLayout gl = new GridLayout();
		gl.numColumns = 1;
		setLayout(gl);

		BasicConfigurationView basic = new BasicConfigurationView(this, SWT.NONE);
		new BasicConfigurationViewController(basic, model);
		
		// The subclass builds its panel with this view as parent, so it becomes the second grid
		// row.
		Composite additional = model.buildSpecificPropetiesUI(this);
		if (additional != null) {
			// It grabs the spare space in both directions, and a zero minimum width lets it shrink
			// with the window.
			GridData additional_gd = new GridData(SWT.DEFAULT, SWT.DEFAULT, true, true);
			additional_gd.minimumWidth = 0;
			additional.setLayoutData(additional_gd);
		}
	}

}
