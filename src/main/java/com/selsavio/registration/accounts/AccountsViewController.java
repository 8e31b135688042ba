/*
 * Builds and runs an accounts screen with a left panel of two tables and a right panel. One table
 * lists existing accounts; the other lists account types that have no account yet. The right panel
 * shows either the selected account's details and settings, or every account type to create from.
 * The constructor builds the view, sets up both tables, wires buttons and notification observers,
 * then loads data from the shared Accounts model. Selecting an account rebuilds the right panel,
 * and choosing a type opens a create dialog. Notifications become UI updates posted to the SWT
 * thread, and observers are removed when the view is disposed.
 */
package com.selsavio.registration.accounts;

import com.google.common.base.Preconditions;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.registration.accounts.Accounts;
import com.selsavio.cordage.registration.accounts.NoAccount;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.ui.FadingSeparator;
import com.selsavio.ui.FilterableViewController;
import com.selsavio.ui.PageComposite;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controls account types and existing accounts that user can navigate through
 * to create new Accounts and edit Accounts that he has configured already.
 * 
 */
public class AccountsViewController implements FilterableViewController {
	
	/**
	 * A plugin's account is about to be selected in Accounts view
	 * @param Notification.object is Plugin - holding account type in Accounts view
	 */
	public static final String UserWillSelectAccountNotification = "UserWillSelectAccountNotification";
	
	/**
	 * User did follow an account settings link
	 * @param Notification.object is the associated account
	 */
	public static final String UserDidFollowAccountSettingsLinkNotification = "UserDidFollowAccountSettingsLinkNotification";
	
	/**
	 * Root composite built by createView; every helper reaches the tables and panels through it,
	 * so it must exist before any other init step runs.
	 */
	private AccountsView view;
	/**
	 * Host for the view; when the constructor receives null, createView replaces it with a
	 * standalone shell.
	 */
	private Composite parent;
	
	/**
	 * Shared model that supplies accounts and account types; handleReload clears it and then
	 * rebuilds both tables from it.
	 */
	private final Accounts accounts;
	/**
	 * Coalesces reload requests from PluginDidReloadNotification through its callSoon method; it
	 * is created in wireEvents and unregistered separately on dispose.
	 */
	private CallDelayer reloadDelayer;
	
	/**
	 * Steps run in this order because each relies on the previous one: the viewers need the view,
	 * and the selection listener must be installed before fillFromModel selects the first account,
	 * since that selection is what fills the right panel.
	 */
	public AccountsViewController(@Nullable Composite parent, Accounts accounts) {
		this.parent = parent;
		this.accounts = accounts;
		createView();
		initTableViewer();
		initAddAccountsTableViewer();
		wireEvents();
		fillFromModel();
	}
	
	public AccountsView getView() {
		return view;
	}
	
	private void wireEvents() {
		
		view.getAddButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				showAccountTypes();
			}});
		
		view.getRemoveButton().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				removeSelectedAccount();			
			}});
		
		view.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleViewDisposed();
				
			}});
		
		// The reload runs through SwtThread.asyncRunnable, so handleReload executes on the UI
		// thread. It is skipped once the application is shutting down, so widgets are not touched
		// while the shell closes.
		reloadDelayer = new CallDelayer("AccountsViewController Reload", SwtThread.asyncRunnable(new Runnable() {
            @Override
            public void run() {
                if (Application.inShutDownState()) {
                    return;
                }
                handleReload();
            }
        }), 300, 2000);
		// The delayer, not this controller, is the observer here, so handleViewDisposed has to
		// remove it by name; removeObserver(this) alone would leave it registered.
		NotificationCenter.defaultCenter().addObserver(reloadDelayer, "callSoon", "PluginDidReloadNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "refreshAccountList", "AppDidActivateAccountNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleAccountDidCreate", "AppDidCreateAccountNotification", null);
        NotificationCenter.defaultCenter().addObserver(this, "handleAccountWillSelect", UserWillSelectAccountNotification, null);
        NotificationCenter.defaultCenter().addObserver(this, "handleSelectStoreAccount", UserDidFollowAccountSettingsLinkNotification, null);
		NotificationCenter.defaultCenter().addObserver(this, "handleSettingsReload", "SettingsDidReloadNotification", null);
		
	}

	/**
	 * Sets up the existing-accounts table: custom two-column painting, renaming in column 1, and a
	 * context menu whose items follow the current selection.
	 */
	private void initTableViewer() {
		final TableViewer tableViewer = view.getTableViewer();
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addSelectionChangedListener(new AccountSelectionListener());
		tableViewer.setLabelProvider(new ExistingAccountsLabelProvider());
		tableViewer.setUseHashlookup(true);

		// Column 0 (the icon) gets no editor, so only the name column can be edited, even though
		// AccountCellModifier.canModify accepts every property.
		tableViewer.setCellEditors(new CellEditor[] { null, new TextCellEditor(tableViewer.getTable()) });
		tableViewer.setCellModifier(new AccountCellModifier());
		
		// TABBING_VERTICAL with the TRAVERSAL activation event lets Tab move the name editor to
		// the next or previous row.
		TableViewerEditor.create(tableViewer, new AccountEditorActivationStrategy(tableViewer), ColumnViewerEditor.TABBING_VERTICAL | ColumnViewerEditor.KEYBOARD_ACTIVATION);
		tableViewer.getTable().addListener(SWT.EraseItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				// Clearing HOT and FOCUSED stops the native hover and focus highlight from being
				// drawn behind the custom painting, so only the selected state shows.
				event.detail &= ~SWT.HOT;
				event.detail &= ~SWT.FOCUSED;
			}
		});

		// Create the context menu manager
		MenuManager menuManager = new MenuManager();
		// The actions are added once below and kept; the menu listener only toggles their enabled
		// state each time the menu opens.
		menuManager.setRemoveAllWhenShown(false);

		// Create actions
		final Action addNew = new AddNewAction();
		final Action remove = new RemoveAction();
		final Action setActive = new SetActiveAction();
		final Action rename = new RenameAction();

		// Disable by default
		remove.setEnabled(false);
		setActive.setEnabled(false);
		rename.setEnabled(false);

		// Add the actions to the context menu manager
		menuManager.add(addNew);
		menuManager.add(remove);
		menuManager.add(new Separator());
		menuManager.add(rename);
		menuManager.add(setActive);

		// Only display/enable select menu items if account is selected
		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				Account account = getSelectedAccount();
				boolean selected = (account != null);
				remove.setEnabled(selected);
				// Short-circuit evaluation means isActive is only called when an account is
				// selected; an account that is already active cannot be activated again.
				setActive.setEnabled(selected && !account.isActive());
				rename.setEnabled(selected);
			}
		});

		tableViewer.getControl().setMenu(menuManager.createContextMenu(tableViewer.getControl()));

		// Force table viewer selection to right-click item
		tableViewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				// Button 3 is the right mouse button; selecting the row under the pointer first
				// makes the menu actions work on that row rather than on an older selection.
				if (e.button == 3) {
					TableItem item = tableViewer.getTable().getItem(new Point(e.x, e.y));
					if (item != null && item.getData() instanceof Account) {
						setSelectedAccount((Account) item.getData());
					}
				}
			}
		});

	}
	
	/**
	 * Sets up the add-account table, whose rows act like clickable links: hand cursor, no hover or
	 * focus highlight, and a selection listener that opens a create dialog.
	 */
	private void initAddAccountsTableViewer() {
		final TableViewer tableViewer = view.getAddAccountsTableViewer();
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.addSelectionChangedListener(new AddAccountSelectionListener());
		tableViewer.setLabelProvider(new AddAccountsLabelProvider());
		tableViewer.setUseHashlookup(true);
		
		tableViewer.getTable().setCursor( view.getDisplay().getSystemCursor(SWT.CURSOR_HAND) );
		tableViewer.getTable().addListener(SWT.EraseItem, new Listener() {

			@Override
			public void handleEvent(Event event) {
				event.detail &= ~SWT.HOT;
				event.detail &= ~SWT.FOCUSED;
			}
		});
	}


	/**
	 * A single click on an account type opens its create dialog with the view's shell as parent.
	 */
	private class AddAccountSelectionListener implements ISelectionChangedListener {

		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			ISelection sel = event.getSelection();
			if(sel instanceof StructuredSelection
					&& ((StructuredSelection)sel).getFirstElement() instanceof AccountType) {

				AccountTypeViewController.openCreateAccountDialog(
						(AccountType) ((StructuredSelection)sel).getFirstElement(),
						view.getShell());
				
				//reset selection so that if user selects the same item again
				//change listener would still fire  
				view.getAddAccountsTableViewer().setSelection(new StructuredSelection());
			}
		}

	}
	
	/**
	 * Rows for existing accounts: inactive accounts are drawn greyed out unless selected, and the
	 * second column shows the effective name above the description.
	 */
	private class ExistingAccountsLabelProvider extends AccountStyledLabelProvider<Account> {

		@Override
		protected boolean isActive(Account element, int columnIndex) {
			return element.isActive();
		}

		@Override
		protected String getSecondColumnText(Account element, boolean firstLine) {
			return firstLine ? element.getEffectiveName() : element.getDescription();
		}

		@Override
		protected Image getFirstColumnIcon(Account element) {
			return (Image) element.getAccountType().getImageManager().getSmallIconImage();
		}

	}
	
	/**
	 * Rows for addable account types: isActive is true only for column 0, so icons are never
	 * greyed but the type name and the fixed second line are grey unless the row is selected.
	 */
	private class AddAccountsLabelProvider extends AccountStyledLabelProvider<AccountType> {

		@Override
		protected boolean isActive(AccountType element, int columnIndex) {
			return columnIndex == 0;
		}

		@Override
		protected String getSecondColumnText(AccountType element, boolean firstLine) {
			return firstLine ? element.getName() : "Add new...";
		}

		@Override
		protected Image getFirstColumnIcon(AccountType element) {
			return (Image) element.getImageManager().getSmallIconImage();
		}

	}
	
	/**
	 * Shared owner-drawn renderer: column 0 draws a centered icon, column 1 draws a bold first
	 * line and a plain second line, both fitted to a fixed width; subclasses supply the text, icon
	 * and active state.
	 */
	private abstract class AccountStyledLabelProvider<T> extends StyledCellLabelProvider {
		/**
		 * Fixed row height applied in measure; setTableInputs also uses 42 per row when it sizes
		 * the left panel, so the two values have to match.
		 */
		private final static int ITEM_HEIGHT = 42;
	
		private final int margin = 5;

		protected abstract boolean isActive(T element, int columnIndex);

		protected abstract String getSecondColumnText(T element, boolean firstLine);

		protected abstract Image getFirstColumnIcon(T element);

		private final Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
		
		@Override
		protected void paint(Event event, Object element) {
			// Selection is read before HOT and FOCUSED are cleared; the grey-out decisions below
			// depend on it.
			boolean selected = (event.detail & SWT.SELECTED) != 0;
			TableItem tableItem = (TableItem) event.item;
			
			if (event.index == 0) { // Only first column image
	
				/*
				 * Grey-out image, unless the table item is selected
				 */
				event.detail &= ~SWT.HOT;
				event.detail &= ~SWT.FOCUSED;
				Image img = getFirstColumnIcon((T) element);
				if (img != null) {
					// Centers the icon in the cell. Example: a cell 60 wide and 42 high with a
					// 32x32 icon gives width 30-16=14 and height 21-16=5, so the icon is drawn at
					// x+14+margin, which is x+19, and at y+5. A negative offset falls back to the
					// cell's left or top edge.
					Rectangle bounds = tableItem.getBounds(event.index);
					Rectangle imgBounds = img.getBounds();
					bounds.width /= 2;
					bounds.width -= imgBounds.width / 2;
					bounds.height /= 2;
					bounds.height -= imgBounds.height / 2;
					int x = bounds.width > 0 ? bounds.x + bounds.width : bounds.x;
					x += margin;
					int y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;
					Image disabledImage = null;
					if (!selected && !isActive((T) element, event.index))
						disabledImage = new Image(getView().getDisplay(), img, SWT.IMAGE_DISABLE);
					event.gc.drawImage(disabledImage != null ? disabledImage : img, x, y);
					if (disabledImage != null)
						disabledImage.dispose();
				}
	
			} else if (event.index == 1) { // Second column displays two lines of text
	
				/*
				 * Compute text bounds and vertical position (so 2 lines of text
				 * are centered)
				 */
				String text1 = getSecondColumnText((T) element, true);
				String text2 = getSecondColumnText((T) element, false);
				Color oldForeground = event.gc.getForeground();
				Font oldFont = event.gc.getFont();
				try {
					Rectangle bounds = tableItem.getBounds(event.index);
					// Two-line extent used for vertical centering. Example: a row height of 42 and
					// a text height of 30 give 21-15=6, so the text starts 6 pixels below the
					// row's top.
					Point textBounds = event.gc.textExtent(text1 + "\n" + text2);
					bounds.height /= 2;
					bounds.height -= textBounds.y / 2;
					// 65 equals column 0's measured width of 60 plus the 5-pixel margin.
					int x = 65; /* account for first column icon and white space */;
					int y = bounds.height > 0 ? bounds.y + bounds.height : bounds.y;
					
					
					Color greyColor = view.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
					
					/*
					 * Apply grey foreground color, except for selected and
					 * active items
					 */
					if (!selected && !isActive((T) element, event.index))
						event.gc.setForeground(greyColor);
	
					// format text with fixed width
					int spaceForText = 150;
					event.gc.setFont(boldFont);
					// A tab splits the first line into a left part and a right part. The right
					// part, with a leading space, is measured and drawn flush with the 150-pixel
					// limit, and the left part is cut to the remaining width. Example: a right
					// part 30 wide leaves 120 pixels for the left part and is drawn at x+120.
					String[] text1Arr = text1.split("\t");
					if (text1Arr.length>1) {
						Point point1 = event.gc.textExtent(" " + text1Arr[1]);
						event.gc.drawText(SGuiUtil.getTextWithEllipsis(event.gc, text1Arr[0], spaceForText-point1.x), x, y, true);
						event.gc.drawText(SGuiUtil.getTextWithEllipsis(event.gc, " " + text1Arr[1], point1.x), x + spaceForText-point1.x, y, true);
					} else {
						event.gc.drawText(SGuiUtil.getTextWithEllipsis(event.gc, text1, spaceForText), x, y, true);
					}
					event.gc.setFont(oldFont);
					
					if (!selected)
						event.gc.setForeground(greyColor);
					// The leading newline draws the second line one line below y. It is greyed
					// whenever the row is unselected, even for active items.
					event.gc.drawText("\n" + SGuiUtil.getTextWithEllipsis(event.gc, text2, spaceForText), x, y, true);
				} finally {
					// The GC is shared with super.paint and with later cells, so its original
					// color and font are restored even if drawing throws.
					event.gc.setForeground(oldForeground);
					event.gc.setFont(oldFont);
				}
	
			}
	
			super.paint(event, element);
		}
		
		@Override
		protected void measure(Event event, Object element) {
			super.measure(event, element);
			event.height = ITEM_HEIGHT;
			// Fixes every row at 42 pixels and sets the column widths to 60 for the icon and 160
			// for the text, whatever the content.
			event.width = event.index == 0 ? 60 : 160;
		}
		
	}

	private class AccountEditorActivationStrategy extends ColumnViewerEditorActivationStrategy {
		public AccountEditorActivationStrategy(ColumnViewer viewer) {
			super(viewer);
		}

		@Override
		protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
			// Any event type not listed here never opens the name editor.
			return event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL || event.eventType == ColumnViewerEditorActivationEvent.MOUSE_DOUBLE_CLICK_SELECTION
					|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC;
		}
	}

	/**
	 * Edits write the account's name directly, then refresh the table on the UI thread.
	 */
	private class AccountCellModifier implements ICellModifier {

		public boolean canModify(Object element, String property) {
			return true;
		}

		public Object getValue(Object element, String property) {
			// Depending on the caller, the viewer may pass a table Item rather than the element,
			// so its data is unwrapped first.
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}
			if (element instanceof Account) {
				return ((Account) element).getEffectiveName();
			}
			return null;
		}

		public void modify(Object element, String property, Object value) {
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}

			if (element instanceof Account && value instanceof String) {
				// Only the text before the first tab is kept as the name. Example: "Main\t$10"
				// becomes "Main". Text with no tab is stored whole.
				String name = ((String) value).split("\\t")[0];
				((Account) element).setName(name);
				refreshAccountList();
			}
		}
	}
	
	private class AddNewAction extends Action {

		public void run() {
			showAccountTypes();
		}

		public String getText() {
			return "Add new";
		}
	}

	private class RemoveAction extends Action {

		public void run() {
			removeSelectedAccount();
		}

		public String getText() {
			return "Remove";
		}
	}

	private class RenameAction extends Action {

		public void run() {
			Account currentAccount = getSelectedAccount();
			if (currentAccount != null) {
				// Opens the column 1 text editor on that row; AccountEditorActivationStrategy
				// allows this because the call is a PROGRAMMATIC activation.
				view.getTableViewer().editElement(currentAccount, 1);
			}
		}

		public String getText() {
			return "Rename";
		}
	}

	private class SetActiveAction extends Action {

		public void run() {
			Account currentAccount = getSelectedAccount();
			if (currentAccount != null) {
				// The confirm dialog names the account's type; the account is activated only when
				// the dialog returns SWT.YES.
				int accepted = SStandardDialog.displayConfirmDialog(String.format("If activated this account will be used for future %s shipments, other accounts will become disabled.\n\nActivate this account?", currentAccount.getAccountType().getName()));
				if(accepted == SWT.YES){
					currentAccount.activate();
				}
			}
		}

		public String getText() {
			return "Set as Active";
		}
	}

	
/*
 * ==========================
 * 
 * Event handlers
 * 
 * ========================== 
 */

	public void handleReload() {
		// Clears the model and then rebuilds both table inputs, the left panel sizes and the
		// selection from it. Afterwards the first account is selected again, or the account types
		// are shown if none exist.
		accounts.clear();
		fillFromModel();
	}

	/**
	 * Unregisters this controller's observers when the view goes away.
	 */
	private void handleViewDisposed() {
		// Removes the delayer's registration and then every registration made for this controller,
		// so notifications stop reaching a disposed view.
		NotificationCenter.defaultCenter().removeObserver(reloadDelayer, "PluginDidReloadNotification", null);
		NotificationCenter.defaultCenter().removeObserver(this);
	}
	
	/**
	 * Rebuilds the right panel for one account: a generic account header, plus the account's
	 * settings view 10 pixels below when it has a settings controller.
	 */
	private void show( Account account) {
		view.clearRightPanel();
		GenericAccountViewController genericController = new GenericAccountViewController( view.getRightPanel(), SWT.NONE, account);
		Composite genericAccountView = genericController.getView();
		genericAccountView.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		AccountSettingsController<?> settingsController = (AccountSettingsController) account.getSettingsController();
		if (settingsController != null) {
			GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
			gd.verticalIndent = 10;
			settingsController.createView(view.getRightPanel()).setLayoutData(gd);
		}
		// The new children have to be laid out after creation, or the panel keeps its old sizes.
		view.layoutRightPanel();
	}

	@CallbackTarget
	public void refreshAccountList() {
		// The refresh is posted to the UI thread because this is also a notification callback and
		// is called after a cell edit.
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				view.getTableViewer().refresh();
			}
		});
	}
	
	@CallbackTarget
	public void handleAccountDidCreate(@NotNull Notification notification) {
		if (notification.getObject() instanceof Account) {
			selectNewAccount((Account) notification.getObject());
		}
	}
	
	/**
	 * The reload has to come before selection: setSelectedAccount only selects accounts that are
	 * in the model's list, and would otherwise show the account types instead.
	 */
	private void selectNewAccount(Account account) {
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (view.isDisposed())
					return;
				handleReload();
				setSelectedAccount(account);
			}});
	}
	
	/**
	 * Handles navigation filters. A head of "stores" selects an account, matching by type name and
	 * id when the tail splits into two non-empty parts and by the whole tail as an id otherwise. A
	 * head of "addstore" opens the create dialog for the type named by the tail, if such a type
	 * exists. An account that is not found leads to the account types view.
	 */
	@Override
	public void setViewFilter(String viewFilter) {
		String[] parts = LinkHandler.headAndTail(viewFilter);
		String head = parts[0];
		String tail = parts[1];
		
		parts = LinkHandler.headAndTail(tail);
		
		if ("stores".equals(head)) {
			setSelectedAccount(parts[1].length() > 0 ? getAccountByNameAndId(parts[0], parts[1]) : getAccountById(tail));
		} else if ("addstore".equals(head)) {
			AccountType t = this.accounts.getAccountTypeByName(tail);
			if (t != null) {
				AccountTypeViewController.openCreateAccountDialog(t, this.view.getShell());
			}
		}
		
	}
	
	@Nullable
	private Account getAccountByNameAndId(String accountName, String accountId) {
		for (Account a : this.accounts.getAccounts()) {
			if (a.getAccountType().getName().equals(accountName) && a.getId() != null && a.getId().equals(accountId)) {
				return a;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the first account whose non-null id equals accountId, or null; account type is not
	 * checked.
	 */
	private Account getAccountById(String accountId) {
		for (Account a : this.accounts.getAccounts()) {
			if (a.getId() != null && a.getId().equals(accountId)) {
				return a;
			}
		}
		return null;
	}
	
	// ============================
	//
	//     NOTIFICATION HANDLERS
	//
	// ============================
	
	
    @CallbackTarget
    public void handleAccountWillSelect(Notification notification) {
    	    final Object source = notification.getObject();
            Plugin plugin = (Plugin) source;
            AccountType accountType = Preconditions.checkNotNull(plugin).getAccountType();

            // Only plugins whose account type is listed here are handled.
			if (accounts.getAccountTypes().contains(accountType)) {
				
    			SwtThread.asyncExec(new Runnable() {
    				@Override
    				public void run() {
    					if (view.isDisposed()) {
    						return;
    					}
    					ShippingModule module = (ShippingModule) source;
    					Account activeAccount = module.getActiveAccount();
    					// This compares against the NoAccount singleton by identity. With no
    					// active account, the type list is shown and the create dialog opens for
    					// that module's type; otherwise the active account is selected.
    					if (activeAccount == NoAccount.getInstance()) {
    						showAccountTypes();
    		                AccountTypeViewController.openCreateAccountDialog(module.getAccountType(), view.getShell());
    					} else {
    						setSelectedAccount(activeAccount);
    					}
    				}
    			});
    		}
    	
    }
	
	@CallbackTarget
	public void handleSelectStoreAccount(@NotNull final Notification aNotification) {
		// Only local notifications that carry an account are handled; anything else is ignored.
		if (!aNotification.isLocal() || aNotification.getObject() == null) {
			return;
		}
		
		final Account account = (Account) aNotification.getObject();
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				if (view.isDisposed()) {
					return;
				}
				// Switches to the stores settings page before selecting, so the selected account
				// is visible.
				PageComposite.setPageView(PageComposite.Page.SETTINGS_STORES);
				setSelectedAccount(account);
			}
		});
	}
	
	@CallbackTarget
	public void handleSettingsReload() {
		// The disposed check runs only when the callback arrives; the reload itself is queued for
		// the UI thread.
		if (view == null || view.isDisposed()) {
			return;
		}
		SwtThread.asyncExec(new Runnable() {

			@Override
			public void run() {
				handleReload();
			}
			
		});
	}
	

/*
 * ==========================
 * 
 * Data Processing
 * 
 * ==========================
 */

	private void fillFromModel() {
		setTableInputs();
		if (!accounts.getAccounts().isEmpty()) {
			setSelectedAccount(accounts.getAccounts().get(0));
		} else {
			showAccountTypes();
		}
	}
	
	private void setTableInputs() {
		// Model-driven calls can arrive after disposal, so this returns early.
		if(view == null || view.isDisposed()) {
			return; //we should not create stuff when view is disposed
		}
		// A copy is made so that removing types here leaves the model's list unchanged. Each type
		// that already has an account is removed, so the add table only offers unused types. The
		// local accounts list shadows the field.
		List<AccountType> accountTypes = new ArrayList<AccountType>(accounts.getAccountTypes());
		List<Account> accounts = this.accounts.getAccounts();
		for(Account account : accounts) {
			// Row changes to name, state or available postage repaint that account's row through
			// refreshTableViewerListener.
			account.addPropertyChangeListener("name", refreshTableViewerListener);
			account.addPropertyChangeListener("state", refreshTableViewerListener);
			account.addPropertyChangeListener("availablePostage", refreshTableViewerListener);
			accountTypes.remove(account.getAccountType());
		}

		view.getTableViewer().setInput(accounts);
		view.getAddAccountsTableViewer().setInput(accountTypes);
		// Both heights use 42 per row. Example: 2 unused types and 3 accounts give 84 and 126
		// pixels.
		view.layoutLeftPanel(42 * accountTypes.size(), 42 * accounts.size());
	}


/*
 * ==========================
 * 
 * SubController Management
 * 
 * ==========================
 */

	// Refreshes an account's row when one of its displayed properties changes
	final PropertyChangeListener refreshTableViewerListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent evt) {
			SwtThread.asyncExec(new Runnable() {
				@Override
				public void run() {
					if (Application.inShutDownState() || view == null || view.isDisposed()) {
						return;
					}
					Object account = evt.getSource();
					view.getTableViewer().refresh(account, true);
				}
			});
		}
	};
	
	/**
	 * With no parent, a 700x500 "Shipping Services" shell is created, centered and shown; an
	 * existing parent is used as is.
	 */
	private void createView() {
		if (parent == null) {
			parent = createAccountsShell();
		}
		view = new AccountsView(parent, SWT.NONE);
		if (parent instanceof Shell) {
			SGuiUtil.centerShellRelative((Shell)parent, null);
			parent.setVisible(true);
		}
	}
	
	private Shell createAccountsShell() {
		Shell shell = new Shell();
		shell.setText("Shipping Services");
		shell.setLayout(new FillLayout());
		shell.setSize(700, 500);		
		return shell;
	}
	
	/**
	 * Clearing the table selection first fires AccountSelectionListener with no account, which
	 * disables the remove button and resets its remembered account. The right panel is then
	 * rebuilt with one entry per account type.
	 */
	private void showAccountTypes() {
		view.getTableViewer().setSelection(new StructuredSelection());
		view.clearRightPanel();
		Composite accountTypeWrapper = new Composite(view.getRightPanel(), SWT.NONE);
		GridLayout wrapperLayout = new GridLayout(1, false);
		wrapperLayout.marginHeight = 0;
		wrapperLayout.marginWidth = 10;
		wrapperLayout.verticalSpacing = 0;
		accountTypeWrapper.setLayout(wrapperLayout);
		accountTypeWrapper.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, true, false));
		
		for(AccountType each : accounts.getAccountTypes()) {
			// ReadyCloud is only listed when its create controller has a view
			if (each.getName().equals("ReadyCloud") && !((AccountCreateController) each.getAccountCreateController()).hasView()) {
				continue;
			}
			addAccountType(each, accountTypeWrapper);
		}
		view.layoutRightPanel();
	}

	/**
	 * Adds one account-type entry followed by a fading separator, both filling the wrapper's
	 * width.
	 */
	private void addAccountType(AccountType accountType, Composite parent) {
		AccountTypeViewController typeViewController = new AccountTypeViewController(parent, accountType);
		typeViewController.getView().setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Composite separator = new FadingSeparator(parent);
		GridData ld = new GridData(SWT.FILL, SWT.TOP, true, false);
		separator.setLayoutData(ld);
		
	}

	/**
	 * Asks for confirmation, removes the account, reloads, and for store accounts posts
	 * StoreAccountsDidChange as a network notification.
	 */
	private void removeSelectedAccount() {
		Account toRemove = getSelectedAccount();
		if (toRemove == null) {
			return;
		}
		int accepted = SStandardDialog.displayConfirmDialog("Do you want to remove following account: " + toRemove.getEffectiveName() + "?"); // are you sure?
		if(accepted == SWT.YES){
			accounts.remove(toRemove);
			handleReload();
			if (toRemove instanceof StoreAccount) {
				NotificationCenter.defaultCenter().postNetworkNotification("StoreAccountsDidChange", null);
			}
		}

	}

	/**
	 * Returns the first selected element when it is an Account; an empty selection, or a
	 * non-account element, gives null.
	 */
	private Account getSelectedAccount() {
		ISelection selection = view.getTableViewer().getSelection();
		if( selection instanceof StructuredSelection
        && (((StructuredSelection)selection).getFirstElement() instanceof Account) ) {
			return (Account)((StructuredSelection)selection).getFirstElement();
		}
		return null;
	}
	
	/**
	 * Accounts that are null or not in the model's list lead to the account types view instead of
	 * a selection. A valid selection fires AccountSelectionListener, which rebuilds the right
	 * panel.
	 */
	private void setSelectedAccount(Account account) {
		if(account!=null && accounts.getAccounts().contains(account)) {
			view.getTableViewer().setSelection(new StructuredSelection(account));
		} else {
			showAccountTypes();
		}
	}
	
	/**
	 * Keeps the remove button in step with the selection and rebuilds the right panel only when a
	 * different account is selected.
	 */
	private class AccountSelectionListener implements ISelectionChangedListener {

		/**
		 * Remembers the account last shown; identity comparison avoids rebuilding the right panel
		 * when an event reports the same account again.
		 */
		private Account prevSelectedAccount;
		
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			Account account = getSelectedAccount();
			boolean gotAccount = (account != null); 
			view.getRemoveButton().setEnabled(gotAccount);

			if (gotAccount && account != prevSelectedAccount) {
				prevSelectedAccount = account;
				show(account);
			}
			else if (!gotAccount) {
				prevSelectedAccount = null;
			}
		}

	}


}
