/*
 * Automation plugin that validates order addresses through a shipping module's validator, either
 * on demand with a progress dialog or in the background for queued order ids. Both entry points
 * first check that a configured Stamps.com or Express 1 module exists; if neither is, they switch
 * automatic mode off and post a console message. Each run creates an AddressValidationTask, which
 * calls back into validateAddress for each address and registers addresses needing review as a
 * numbered group in addressUpdateGroups. Console links carrying a group index, or an order id and
 * address type, come back through handleLink and open the address update dialog with those
 * reviews.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.plugins.CorePluginManager;
import com.selsavio.cordage.plugins.OrderAddressValidationResult;
import com.selsavio.cordage.plugins.OrderAddressValidator;
import com.selsavio.cordage.plugins.SettingPropertyAccessor;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.automation.AutomationException;
import com.selsavio.cordage.plugins.automation.AutomationManager;
import com.selsavio.cordage.plugins.automation.AutomationPlugin;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.PropertyAccessor;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderService;
import com.selsavio.plugins.PluginManager;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.ui.messageconsole.MessageConsole;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.Nullable;

public class AddressValidationModule extends AutomationPlugin
{
	/**
	 * Link action names; the first segment of a link passed to handleLink selects which review
	 * path is taken.
	 */
	protected static final String link_review_address = "review_address";
	protected static final String link_review_addresses = "review_addresses";
	public ValidateAddressAction validateAddressAction;

	/**
	 * Order ids waiting for the delayed background run; validateLastImported snapshots and then
	 * clears it.
	 */
	private final ArrayList<Long> lastImportedOrders = new ArrayList<Long>();
	private CallDelayer validateLastImportedDelayer;
	/**
	 * Cache filled by findActualShippingModules; null until the first lookup.
	 */
	private List<ShippingModule> actualShippingModules;
	/**
	 * Reads the "PER_SHIPVIA_AV" setting as a Boolean; when true, automatic runs only validate
	 * orders whose shipping module has address validation applied.
	 */
	private final PropertyAccessor<Boolean> perShipViaAV = new SettingPropertyAccessor(
			"PER_SHIPVIA_AV").withConversionTo(Boolean.class);
	private SettingsWindowController settingsWindowController;
	private AddressUpdateController addressUpdateController;
	/**
	 * Ship names matched exactly against each module's getShipName to build actualShippingModules.
	 */
	private static final List<String> targetActualShipNames = Arrays
			.asList(new String[] {"UPS OnLine", "USPS", "Express 1", "Stamps.com", "WorldShip",
							"FedEx", "Mail Innovations", "UPS"});
	/**
	 * Synchronized list because tasks append groups while console links read them; a group's
	 * position in this list is the number embedded in review links.
	 */
	private final List<List<AddressReview>> addressUpdateGroups = Collections
			.synchronizedList(new ArrayList<List<AddressReview>>());

	@Override
	public String getDebugName()
	{
		return getName() + " V" + getVersion();
	}

	@Override
	public String getName()
	{
		return "Address Validation";
	}

	@Override
	public void save() throws AutomationException
	{}

	@Override
	public String getHelpText()
	{
		return "Address Validation can be run automatically or on-demand.\n"
				+ "\n"
				+ "By checking \"Run this automator automatically\" your orders will be checked for"
				+ " address validation during import"
				+ "."
				+ "  The level of validation is determined by the Settings on your active"
				+ " Stamps.com or Express 1"
				+ " Module.\n"
				+ "\n"
				+ "Addresses can be validated on-demand by right-clicking on an order or group or"
				+ " orders on ReadyShipper's main screen.  This same feature is also available in"
				+ " the Modules Menu under Automation.\n"
				+ "\n"
				+ "Activating this Automator is not required for most shipping methods.  Under most"
				+ " circumstances the addresses will be validated at the time of shipping.\n"
				+ "\n"
				+ "A Stamps.com or Express 1 account is required to use this automator.";
	}

	@Override
	public String getDescription()
	{
		return "Validate and correct US addresses.";
	}

	@Override
	public boolean initialize()
	{
		pluginUI = new AddressValidationModulePluginUI(this);
		validateAddressAction = new ValidateAddressAction(this);
		actions.add(validateAddressAction);
		AutomationManager.getInstance();
		// validateLastImported is reached only through this delayer, which decides when the queued
		// batch runs.
		validateLastImportedDelayer = new CallDelayer(
				"Address Validate Last Imported",
				new Runnable()
				{
					@Override
					public void run()
					{
						validateLastImported();
					}
				}
				, 3000, 600000);
		return super.initialize();
	}

	/**
	 * Adds the "Review Address Updates" item; it opens the dialog with whatever reviews the
	 * controller last held, without setting new ones.
	 */
	protected void createAddressVerificationMenuItem(Menu parent)
	{
		MenuItem addressVerificationItem = new MenuItem(parent, SWT.PUSH);
		addressVerificationItem.setText("Review &Address Updates");
		addressVerificationItem.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				openAddressVerificationDialog();
			}
		});
	}

	private void validateLastImported()
	{
		// Ids are copied to an array before the list is cleared, so the task works on a fixed
		// snapshot while new ids can queue again.
		final long[] ids = CoreUtil.toLong(lastImportedOrders);

		synchronized (lastImportedOrders)
		{
			lastImportedOrders.clear();
		}

		// The task is started from the SWT thread via asyncExec, so this method returns before
		// validation begins.
		SwtThread.asyncExec(new Runnable()
		{
			@Override
			public void run()
			{
				startAddressValidationInBackground(ids);
			}
		});
	}

	/**
	 * On-demand run shown through TaskProgressDialog; automatic is false, so the per-ship-via
	 * restriction is not applied.
	 */
	public void runManualAddressValidation(long[] ids)
	{
		if (!addressValidationShipModuleInstalled())
		{
			addressValidationNotInstalledMessage();
			return;
		}
		AddressValidationTask task = new AddressValidationTask(this, ids, false);
		TaskProgressDialog.execute(task.asBackgroundTask(), false);
	}

	/**
	 * Automatic run: the task is flagged background, which suppresses the success dialogs, and is
	 * started without a dialog.
	 */
	public void startAddressValidationInBackground(long[] ids)
	{
		if (!addressValidationShipModuleInstalled())
		{
			addressValidationNotInstalledMessage();
			return;
		}
		AddressValidationTask task = new AddressValidationTask(this, ids, true);
		task.setBackground(true).asBackgroundTask().start();
	}

	/**
	 * Called whenever neither provider module is configured; besides posting the notice it
	 * switches the plugin's automatic mode off.
	 */
	private void addressValidationNotInstalledMessage()
	{
		// Currently address validation is only available on the Express1 or Stamps.com modules.
		setAutomatic(false);
		MessageConsole
				.addLineToHeader(
						"Other Messages",
						"Address Validation",
						"Automatic address validation has been disabled because the function "
								+ "requires an active module with this capability, "
								+ "for example Stamps.com or Express 1.");
	}

	/**
	 * True when Stamps.com is configured, otherwise checks Express 1; a module that is installed
	 * but not configured counts as absent.
	 */
	public boolean addressValidationShipModuleInstalled()
	{
		ShippingModule stamps = getStampsShipModule();
		if (stamps != null && stamps.isConfigured())
			return true;
		ShippingModule express1 = getExpress1ShipModule();
		return express1 != null && express1.isConfigured();
	}

	public ShippingModule getExpress1ShipModule()
	{
		return (ShippingModule) PluginManager.getPluginById("Express 1 Shipping Module 1");
	}

	public ShippingModule getStampsShipModule()
	{
		return (ShippingModule) PluginManager.getPluginById("Stamps.com Shipping Module 1");
	}

	/**
	 * Links are split with LinkHandler.headAndTail; "review_address" expects a tail of order id
	 * then address type, "review_addresses" a group index, and any other head is ignored.
	 */
	@Override
	public void handleLink(String link)
	{
		String[] headAndTail = LinkHandler.headAndTail(link);
		if (link_review_address.equals(headAndTail[0]))
		{
			final String tail = headAndTail[1];
			String[] orderIdAndAddressType = LinkHandler.headAndTail(tail);
			// Long.parseLong throws NumberFormatException if the id segment isn't numeric.
			AddressReview addressReview = new AddressReview(Long
					.parseLong(orderIdAndAddressType[0]), DBString.of(orderIdAndAddressType[1]));
			openAddressVerificationDialogWithOrders(Arrays.asList(new AddressReview[] {addressReview}));
		}
		else if (link_review_addresses.equals(headAndTail[0]))
		{
			reviewAddressesLink(headAndTail[1]);
		}
	}

	private void reviewAddressesLink(String tail)
	{
		String[] headAndTail = LinkHandler.headAndTail(tail);
		// An index DBInt can't parse stays unset and the link is ignored; a parsed index outside
		// the group list throws from List.get.
		DBInt groupIndex = DBInt.of(headAndTail[0]);
		if (groupIndex.isSet())
		{
			openAddressVerificationDialogWithOrders(getAddressUpdateGroups().get(groupIndex.intValue()));
		}
	}

	/**
	 * A cached controller is reused only while its window is visible; a hidden or closed one is
	 * replaced with a fresh controller.
	 */
	public SettingsWindowController getSettingsWindowController()
	{
		if (settingsWindowController == null || !settingsWindowController.isVisible())
			settingsWindowController = new SettingsWindowController(this);
		return settingsWindowController;
	}

	private void openSettingsWindow()
	{
		getSettingsWindowController().setVisible(true);
	}

	/**
	 * Rebuilds the list from scratch on each call, keeping shipping modules whose ship name
	 * appears in targetActualShipNames.
	 */
	public void findActualShippingModules()
	{
		actualShippingModules = new ArrayList<ShippingModule>();
		for (ShippingModule shippingModule : CorePluginManager.getShippingModules())
		{
			if (targetActualShipNames.contains(shippingModule.getShipName()))
				actualShippingModules.add(shippingModule);
		}
	}

	/**
	 * Passing false forces a rescan; true reuses the cached list after the first lookup.
	 */
	public List<ShippingModule> getActualShippingModules(boolean useCache)
	{
		if (useCache == false || actualShippingModules == null)
			findActualShippingModules();
		return actualShippingModules;
	}

	/**
	 * A missing setting reads as false, meaning automatic validation is not restricted per ship
	 * via.
	 */
	public boolean isPerShipViaAddressValidation()
	{
		Boolean value = perShipViaAV.getValue(this);
		return value != null ? value.booleanValue() : false;
	}

	public void setPerShipViaAddressValidation(boolean value)
	{
		perShipViaAV.setValue(this, value);
	}

	/**
	 * Returns an empty result when no validator is found; otherwise locks the order around
	 * validate, marks the address validated only if validate returns normally, and releases the
	 * lock in finally even when it throws.
	 */
	public OrderAddressValidationResult validateAddress(Order order, OrderAddress orderAddress,
			boolean bypassUpdate)
	{
		OrderBuffer orderBuffer = OrderBuffer.getInstance();
		OrderAddressValidationResult result = new OrderAddressValidationResult();
		OrderAddressValidator validator = getOrderAddressValidator(order, bypassUpdate);
		if (validator != null)
		{
			// The instance returned by the buffer replaces the parameter, and that is the one
			// released.
			order = orderBuffer.getAndLockOrder(order);
			try
			{
				result = validator.validate(orderAddress);
				orderAddress.setValidated(DBBoolean.of(true));
			}
			finally
			{
				orderBuffer.releaseOrderLock(order);
			}
		}
		return result;
	}

	/**
	 * Tries the order's own shipping module unless it is unknown; with no validator from it, falls
	 * back to Stamps.com then Express 1, checking only that the module is installed, not
	 * configured. Throws AssertionError if neither is installed, and can still return null if the
	 * fallback module creates no validator.
	 */
	@Nullable
	private OrderAddressValidator getOrderAddressValidator(Order order, boolean bypassUpdate)
	{
		OrderAddressValidator addressValidator = null;

		ShippingModule shippingModule = OrderService.getShippingModule(order);
		if (!shippingModule.isUnknown())
		{
			addressValidator = shippingModule.createOrderAddressValidator(order, bypassUpdate);
		}

		if (addressValidator == null)
		{
			// fall back to the Stamps.com or Express 1 module.
			shippingModule = getStampsShipModule();
			if (shippingModule == null)
			{
				shippingModule = getExpress1ShipModule();
			}
			if (shippingModule == null)
			{
				throw new AssertionError("Can't find ShippingModule for address validation!");
			}
			addressValidator = shippingModule.createOrderAddressValidator(order, bypassUpdate);
		}
		return addressValidator;
	}

	private AddressUpdateController getAddressUpdateController()
	{
		if (addressUpdateController == null)
			addressUpdateController = new AddressUpdateController();
		return addressUpdateController;
	}

	/**
	 * Replaces the controller's reviews before showing the dialog.
	 */
	protected void openAddressVerificationDialogWithOrders(List<AddressReview> addressReviews)
	{
		getAddressUpdateController().setAddressReviews(addressReviews);
		openAddressVerificationDialog();
	}

	private void openAddressVerificationDialog()
	{
		getAddressUpdateController().setVisible(true);
	}

	public List<List<AddressReview>> getAddressUpdateGroups()
	{
		return addressUpdateGroups;
	}

	/**
	 * Returns the new group's position, found with indexOf, which is the number review links
	 * carry.
	 */
	public int addAddressUpdateGroup(List<AddressReview> addressReviews)
	{
		addressUpdateGroups.add(addressReviews);
		return addressUpdateGroups.indexOf(addressReviews);
	}

	public ValidateAddressAction getValidateAddressAction()
	{
		return this.validateAddressAction;
	}
}
