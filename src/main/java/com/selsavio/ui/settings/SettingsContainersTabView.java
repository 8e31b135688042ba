/*
 * Lays out the package size tab as a single column. From top to bottom it holds a description row
 * with an icon and a wrapping link, a separator, a virtual multi-select table bound to the model
 * through a bolt-on adapter, and an add/remove button bar. The widgets are exposed as public
 * fields so a controller can attach listeners and read the table selection.
 */
package com.selsavio.ui.settings;

import com.selsavio.ui.Images;
import com.selsavio.util.gui.ButtonCompositeBar;
import com.selsavio.util.gui.CustomButton;
import com.selsavio.util.gui.SwtAbstractTableModelBoltOn;
import com.selsavio.util.gui.SwtTable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Table;

public class SettingsContainersTabView extends Composite {
	private final PackageSizeTable model;
	public Table containerTable;
	public CustomButton addContainer;
	public CustomButton removeContainer;
	public Composite top;
	public Link descriptionLink;

	/**
	 * This adapter sits between containerTable and the model; the controller uses it to open and
	 * close cell editors.
	 */
	protected SwtAbstractTableModelBoltOn boltOn;

	public SettingsContainersTabView(Composite parent, PackageSizeTable model) {
		super(parent, SWT.NONE);
		this.model = model;
		// initWidgets adds the children in display order, because the one-column GridLayout stacks
		// them top to bottom in creation order.
		initWidgets();
	}

	private void initWidgets() {
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginLeft = 0;
		gridLayout.verticalSpacing = 0;
		setLayout(gridLayout);

		createDescription();

		Label sep = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
		final GridData sepGridData = new GridData();
		sepGridData.horizontalAlignment = GridData.FILL;
		sepGridData.grabExcessHorizontalSpace = true;
		sepGridData.horizontalSpan = 0;
		sepGridData.verticalAlignment = GridData.BEGINNING;
		sep.setLayoutData(sepGridData);

		createTable();
		ButtonCompositeBar buttonsBar = new ButtonCompositeBar(this, SWT.NONE);
		addContainer = buttonsBar.getAddButton();
		removeContainer = buttonsBar.getRemoveButton();
		GridData layoutData = new GridData(GridData.FILL, SWT.TOP, true, false);
		// The bar has a fixed 21-pixel height; it fills horizontally but takes no extra vertical
		// space.
		layoutData.heightHint = 21;
		layoutData.horizontalIndent = 0;
		buttonsBar.setLayoutData(layoutData);
	}

	private void createDescription() {
		top = new Composite(this, SWT.NONE);
		// The top row fills the width but does not grab vertical space, which leaves spare height
		// to the table.
		top.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout topGridLayout = new GridLayout();
		topGridLayout.horizontalSpacing = 7;
		topGridLayout.marginWidth = 10;
		topGridLayout.marginHeight = 10;
		topGridLayout.numColumns = 2;
		topGridLayout.verticalSpacing = 2;
		top.setLayout(topGridLayout);

		Label iconLabel = new Label(top, SWT.NONE);
		final GridData iconLabelGridData = new GridData();
		iconLabelGridData.horizontalIndent = 0;
		iconLabelGridData.verticalAlignment = GridData.BEGINNING;
		iconLabel.setLayoutData(iconLabelGridData);
		iconLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/ruler-24.png"));

		// Link renders the <a> tag as a clickable anchor; the controller's selection listener
		// ignores which anchor was clicked and always shows the help text.
		descriptionLink = new Link(top, SWT.WRAP);
		descriptionLink.setText(
				"Packages make it easy to specify box dimensions and box weights for use on the Box Options screen. "
				+ "USPS parcel shipping requires a minimum package size of one cubic foot. <a href=\"0\">Learn more</a>.");
		final GridData descriptionGridData = new GridData();
		descriptionGridData.grabExcessHorizontalSpace = true;
		descriptionGridData.horizontalIndent = 0;
		descriptionGridData.verticalAlignment = GridData.BEGINNING;
		descriptionLink.setLayoutData(descriptionGridData);
	}

	private void createTable() {
		// VIRTUAL creates rows only as they are needed for display, MULTI allows several rows to
		// be selected for removal, and FULL_SELECTION highlights whole rows.
		containerTable = new SwtTable(this, SWT.VIRTUAL | SWT.FULL_SELECTION | SWT.MULTI);
		containerTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		containerTable.setLinesVisible(true);
		containerTable.setHeaderVisible(true);
		// The id string concatenates the Class object, whose toString adds a "class " prefix,
		// giving "class com.selsavio.ui.settings.SettingsContainersTabView.packagesizetable".
		boltOn = new SwtAbstractTableModelBoltOn(SettingsContainersTabView.class + ".packagesizetable", containerTable, model);
	}
}
