/*
 * Runs a singleton dialog that builds one new order at a time, lets the user edit it, and saves it
 * with OrderPeer. The shell's widgets feed their edits into one in-memory Order, currentOrder, and
 * update() writes that order's state back into the widgets. initView has to run before any
 * handler, because it creates view, contentProposers and fieldControllers and seeds the first
 * order through resetOrder. After each successful create the order is replaced by a fresh one. The
 * new database ids are collected in createdOrders, which is emptied on every setVisible call and
 * handed to Rs when the shell closes.
 */
package com.selsavio.ui.createorder;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.Rs;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.IEnableUseScale;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.ScaleReadout;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBUnsetException;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.cordage.util.inspector.InspectorRowProvider;
import com.selsavio.cordage.util.inspector.InspectorRowProviderWrapper;
import com.selsavio.cordage.util.inspector.OrderInspectorRow;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.OrderBuffer;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.model.OrderPeer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrdersExist;
import com.selsavio.orders.OriginDefinition;
import com.selsavio.ui.addressbook.AddressBookImportController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.ui.orders.InspectorRowBackedFieldController;
import com.selsavio.ui.orders.OrderInspectorRowSet;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalListener;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateOrderController
extends ShellController
implements IEnableUseScale {

	/**
	 * In the shown code this logger is used only by MyLabelProvider, when a product lookup throws.
	 */
	private static Logger log = Logger.getLogger(CreateOrderController.class);

	/**
	 * Created on first use by getInstance and then kept for the life of the class.
	 */
	private static CreateOrderController instance;

	/**
	 * Null until initView runs and again after destroyView, so update and the notification
	 * callbacks check it before touching widgets.
	 */
	@Nullable
	private CreateOrderShell view;
	/**
	 * Starts as null, and resetOrder replaces it after each successful create, so the notification
	 * handler compares against it by identity.
	 */
	private Order currentOrder = null;
	/**
	 * Adapters for the company, first-name and last-name fields. update switches them off while it
	 * writes the address into those fields and switches them back on afterwards.
	 */
	private ContentProposalAdapterWrapper[] contentProposers;
	/**
	 * Four combos, each bound to one inspector row by a path string; update gives each one the
	 * current order and rows and then refreshes it.
	 */
	private InspectorRowBackedFieldController[] fieldControllers;
	/**
	 * Emptied on every setVisible call; doCreate adds each saved id, and showLastImportTab hands
	 * the list on.
	 */
	private List<Long> createdOrders;

	/**
	 * Feeds the table with the items of the Order set as its input.
	 */
	private class MyContentProvider implements IStructuredContentProvider
	{
		@Override
		public Object[] getElements(Object inputElement) {

			// A null input gives an empty table rather than a cast failure.
			if (inputElement == null) return new Object[0];
			return ((Order) inputElement).getItems();
		}

		@Override
		public void dispose() {}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	/****************************************************************/

	public class MyLabelProvider extends LabelProvider implements ITableLabelProvider 
	{

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		/**
		 * Column 0 shows the part number and column 1 the quantity. Any other column shows the
		 * product description, or "N/A" when the product is unknown, has no description, or the
		 * lookup throws.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {

			OrderItem item = (OrderItem) element;

			if (columnIndex == 0)
			{
				return item.getPartNumber().toString();
			}
			else if (columnIndex == 1)
			{
				return "" + item.getQuantity();
			}

			try
			{
				// The key is trimmed and upper-cased, the same normalisation doAddItem uses when
				// it looks up the product's container.
				PartNumberData product = ItemDataList.getInstance().getData(
						item.getPartNumber().toString().trim().toUpperCase());
				
				if (product == null){
					return "N/A";
				}
				
				DBString desc = product.getDescription();
				// "N/A" is passed as the text to use when the description is not set.
				return desc.toString("N/A");
			}
			catch (Exception e)
			{
				log.error(e, e);
				return "N/A";
			}

		}

	}


	/****************************************************************/

	private CreateOrderController()
	{
		super("Create Order");
	}

	/****************************************************************/

	public static synchronized CreateOrderController getInstance()
	{
		// The check runs under the class lock, so concurrent first callers share one instance.
		if (instance == null) instance = new CreateOrderController();
		return instance;
	}

	/****************************************************************/

	@Override
	protected void initView() {

		// Steps run in this order: the shell is built as a child of the main frame's shell, the
		// listeners and proposers are attached, the observers and field controllers are set up,
		// then the fields are enabled, the first order is seeded and the view is handed to
		// setView.
		view = new CreateOrderShell(MainFrame.getShell(), SWT.SHELL_TRIM);

		view.getTableViewer().setContentProvider(new MyContentProvider());
		view.getTableViewer().setLabelProvider(new MyLabelProvider());

		view.getAddItemCustomButton().addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e) { doAddItem(); }
		});

		view.getRemoveItemCustomButton().addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e) { doRemoveItem(); }
		});

		// Listens for key-up on the table; handleKeyPressed removes the selected rows when the key
		// is Delete.
		view.getTableViewer().getTable().addListener(SWT.KeyUp, new Listener()
		{
			public void handleEvent(Event e) { handleKeyPressed(e); }
		});

		// Each selection change re-checks whether Remove should be enabled.
		view.getTableViewer().getTable().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { updateRemoveButtonState(); }
		});

		view.getDescriptionLink().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { doHelp(); }
		});

		view.getAddressBookImportButton().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { doAddressBookImport(); }
		});

		view.getCloseButton().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { close(); }
		});

		view.getCreateButton().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { doCreate(); }
		});

		view.getCreateAndCloseButton().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { doCreateAndClose(); }
		});

		// Edits in the address panel are copied into the order, and update(true) skips writing the
		// address back into the fields it came from.
		view.getToAddress().addListener(SWT.Modify, new Listener()
		{
			@Override
			public void handleEvent(Event e) { handleAddressChange(); }
		});

		view.getShipFromCombo().addListener(SWT.Modify, new Listener()
		{
			@Override
			public void handleEvent(Event e) { handleShipFromChange(); }
		});

		view.getWeighButton().addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) { doUseScale(); }
		});

		// Closing the shell by its window control also passes on the created ids, as close() does.
		view.addListener(SWT.Close, new Listener() {

			@Override
			public void handleEvent(Event event) {
				showLastImportTab();
			}
		});

		// prepare content proposers

		Control companyControl = view.getToAddress().getCompanyField();
		Control firstNameControl = view.getToAddress().getFirstNameField();
		Control lastNameControl = view.getToAddress().getLastNameField();
		Control address1Control = view.getToAddress().getAddress1Field();

		contentProposers = new ContentProposalAdapterWrapper[3];

		contentProposers[0] = prepareAddressAdapter(companyControl, firstNameControl,
				AddressContentProposalProvider.SourceField.COMPANY);
		contentProposers[1] = prepareAddressAdapter(firstNameControl, lastNameControl, 
				AddressContentProposalProvider.SourceField.FIRST_NAME);
		contentProposers[2] = prepareAddressAdapter(lastNameControl, address1Control, 
				AddressContentProposalProvider.SourceField.LAST_NAME);

		// begin listen for notifications

		NotificationCenter.defaultCenter().addObserver(this, "handlePreferenceChanged",
				"PreferenceDidChangeNotification", null);

		// Observers are registered by method name, so these strings must keep matching the public
		// @CallbackTarget methods below.
		NotificationCenter.defaultCenter().addObserver(this, "handleUnsavedOrderDidChange",
				"UnsavedOrderDidChangeNotification", null);

		// handle ship id change

		view.getPrimaryIdText().addListener(SWT.Modify, new Listener()
		{
			@Override
			public void handleEvent(Event e) { handlePrimaryIdChange(); }
		});
		
		// One row set shared by all four controllers; each controller picks its row by path, and
		// the last two address Box 1.
		final OrderInspectorRow[] rowSet = (new OrderInspectorRowSet()).rows;
		fieldControllers = new InspectorRowBackedFieldController[]
		                                                         {
				new InspectorRowBackedFieldController(view.getShipViaCombo(), rowSet, "/Shipping/name:Ship Via", view.getShipViaLabel()),
				new InspectorRowBackedFieldController(view.getShipTypeCombo(), rowSet, "/Shipping/name:Ship Type", view.getShipTypeLabel()),
				new InspectorRowBackedFieldController(view.getPackageTypeCombo(), rowSet, "/Boxes/Box 1/Shipping/nature:OrderBox.packageType"),
				new InspectorRowBackedFieldController(view.getPackageSizeCombo(), rowSet, "/Boxes/Box 1/Shipping/class:OrderInspectorRowBoxPackageSize")
		                                                         };

		// resetOrder must come after fieldControllers is built, because it calls update, which
		// loops over them.
		enableFields();

		resetOrder();
		update();

		setView(view);
	}

	/****************************************************************/

	private void handlePrimaryIdChange()
	{
		// Every edit goes straight into the order. update also writes the id back into this text,
		// which fires Modify again with the same value.
		currentOrder.setId(view.getPrimaryIdText().getText());
	}

	/****************************************************************/

	private void handleKeyPressed(Event event)
	{
		if (event.keyCode == SWT.DEL) doRemoveItem();
	}

	/****************************************************************/

	@CallbackTarget
	public void handleUnsavedOrderDidChange(Notification aNotification)
	{
		// Notifications about other orders, including an order already replaced by resetOrder, are
		// ignored. The refresh is queued through SwtThread.asyncExec rather than run inline.
		if (aNotification.getObject() == currentOrder)
		{
			SwtThread.asyncExec(new Runnable() { public void run() { update(); } });
		}
	}

	/****************************************************************/

	private void enableFields() {
		// Turns on the ship type, ship via, package size, package type and ship-from combos.
		view.getShipTypeCombo().setEnabled(true);
		view.getShipViaCombo().setEnabled(true);
		view.getPackageSizeCombo().setEnabled(true);
		view.getPackageTypeCombo().setEnabled(true);
		view.getShipFromCombo().setEnabled(true);
	}

	/****************************************************************/

	@CallbackTarget
	public void handlePreferenceChanged(@NotNull Notification notification)
	{
		// Only weight-unit changes matter here. The queued runnable checks the view again, because
		// the shell may have been disposed before it runs.
		if (notification.getObject() == RegistryKey.WEIGHT_UNITS)
		{
			SwtThread.asyncExec(new Runnable()
			{
				public void run()
				{
					if (view == null || view.isDisposed()) return;
					view.updateWeightLabelText();
				}
			});
		}
	}

	/****************************************************************/

	private void setContentProposersEnabled(boolean enabled)
	{
		for (ContentProposalAdapterWrapper adapter: contentProposers)
		{
			adapter.setEnabled(enabled);
		}
	}

	/****************************************************************/

	private ContentProposalAdapterWrapper prepareAddressAdapter(Control field, 
			Control nextField, AddressContentProposalProvider.SourceField source)
	{
		// On acceptance, the chosen address gets unset trueid and pk values before it is attached
		// to the order. update then fills all address fields, and focus moves to the primary id.
		IContentProposalListener proposalListener = new IContentProposalListener()
		{
			@Override
			public void proposalAccepted(IContentProposal proposal)
			{
				OrderAddress address = ((AddressProposal) proposal).getAddress();
				address.setTrueid(DBLong.of());
				address.setPk(DBLong.of());
				currentOrder.setShippingAddress(address);
				update();
				view.getPrimaryIdText().forceFocus();
			}
		};

		ContentProposalAdapterWrapper proposalAdapter = new ContentProposalAdapterWrapper(field,
				nextField, new TextContentAdapter(), new AddressContentProposalProvider(source), null, null);

		proposalAdapter.addContentProposalListener(proposalListener);
		// PROPOSAL_IGNORE stops JFace from inserting the proposal text into the field, so the
		// listener above does all of the filling.
		proposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_IGNORE);

		return proposalAdapter;
	}

	/****************************************************************/

	@Override
	public void setDefaultViewBounds()
	{
		// The default size is 750×550, and it is also the minimum, so the user cannot shrink the
		// window below it.
		view.setSize(750, 550);
		view.setMinimumSize(view.getSize());

		SGuiUtil.centerShellRelative(view, MainFrame.getShell());
	}

	/****************************************************************/

	private void resetOrder()
	{
		// The new order gets exactly one empty box, and the code that follows always works on box
		// 0.
		currentOrder = new Order();
		currentOrder.addBox(new OrderBox());
		
		// The id is the CREATE_ORDER_PREFIX preference followed by the number zero-padded to six
		// digits; for example, prefix "X" and 42 give "X000042". Numbers above 999999 print in
		// full.
		long num = OrderNumberGenerator.getInstance().next();
		
		currentOrder.setId(String.format("%s%06d", 
				Preferences.getInstance().getValue(RegistryKey.CREATE_ORDER_PREFIX), num));

		//check Import Settings screen value of shipment type
		String shipType = Preferences.getInstance().getValue(RegistryKey.SETTINGS_DEFAULT_SHIP_TYPE).toString();
		// A blank default ship type leaves the order's ship type as it is.
		if(shipType != null && shipType.length()>0){
			currentOrder.setShipType(DBString.of(shipType));
		}

		// The from address is only filled when an active ship origin is configured.
		OriginDefinition currentOriginDef = Preferences.getInstance().getActiveShipOrigin(); 
		if (currentOriginDef != null)
			currentOrder.setFromAddress(currentOriginDef.getAddress());
		
		// The country chosen for the last saved order is carried over; doCreate stores it after
		// each save.
		currentOrder.getShippingAddress().setCountryString(DBString.of(
				Preferences.getInstance().getCreateOrderLastSelectedCountry()));

		// Binds the table to the new order, so the old order's items leave the view.
		view.getTableViewer().setInput(currentOrder);
		update();
	}

	/****************************************************************/

	public void update()
	{
		update(false);
	}

	private void update(boolean skipAddress)
	{
		// Does nothing once the view is gone, so late notifications and callbacks have no effect.
		if (view == null || view.isDisposed()) return;

		setContentProposersEnabled(false);

		view.getPrimaryIdText().setText(currentOrder.getId());

		//if there is currently not a from address selected, make sure it be the active one as default

		if(!view.isSelectedShipFromAddress())
		{
			// The active origin is selected only when the ship-from combo has no selection, so a
			// user's choice is kept across refreshes.
			OriginDefinition currentOriginDef = Preferences.getInstance().getActiveShipOrigin();
			if (currentOriginDef != null)
			{
				view.selectShipFromAddress(currentOriginDef.toString());
			}
		}

		// Handlers that read the address from the panel pass true here, so they do not overwrite
		// what the user is typing.
		if (!skipAddress)
			view.getToAddress().setAddress(currentOrder.getShippingAddress());

		view.getTableViewer().refresh();
		setContentProposersEnabled(true);

		view.updateWeightLabelText();

		//get all Inspector rows and update each control

		ArrayList<InspectorRowProviderWrapper> allRows = getInspectorRowProviderWrapper();
		// The wrappers are rebuilt on each refresh with currentOrder attached, and each one is
		// cast to InspectorRowProvider for the controllers.
		InspectorRowProvider[] rows = new InspectorRowProvider[allRows.size()];
		for(int i=0;i<allRows.size();i++)
			rows[i] = (InspectorRowProvider)allRows.get(i);

		// Each controller receives the order, the rows and the number of box 0, then redraws its
		// combo.
		for(InspectorRowBackedFieldController controller : fieldControllers)
		{
			controller.setOrder(currentOrder);
			controller.setRows(rows);
			controller.setOrderBox(currentOrder.getBoxes()[0].getBoxNumber().intValue());
			controller.refresh();
		}

		updateRemoveButtonState();
	}

	/****************************************************************/

	private void updateRemoveButtonState()
	{
		if (view == null || view.isDisposed()) return;

		// Also guards against the table or its viewer being gone while the shell closes.
		if (	view.getTableViewer() == null ||
				view.getTableViewer().getTable() == null ||
				view.getTableViewer().getTable().isDisposed())
		{
			return;
		}

		// Remove is enabled only while at least one row is selected.
		int[] sels = view.getTableViewer().getTable().getSelectionIndices();
		view.getRemoveItemCustomButton().setEnabled(sels.length > 0);
	}

	/****************************************************************/

	@Override
	protected void destroyView()
	{
		// Clearing view makes later update calls and preference callbacks return early.
		view.dispose();
		view = null;
		setView(null);
	}

	/****************************************************************/

	private void doAddItem()
	{
		// On Mac, a popover anchored to the Add button is placed inside a new, hidden Shell, which
		// is disposed together with the popover. Each Add click adds one item and the popover
		// stays open, so this method returns at once.
		if (CoreUtil.isMac())
		{
			final Shell shell = new Shell();
			final Composite composite = new Composite(shell, SWT.NONE);
			final SelectPartNumberDialog selectPart = new SelectPartNumberPopover(composite, view.getAddItemCustomButton(), SWT.NONE);
			shell.setDefaultButton(selectPart.getAddItemButton());
			selectPart.getAddItemButton().addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e) { doAddItem(selectPart); }
			});
			((SelectPartNumberPopover) selectPart).addListener(SWT.Dispose, new Listener() 
			{
				@Override
				public void handleEvent(Event event) { shell.dispose(); }
			});
			selectPart.show();
			return;
		}

		// keep reopening the dialog for as long as items are being added
		while (true)
		{
			// A new modal dialog opens on each pass. When the user closes it without adding, or
			// the entry is rejected, itemAdded stays false and the loop ends.
			final SelectPartNumberDialog selectPart = new SelectPartNumberShell(view,
					SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
			SGuiUtil.centerShellRelative((SelectPartNumberShell) selectPart, view);
			// A one-element array lets the anonymous listener set a flag that the loop reads after
			// show().
			final boolean[] itemAdded = new boolean[] { false };
			selectPart.getAddItemButton().addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The dialog is disposed after every click, whether or not the item was
					// accepted.
					itemAdded[0] = doAddItem(selectPart);
					((SelectPartNumberShell) selectPart).dispose(); 
				}
			});
			selectPart.show();
			if (itemAdded[0] == false) return;
		}
	}

	/****************************************************************/

	private boolean doAddItem(@NotNull SelectPartNumberDialog selectPart)
	{
		// Returns false, and adds nothing, for a disposed dialog, a blank part number or a
		// quantity of 0. It returns true only after the item is added and the view refreshed.
		if (selectPart.isDisposed()) return false;

		String newId = selectPart.getPartNumberText().getText().trim();
		if (newId.length() == 0) return false;

		int quantity = selectPart.getQuantitySpinner().getSelection();
		if (quantity == 0) return false;

		// Items always go into the order's first box.
		OrderBox box = currentOrder.getBoxes()[0];
		assert box != null;

		OrderItem.createItemInBox(box, quantity,
				DBString.of(newId), DBString.of(newId), // pass "newId" as both of these
				DBString.of(), DBMoney.of(), DBString.of(), DBString.of(), DBString.of());

		//re-check container setting:
		//if current product is defined with a container, set order box container to the same setting
		
		PartNumberData product = ItemDataList.getInstance().getData(newId.trim().toUpperCase());
		// When the product names a container, box 0 takes that container, so the last product
		// added with a container decides the box's container.
		if (product != null && product.getContainerId().isSet()){
			Container container = ContainerBuffer.getInstance().getContainerByPk(product.getContainerId().longValue(0));
			box.setContainer(container);
		}
		
		// Resets the inputs to quantity 1 and empty text, so the same Mac popover can take the
		// next entry.
		selectPart.getQuantitySpinner().setSelection(1);
		selectPart.getPartNumberText().setText("");

		update();
		return true;
	}

	/****************************************************************/

	private void doRemoveItem() {

		int[] sels = view.getTableViewer().getTable().getSelectionIndices();
		// Indices are sorted and removed from the highest down, so each removal leaves the rest in
		// place. For a selection {1, 3}, row 3 is removed and then row 1; going upwards would
		// remove row 1 and then what was row 4.
		Arrays.sort(sels);

		for (int i = sels.length - 1; i >= 0; i--) {
			currentOrder.getBoxes()[0].removeItem(sels[i]);
		}

		// Clears the now-stale selection before update re-checks the Remove button.
		view.getTableViewer().getTable().deselectAll();
		update();
	}

	/****************************************************************/

	private void doAddressBookImport() {

		new AddressBookImportController(view).setVisible(true);
	}

	/****************************************************************/

	private void handleAddressChange() {

		// Returns while no order exists yet, since currentOrder starts as null.
		if (view.isDisposed()) return;
		if (currentOrder == null) return;

		OrderAddress address = view.getToAddress().getAddress();

		currentOrder.setShippingAddress(address);
		update(true);
	}

	private void handleShipFromChange() {

		if (view.isDisposed()) return;
		if (currentOrder == null) return;

		// The origin is matched by exact name. Empty text changes nothing. When no origin matches,
		// the from address is kept, but the view is still refreshed.
		String selectedFromAddressName = view.getShipFromCombo().getText();

		if (StringUtils.isNotEmpty(selectedFromAddressName))
		{
			List<OriginDefinition> origins = Preferences.getInstance().getShipOrigins();
			for (OriginDefinition originDefinition : origins) {
				if (originDefinition.getOriginName().equals(selectedFromAddressName))
				{
					currentOrder.setFromAddress(originDefinition.getAddress());
					break;
				}
			}							

			update(true);
		}
	}

	/****************************************************************/

	private boolean doCreate() {

		// get the order id -- ensure it is set to something

		String id = currentOrder.getId();
		// Each failed check shows an error and returns false, leaving the order in place so the
		// user can correct it.
		if (id.length() < 1) {
			SStandardDialog.displayErrorDialog("Please enter an order primary id to create an order.");
			return false;
		}

		// ensure this order id is unused in the database

		if (OrderBuffer.getInstance().orderExistsWithId(id)) {
			SStandardDialog.displayErrorDialog("An order with the specified primary id already exists. Please choose another.");
			return false;
		}

		// Stores the value of getOrderNumberEffective as the order's own number before saving.
		currentOrder.setOrderNumber(currentOrder.getOrderNumberEffective());

		// update address

		OrderAddress address = view.getToAddress().getAddress();
		// An unset panel address leaves the order's current shipping address unchanged.
		if (address.isSet()) currentOrder.setShippingAddress(address);

		//get weight from the view and set weight for the order' first box

		String weightText = view.getWeightText().getText().trim();
		// The text is read in the preferred weight units. Text that cannot be parsed is dropped
		// silently, and box 0 keeps its weight.
		if (!weightText.equals(""))
		{
			try
			{
				currentOrder.getBoxes()[0].setWeight(
						DBWeight.of(weightText, Preferences.getInstance().getWeightUnits()));
			}
			catch (NumberFormatException e)
			{ /*ignore*/ }
		}



		// Whole seconds, truncated from milliseconds; the same value is used as both import time
		// and order date.
		long time = System.currentTimeMillis() / 1000;
		currentOrder.setImportTime(DBLong.of(time));
		currentOrder.setOrderDate(time);

		long newId;
		try
		{
			// Saving can still report a duplicate id after the check above, so that case shows the
			// same message and returns false.
			newId = OrderPeer.saveOrder(currentOrder);
		}
		catch (OrdersExist e)
		{
			// we already check for this order existing in the db, but we still
			// need to properly handle this exception

			SStandardDialog.displayErrorDialog("An order with the specified primary id already exists. Please choose another.");
			return false;
		}

		// keep the order number generator in step with the saved order

		if (currentOrder.getOrderNumberEffective().isSet())
			OrderNumberGenerator.getInstance().setOrderNumber(currentOrder.getOrderNumberEffective().longValue(0L));
		else
			OrderNumberGenerator.getInstance().setToNext();
		
		// The generator has just been set to the saved order's number, or advanced with setToNext
		// when the order has none. The new database id is then queued so the orders list selects
		// it on its next load.
		OrdersController.getInstance().setOrdersToSelectOnLoad(new long[] { newId });

		// Remembers the country so resetOrder pre-fills it on the next order; null is passed as
		// the fallback when it is unset.
		Preferences.getInstance().setCreateOrderLastSelectedCountry(
				currentOrder.getShippingAddress().getCountryString().toString(null));

		// The saved order is replaced before its id is recorded, so the next Create starts from a
		// new order with a new number.
		resetOrder();
		update();
		createdOrders.add(newId);
		return true;
	}

	/****************************************************************/

	private void doCreateAndClose() {
		// The shell stays open with the user's input whenever creation fails.
		if (doCreate()) {
			close();
		}
	}

	/****************************************************************/

	private void doHelp()
	{
		HelpController.showHelpText(
				"Make A Label", 
				"<p>The Make A Label screen enables you to create one-off orders when you need to ship an item" +
						" from outside of your ordinary order management system.</p>" + 
						"<p>To use this feature, simply enter the information of your choice. All fields are" +
						" optional so you are free to use only the ones that apply. Except for the included " +
						"part numbers, you can always edit your order after it has been created.</p>" +
						"<p>When entering part numbers ReadyShipper will automatically make suggestions based " +
						"on the items you have listed in your Products screen.</p>" +
						"<p>The 'Create' button can be used to create multiple orders. When clicked, the order " +
						"is created, but the window is left open so that you can create additional orders.</p>",
				view.getShell());
	}

	/****************************************************************/

	@Override
	public boolean canUseScale() {
		// The scale is offered only while this dialog is visible.
		return isVisible();
	}

	/****************************************************************/

	@Override
	public void doUseScale() {

		// Only the first scale found is read. With none, an error dialog is shown; an unset
		// reading leaves the weight text as it is. The text is written in the preferred units,
		// which doCreate later parses.
		ScaleReadout[] scales = ScaleReadout.pollScales();
		if (scales.length == 0)
		{
			Application.getSharedApplication().displayErrorDialog(
					"No compatible USB scale detected. Check that your scale is on the list of ReadyShipper " +
							"compatible scales, connected and on.", false);
		}
		else
		{
			try
			{
				view.getWeightText().setText(scales[0].getWeight().toString(
						Preferences.getInstance().getWeightUnits()));
			}
			catch (DBUnsetException e)
			{ /*ignore*/ }
		}
	}
	
	/**
	 * For each index i it builds a fresh row set, binds only row i to currentOrder and wraps that
	 * row on its own. The result holds one wrapper per row, in the order of
	 * OrderInspectorRowSet.rows.
	 */
	public ArrayList<InspectorRowProviderWrapper> getInspectorRowProviderWrapper()
	{
		ArrayList<InspectorRowProviderWrapper> r = new ArrayList<InspectorRowProviderWrapper>();
		OrderInspectorRowSet baseRows = new OrderInspectorRowSet();
		for(int i=0;i<baseRows.rows.length;i++)
		{
			ArrayList<InspectorRowProvider> inputedRows = new ArrayList<InspectorRowProvider>();
			OrderInspectorRowSet rs = new OrderInspectorRowSet();
			rs.rows[i].setOrder(currentOrder);
			inputedRows.add(rs.rows[i]);
			
			if (inputedRows.size() > 0)
			{
				InspectorRowProviderWrapper tmp = new InspectorRowProviderWrapper();
				tmp.setActual(inputedRows);
				r.add(tmp);
			}
		}
		return r;
	}

	@Override
	public void setVisible(boolean visibility) {

		// The list is replaced on each call, whether the dialog is being shown or hidden.
		super.setVisible(visibility);
		createdOrders = new ArrayList<Long>();
	}

	@Override
	public void close() {
		
		// The created ids are passed on before the superclass closes the shell.
		showLastImportTab();
		super.close();
	}

	private void showLastImportTab() {
		
		// Rs is called only when at least one order was created since the last setVisible.
		if (createdOrders.size() > 0)
		{
			Rs.getInstance().setLastImportOrderTrueIds(createdOrders, false);
		}
	}
	
	
	
    @NotNull
    public Combo getPackageSizeCombo()
    {
         // Reads through view, so it works only after initView and before destroyView.
         return view.getPackageSizeCombo();
    }
}
