/*
 * Lets the user manage the list of ship-from origins kept in Preferences. A checkbox table lists
 * them, and its checked row is the active (default) origin. An address editor edits the selected
 * origin, and buttons plus a context menu add, remove, rename and set a default. Each edit copies
 * the preference list, replaces or removes one entry, writes the whole list back, then reloads the
 * table from Preferences and reselects the affected entry. The programaticChange flag is set while
 * the controller itself fills selection or address fields, so the events those changes raise do
 * not reach doSave.
 */
package com.selsavio.ui.settings;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.registration.KeyInfoSet;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.registration.KeyHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingsShipFromController {
	private static Logger log = Logger.getLogger(SettingsShipFromController.class);
	private static Logger trace = Logger.getLogger("trace");

	private @Nullable SettingsShipFromComposite view  = null;
	/**
	 * True while update or the selection listener pushes values into the view. doSave returns at
	 * once while it is set, so filling the address editor from a newly selected origin is not
	 * written back as a user edit.
	 */
	private boolean programaticChange = false;

	/**
	 * Origin whose address the editor currently shows, set by the selection listener. doSave finds
	 * it in the preference list with indexOf, so it must match an entry in that list; after each
	 * save, reselection points it at the replacement.
	 */
	private @Nullable OriginDefinition editedOrigin = null;

	private static SettingsShipFromController instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards.
	 */
	public static SettingsShipFromController getInstance() {
		if (instance == null)
			instance = new SettingsShipFromController();
		return instance;
	}

	private SettingsShipFromController() {

	}

	/**
	 * Builds the view on the first call only; later calls return the existing composite and ignore
	 * parent.
	 */
	public @Nullable Composite getView(Composite parent) {
		if (view == null)
			initView(parent);
		return view;
	}

	private void initView(Composite parent) {
		view = new SettingsShipFromComposite(parent, SWT.NONE);

		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		// With no saved origins, a "License Default" origin is stored and index 0 is made active
		// before the table is filled. If the registration key info is absent, the list is written
		// back unchanged but index 0 is still set active.
		if (origins.size() == 0)
			updateInitialLicenseAddressAndSave();

		initTableViewer();
		update();

		view.getPlusButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doNewAddress();
			}
		});
		view.getRemoveButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doDeleteAddress();
			}
		});

		// The address is saved both when the editor loses focus and when it fires Selection;
		// doSave ignores both while programaticChange is set.
		view.getAddress().addListener(SWT.FocusOut, new Listener() {
			@Override
			public void handleEvent(Event e) {
				doSave();
			}
		});

		view.getAddress().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				doSave();
			}
		});
		
		view.getAlwaysOverrideButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				updateAlwaysOverrideFromView();
			}
		});
		
		// The callback is named as a string, so renaming updateSwtAsync silently stops these
		// refreshes.
		NotificationCenter.defaultCenter().addObserver(this, "updateSwtAsync", "ShipOriginsDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "updateSwtAsync", "SettingsDidReloadNotification", null);
	}

	@CallbackTarget
	public void updateSwtAsync() {
		// Queues update onto the SWT thread, so widgets are touched there whichever thread posted
		// the notification.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				update();
			}
		});
	}

	private void initTableViewer() {
		assert view != null;
		final CheckboxTableViewer tableViewer = view.getTableViewer();
		tableViewer.addSelectionChangedListener(new OriginDefinitionSelectionListener());
		tableViewer.addCheckStateListener(new OriginDefinitionCheckStateListener());
		tableViewer.setCheckStateProvider(new OriginDefinitionCheckStateProvider());
		tableViewer.setContentProvider(new ArrayContentProvider());
		tableViewer.setLabelProvider(new OriginDefinitionLabelProvider());
		// With hash lookup on, rows are found through the elements' hashCode and equals, which
		// matters because origins are replaced by new instances on every edit.
		tableViewer.setUseHashlookup(true);

		tableViewer.setCellEditors(new CellEditor[]{ new TextCellEditor(tableViewer.getTable()) });
		tableViewer.setCellModifier(new OriginDefinitionCellModifier());
		// inline editing of the origin name
		TableViewerEditor.create(tableViewer, new OriginDefinitionEditorActivationStrategy(tableViewer), 40);

		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		tableViewer.setInput(origins);

		MenuManager menuManager=new MenuManager();
		menuManager.setRemoveAllWhenShown(false);

		final Action addNew          = new AddNewAction();
		final Action remove          = new RemoveAction();
		final Action setAsDefault    = new SetAsDefaultAction();
		final Action rename          = new RenameAction();
		
		// Actions that need a selection start disabled; menuAboutToShow re-evaluates them each
		// time the menu opens.
		remove.setEnabled(false);
		setAsDefault.setEnabled(false);
		rename.setEnabled(false);

		menuManager.add(addNew);
		menuManager.add(remove);
		menuManager.add(new Separator());
		menuManager.add(rename);
		menuManager.add(setAsDefault);
		
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				boolean selected = getSelectedOriginDefinition() != null;
				remove.setEnabled(selected);
				setAsDefault.setEnabled(selected);
				rename.setEnabled(selected);
			}
		});
		tableViewer.getControl().setMenu(menuManager.createContextMenu(tableViewer.getControl()));
		tableViewer.getTable().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(@NotNull MouseEvent e) {
				// A right-click selects the row under the pointer before the menu opens, so
				// Remove, Rename and Set as Default act on that row and not on the previous
				// selection.
				if (e.button == 3) {
					final TableItem item = tableViewer.getTable().getItem(new Point(e.x, e.y));
					if (item != null && item.getData() instanceof OriginDefinition) {
						setSelectedOriginDefinition((OriginDefinition) item.getData());
					}
				}
			}
		});
	}

	/**
	 * Marks the active origin by identity (==), so a row gets the " (Default)" suffix only if
	 * Preferences returns that same instance.
	 */
	private class OriginDefinitionLabelProvider extends LabelProvider {
		@Override
		public String getText(@NotNull Object element) {
			String label = element.toString();
			OriginDefinition od = Preferences.getInstance().getActiveShipOrigin();
			if (od == element)
				label = label + " (Default)";
			return label;
		}
	}

	/**
	 * Only the row that is the active origin instance is checked; every other row reads as
	 * unchecked.
	 */
	private class OriginDefinitionCheckStateProvider implements ICheckStateProvider {
		public boolean isChecked(Object element) {
			return Preferences.getInstance().getActiveShipOrigin() == element;
		}

		public boolean isGrayed(Object element) {
			return false;
		}
	}

	private class OriginDefinitionCheckStateListener implements ICheckStateListener {
		/**
		 * Checking a row makes it active and selects it. Unchecking writes nothing to Preferences,
		 * but update re-reads the check states from the provider, so the active row turns checked
		 * again.
		 */
		public void checkStateChanged(@NotNull CheckStateChangedEvent event) {
			if (event.getChecked()) {
				OriginDefinition originDef = (OriginDefinition) event.getElement();
				setAsDefault(originDef);
				setSelectedOriginDefinition(originDef);
			}
			update();
		}
	}

	private class OriginDefinitionCellModifier implements ICellModifier {
		/**
		 * Placeholder name: getValue shows it as an empty field, and modify turns an empty entry
		 * back into it.
		 */
		private final static String DEFAULT_NAME = "Unnamed";

		public boolean canModify(Object element, String property) {
			return true;
		}

		public @Nullable Object getValue(Object element, String property) {
			// The viewer may pass the table Item instead of the element, so the element is
			// unwrapped from its data.
			if (element instanceof Item)
				element = ((Item)element).getData();

			String name = null;

			if (element != null) {
				name = element.toString();
				if (DEFAULT_NAME.equals(name)) {
					name = "";
				}
				return name;
			}

			return name;
		}

		/**
		 * Origins are replaced, not changed in place: withName yields a new definition that takes
		 * the old one's slot in a copy of the list. For example, renaming the entry at index 2
		 * writes a list whose index 2 holds the renamed value. The new instance is then selected
		 * because the old one is no longer in the input.
		 */
		public void modify(Object element, String property, Object value) {
			if (value instanceof String) {
				String name = (String)value;
				if (name.isEmpty()) {
					name = DEFAULT_NAME;
				}

				if (element instanceof Item) {
					element = ((Item)element).getData();
				}

				if (element instanceof OriginDefinition) {
					OriginDefinition oldDefinition = (OriginDefinition) element;
					ArrayList<OriginDefinition> origins = new ArrayList<OriginDefinition>(Preferences.getInstance().getShipOrigins());
					int index = origins.indexOf(oldDefinition);
					// The edited element is no longer in the stored list, so the rename is logged
					// and dropped.
					if (index == -1) {
						log.warn("Somehow an unknown origin was selected: " + element);
						return;
					}

					OriginDefinition newDefinition = oldDefinition.withName(name);
					origins.set(index, newDefinition);

					Preferences.getInstance().setShipOrigins(origins);
					_update();
					setSelectedOriginDefinition(newDefinition);
				}
			}
		}
	}

	private class OriginDefinitionSelectionListener implements
			ISelectionChangedListener {
		/**
		 * Runs under programaticChange so that loading the address editor does not make doSave
		 * write the same address back. With no selection, the remove button and the editor are
		 * disabled and editedOrigin is cleared.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			OriginDefinition selectedOriginDef = getSelectedOriginDefinition();
			
			programaticChange = true;
			
			try {
				boolean gotOrigin = selectedOriginDef != null;
				
				view.getRemoveButton().setEnabled(gotOrigin);
				view.getAddress().setEnabled(gotOrigin);

				if (gotOrigin) {
					editedOrigin = selectedOriginDef;
					view.getAddress().setAddress(editedOrigin.getAddress());
				} else {
					editedOrigin = null;
				}
			} finally {
				programaticChange = false;
			}
		}
	}
	
	private class OriginDefinitionEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {
		public OriginDefinitionEditorActivationStrategy(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean isEditorActivationEvent(@NotNull ColumnViewerEditorActivationEvent event) {
			// Inline editing starts only on tab traversal, a double-click, or a programmatic
			// editElement call such as RenameAction's; a single click only selects.
			return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION || event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
		}
	}
	private class AddNewAction extends Action {

		@Override
		public void run() {
			doNewAddress();
		}
		
		public @NotNull String getText() {
			return "Add new";
		}
	}	
	private class SetAsDefaultAction extends Action {

		@Override
		public void run() {
			// setAsDefault does nothing when nothing is selected; _update still refreshes the
			// check marks and labels.
			setAsDefault(getSelectedOriginDefinition());
			_update();
		}
		
		public @NotNull String getText() {
			return "Set as Default";
		}
	}
	private class RenameAction extends Action {

		@Override
		public void run() {
			OriginDefinition selectedOriginDef = getSelectedOriginDefinition();
			if (selectedOriginDef != null) {
				view.getTableViewer().editElement(selectedOriginDef, 0);
			}
		}
		
		public @NotNull String getText() {
			return "Rename";
		}
	}
	private class RemoveAction extends Action {

		@Override
		public void run() {
			doDeleteAddress();
		}
		
		public @NotNull String getText() {
			return "Remove";
		}
	}	
	
	private void updateAlwaysOverrideFromView() {
		if (view == null || view.isDisposed()) return;
		
		// Stores the checkbox state directly; _update reads it back into the button on each
		// refresh.
		Preferences.getInstance().setAlwaysOverrideShipOrigin(view.getAlwaysOverrideButton().getSelection());
	}
	
	/**
	 * Writes the editor's address into editedOrigin's slot. It returns without saving when the
	 * change came from the controller, the view is gone, nothing is being edited, or editedOrigin
	 * is no longer in the list (indexOf gives -1).
	 */
	private void doSave() {
		if (programaticChange)
			return;
		
		if (view == null || view.isDisposed())
			return;
		
		if (editedOrigin == null)
			return;
		
		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		int index = origins.indexOf(editedOrigin);
		if (index == -1)
			return;
		
		OriginDefinition newDefinition = editedOrigin.withAddress(view.getAddress().getAddress());
		// Copies before replacing, so the list returned by Preferences is never changed in place.
		origins = new ArrayList<OriginDefinition>(origins);
		origins.set(index, newDefinition);

		Preferences.getInstance().setShipOrigins(origins);
		
		_update();
		// Reselecting the new instance lets the selection listener point editedOrigin at it, so
		// the next save finds it in the list. This is skipped if the selection is no longer the
		// edited origin.
		if (getSelectedOriginDefinition() == editedOrigin) {
			setSelectedOriginDefinition(newDefinition);
		}
	}
	
	private @Nullable OriginDefinition getSelectedOriginDefinition() {
		if (view == null || view.isDisposed())
			return null;
		
		ISelection selection = view.getTableViewer().getSelection();
		// Returns only the first selected element, and only when it is an OriginDefinition;
		// otherwise the result is null.
		if (selection instanceof StructuredSelection && ((StructuredSelection)selection).getFirstElement() instanceof OriginDefinition)
			return (OriginDefinition) ((StructuredSelection)selection).getFirstElement();
		else
			return null;
	}
	
	private void setSelectedOriginDefinition(@Nullable OriginDefinition origin) {
		ISelection selection = null;
		if (origin != null) {
			selection = new StructuredSelection(origin);
		}
		view.getTableViewer().setSelection(selection);
	}
	
	@CallbackTarget
	public void update() {
		programaticChange  = true;
		try {
			_update();
			OriginDefinition currentOriginDef = Preferences.getInstance().getActiveShipOrigin();
			OriginDefinition selectedOriginDef = getSelectedOriginDefinition();
			if (selectedOriginDef == null) {
				List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
				if (currentOriginDef != null) {
					setSelectedOriginDefinition(currentOriginDef);
				} else if (!origins.isEmpty()) {
					setSelectedOriginDefinition(origins.get(0));
				}
			}
		} finally {
			programaticChange  = false;
		}
	}
	
	/**
	 * Reloads the override checkbox and the table from Preferences without guarding or changing
	 * the selection.
	 */
	private void _update() {
		if (view == null || view.isDisposed())
			return;
		
		view.getAlwaysOverrideButton().setSelection(Preferences.getInstance().alwaysOverrideShipOrigin());
		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		view.getTableViewer().setInput(origins);
		view.getTableViewer().refresh();
	}
	
	private void setAsDefault(@Nullable OriginDefinition defaultOriginDef) {
		if (defaultOriginDef != null) {
			List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
			// Stores a position, not the definition, so the active index must be adjusted whenever
			// entries are removed before it.
			Preferences.getInstance().setActiveShipOriginIndex(origins.indexOf(defaultOriginDef));
		}
	}

	private void doNewAddress() {
		if (view == null || view.isDisposed())
			return;
		
		OriginDefinition newA = new OriginDefinition("New Address", new OrderAddress(OrderAddress.FROM_ADDRESS_TYPE));
		List<OriginDefinition> origins = new ArrayList<OriginDefinition>(Preferences.getInstance().getShipOrigins());
		origins.add(newA);
		Preferences.getInstance().setShipOrigins(origins);
		update();
		// update has just selected the default or the first origin, so the new entry is reselected
		// and the address editor focused for typing.
		setSelectedOriginDefinition(newA);
		view.getAddress().setFocus();
	}

	private void doDeleteAddress() {
		OriginDefinition selectedOriginDef = getSelectedOriginDefinition();
		
		if (selectedOriginDef == null)
			return;
			
		// Keeps the active index on the same origin. Deleting the active one clears it to -1, and
		// deleting one before it shifts it down by one. Example: with active 3, deleting index 1
		// gives 2, while deleting index 5 leaves 3.
		int currentId = Preferences.getInstance().getActiveShipOriginIndex();

		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		int selectedId = origins.indexOf(selectedOriginDef);

		if (currentId == selectedId) {
			Preferences.getInstance().setActiveShipOriginIndex(-1);
		} else if (currentId > selectedId) {
			currentId--;
			Preferences.getInstance().setActiveShipOriginIndex(currentId);
		}

		origins = new ArrayList<OriginDefinition>(origins);
		origins.remove(selectedOriginDef);
		Preferences.getInstance().setShipOrigins(origins);
		update();
		
		// Selects whatever now sits at the deleted position, or the last row near the end. With 4
		// origins, deleting index 1 leaves 3, and 2 > 1 selects the new index 1. Deleting index 2
		// leaves 3, 2 > 2 fails, and the last row (index 2) is selected.
		if (origins.size() - 1 > selectedId) {
			selectedOriginDef = origins.get(selectedId);
		} else if (origins.size() > 0) {
			selectedOriginDef = origins.get(origins.size() - 1);
		}
		
		setSelectedOriginDefinition(selectedOriginDef);
	}

	/**
	 * Prepends a rebuilt License Default origin and makes index 0 active, overwriting any earlier
	 * active index.
	 */
	public void updateInitialLicenseAddressAndSave() {
		List<OriginDefinition> origins = addLicenseDefault(Preferences.getInstance().getShipOrigins());
		Preferences.getInstance().setShipOrigins(origins);
		Preferences.getInstance().setActiveShipOriginIndex(0);
	}

	@SuppressWarnings("null")
	private static List<OriginDefinition> addLicenseDefault(List<OriginDefinition> origins) {
		// With no PRIMARY_ADDRESS key info set, the list is returned unchanged.
		KeyInfoSet addressKis = KeyHandler.getInstance().getKeyInfoSet("PRIMARY_ADDRESS");

		if (addressKis == null) return origins;

		origins = new ArrayList<OriginDefinition>(origins);
		// Drops existing License Default entries so the rebuilt one takes their place.
		for (int i = 0; i < origins.size(); i++) {
			if (origins.get(i).getOriginName().equals("License Default")) {
				origins.remove(i);
			}
		}

		OrderAddress oa = new OrderAddress(OrderAddress.FROM_ADDRESS_TYPE);
		oa.setCompany(DBString.of(addressKis.get("company")));
		String firstName = addressKis.get("namefirst");
		String lastName = addressKis.get("namelast");
		oa.setNameFirst(DBString.of(firstName, true));
		oa.setNameLast(DBString.of(lastName, true));
		oa.setAddress1(DBString.of(addressKis.get("address1")));
		oa.setAddressApt(DBString.of(addressKis.get("address2")));
		oa.setCity(DBString.of(addressKis.get("city")));
		oa.setState(DBString.of(addressKis.get("state")));
		oa.setZip(DBString.of(addressKis.get("zip")));
		oa.setCountryString(DBString.of(addressKis.get("country")));
		oa.setPhone(DBString.of(addressKis.get("phone")));
		oa.setEmail(DBString.of(addressKis.get("email")));
		OriginDefinition licenseDefault = new OriginDefinition("License Default", oa);

		// Inserting at index 0 makes the caller's setActiveShipOriginIndex(0) point at this entry.
		origins.add(0, licenseDefault);
		return origins;
	}

	public void handleLink(@NotNull String link) {
		// Only links starting with "current" are handled; any other link is ignored.
		if (link.startsWith("current"))
			openCurrentAddress();
	}

	private void openCurrentAddress() {
		MainFrame.showSettingShipFromAddress();

		// The active index is read before update, so the stored default is reselected even if
		// update first selects something else.
		List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
		int selectionId = Preferences.getInstance().getActiveShipOriginIndex();
		update();
		// no default origin may be set (index -1)
		if (selectionId >= 0 && selectionId < origins.size())
			setSelectedOriginDefinition(origins.get(selectionId));
	}
	
	
}
