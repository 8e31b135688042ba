/*
 * Connects the package size table model to its settings tab view. It builds the view, binds the
 * view's add and remove buttons and help link, and subscribes to container and preference
 * notifications from the default notification center. Adding saves a new container and opens the
 * first cell of its row for editing; removing deletes the selected rows through the model. The
 * click handlers and the container notification handler share the localChange flag, so
 * notifications arriving during this controller's own edits do not cause another refresh. dispose
 * drops the observer registrations.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerPeer;
import com.selsavio.ui.help.HelpController;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class SettingsContainersTabController {
	private static Logger log = Logger.getLogger(SettingsContainersTabController.class);
	private final PackageSizeTable model;
	private final Composite parent;
	private SettingsContainersTabView view;
	/**
	 * This is true only while doAddContainerClick or doRemoveContainerClick runs; each resets it
	 * in finally, so it cannot stay set after an exception.
	 */
	private boolean localChange;
	private static final String trueHelpText = "For many carriers, the package size will determine the final cost of your "
		+ "shipment. This is particularly true of UPS Next Day Air shipments, or boxes sent through USPS.\n\n"
		+ "If you have a standard package size, you can use this table to enter the dimensions as a default. "
		+ "When you do this, every box you ship that is not given a unique package size will automatically be "
		+ "assigned the default dimensions.\n\n"
		+ "The package sizes you name in this table can be referenced on the Boxes and Items tab. "
		+ "The Package Size selector found there will give you a menu of the packages sizes you have named, as well as "
		+ "the option to enter new dimensions for a Custom Package.\n\n"
		+ "Advanced users can import their package size names or dimensions in TrueOrderXML. This will automatically assign package "
		+ "sizes during order import. For more information on TrueOrderXML, see the Developers page at www.shipping-vendor.example, "
		+ "or contact us at 800.555.0100.\n\n\n";

	public SettingsContainersTabController(Composite parent) {
		localChange = false;
		this.parent = parent;
		model = PackageSizeTable.getInstance();
		// createView must run first: bindEvents attaches listeners to the view's buttons and link,
		// which do not exist until the view is built.
		createView();
		bindEvents();
	}

	private void bindEvents() {
		// Observers are registered by method name, so these strings must stay in step with the
		// public @CallbackTarget handler methods below.
		NotificationCenter.defaultCenter().addObserver(
				this, "handleContainerNotification", "ContainerDidCreateNotification", null);
		NotificationCenter.defaultCenter().addObserver(
				this, "handleContainerNotification", "ContainerDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(
				this, "handleContainerNotification", "ContainerDidDeleteNotification", null);
		NotificationCenter.defaultCenter().addObserver(
				this, "handlePreferenceChanged", "PreferenceDidChangeNotification", null);
		view.addContainer.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doAddContainerClick();
			}
		});
		view.removeContainer.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doRemoveContainerClick();
			}
		});
		view.descriptionLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showTrueHelp();
			}
		});
		view.addContainer.setEnabled(true);
		view.removeContainer.setEnabled(true);
	}

	public void dispose() {
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	private void createView() {
		view = new SettingsContainersTabView(parent, model);
	}

	public SettingsContainersTabView getView() {
		return view;
	}

	@CallbackTarget
	public void handlePreferenceChanged(@NotNull Notification notification) {
		// The notification's object is the changed key, compared by identity. Only length or
		// weight unit changes lead to a refresh, followed by a structure-changed event as well.
		if (notification.getObject() == RegistryKey.LENGTH_UNITS || notification.getObject() == RegistryKey.WEIGHT_UNITS) {
			model.refresh();
			model.fireTableStructureChanged();
		}
	}

	@CallbackTarget
	public void handleContainerNotification(Notification notification) {
		// The refresh is skipped during local edits: the add handler refreshes the model itself,
		// and the remove handler changes the model directly.
		if (!localChange)
			model.refresh();
	}

	private void doAddContainerClick() {
		localChange = true;
		try {
			// A new container gets the name "Package", 12 by 12 by 12 inches, and an empty second
			// string and weight.
			Container container = new Container(
					DBString.of("Package"),
					DBString.of(),
					DBLength.of("12.00", DBLength.Unit.IN),
					DBLength.of("12.00", DBLength.Unit.IN),
					DBLength.of("12.00", DBLength.Unit.IN),
					DBWeight.of());
			// The first save gives the container its primary key, and the second save stores the
			// name built from that key; for example, a key of 7 gives the name "Package 7".
			ContainerPeer.getInstance().save(container);
			DBLong containerPk = container.getPk();
			container.setName(DBString.of("Package " + containerPk));
			ContainerPeer.getInstance().save(container);
			model.refresh();
			// The model is refreshed first so that the new row is present when it is looked up by
			// key.
			activateFirstCellInRow(model.getRowForPk(containerPk.asLongForce()));
		} catch (Exception e) {
			log.error(e, e);
		}
		finally {
			localChange = false;
		}
	}

	private void activateFirstCellInRow(final int row) {
		// asyncExec defers the work so the editor opens after the current selection event
		// finishes. By then the view may be gone, hence the disposed check.
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				if (view == null || view.isDisposed())
					return;
				view.boltOn.activateEditorForCell(row, 0);
			}
		});
	}

	private void doRemoveContainerClick() {
		localChange = true;
		try {
			// Any open cell editor is closed before the rows are removed. The table's selection
			// indices go to the model as row numbers, so table rows and model rows must
			// correspond. There is no catch here: a failure propagates, but finally still clears
			// localChange.
			view.boltOn.deactivateCellEditor();
			model.removeRows(view.containerTable.getSelectionIndices());
		}
		finally {
			localChange = false;
		}
	}

	private void showTrueHelp() {
		HelpController.showHelpText("Package Size", trueHelpText);
	}
}
