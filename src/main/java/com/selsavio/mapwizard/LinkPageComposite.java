/*
 * Layout of a link page: a full-width wrapping instruction label above a two-column table that
 * takes all remaining space. The first column shows destination fields and the second the chosen
 * source header; the composite sets only widths and titles, and LinkPageController attaches
 * content, label and editing providers through the getters.
 */
package com.selsavio.mapwizard;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.jetbrains.annotations.NotNull;

public class LinkPageComposite extends Composite {
	private final Table linkTable;
	@NotNull
    private final TableViewer tableViewer;
	private final TableViewerColumn destinationViewerColumn;
	private final TableViewerColumn sourceViewerColumn;

	public LinkPageComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		// No outer margin, so the table reaches the page edges; the inner composite keeps default
		// margins around the label.
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		// Grabs width but not height, leaving the extra vertical space to the table.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		composite.setLayout(new GridLayout(1, false));

		Label lblMatchTheDestinations = new Label(composite, SWT.WRAP);
		lblMatchTheDestinations.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		lblMatchTheDestinations.setText("Match ReadyShipper's Fields to the Header information you would like to import.  Click the fields on the right to connect.");

		// Whole-row selection; HIDE_SELECTION hides the selection when the table loses focus.
		tableViewer = new TableViewer(this, SWT.FULL_SELECTION | SWT.HIDE_SELECTION);

		linkTable = tableViewer.getTable();
		// Fills and grabs both directions, so the table gets all the height the label leaves.
		linkTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		linkTable.setHeaderVisible(true);
		linkTable.setLinesVisible(true);

		destinationViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
		TableColumn destinationColumn = destinationViewerColumn.getColumn();
		destinationColumn.setWidth(160);
		destinationColumn.setText("ReadyShipper Field");

		sourceViewerColumn = new TableViewerColumn(tableViewer, SWT.NONE); //must use TableViewerColumn here, NOT TableColumn
		TableColumn sourceColumn = sourceViewerColumn.getColumn();
		sourceColumn.setWidth(190);
		sourceColumn.setText("Your Source Header");

	}

	@Override
	protected void checkSubclass() {

	}

	protected Table getLinkTable() {
		return linkTable;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	protected TableViewerColumn getDestinationViewerColumn() {
		return destinationViewerColumn;
	}

	protected TableViewerColumn getSourceViewerColumn() {
		return sourceViewerColumn;
	}
}
