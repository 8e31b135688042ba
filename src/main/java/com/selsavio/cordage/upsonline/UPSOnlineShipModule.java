package com.selsavio.cordage.upsonline;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.plugins.ShippingModuleRules;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.updater.UpdateTask;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module for UPS accounts. The host gives its plugin UI and shipping UI through the UPS
 * factories, and the update task that moves the fields of its high value report.
 */
public abstract class UPSOnlineShipModule extends ShippingModule {

	@NotNull
	public static final String SHIP_NAME = "UPS";

	@NotNull
	private static final ShipType[] DOMESTIC_TYPES = { shipType("UPS Ground"), shipType("UPS 3 Day Select"),
			shipType("UPS 2nd Day Air"), shipType("UPS 2nd Day Air A.M."), shipType("UPS Next Day Air Saver"),
			shipType("UPS Next Day Air"), shipType("UPS Next Day Air Early"), shipType("UPS SurePost"),
			shipType("UPS Mail Innovations") };
	@NotNull
	private static final ShipType[] INTERNATIONAL_TYPES = { shipType("UPS Standard"), shipType("UPS Worldwide Saver"),
			shipType("UPS Worldwide Expedited"), shipType("UPS Worldwide Express"), shipType("UPS Worldwide Express Plus"),
			shipType("UPS Mail Innovations International") };
	@NotNull
	private static final String[] PACKAGE_TYPES = { "Your Packaging", "UPS Letter", "UPS Tube", "UPS PAK",
			"UPS Express Box", "UPS Express Box Small", "UPS Express Box Medium", "UPS Express Box Large",
			"UPS 10KG Box", "UPS 25KG Box" };

	@Nullable
	private static volatile UPSOnlineShipModule instance;
	@Nullable
	private static AccountType accountType;

	public UPSOnlineShipModule() {
		instance = this;
	}

	/**
	 * @return the UPS module made last
	 * @throws IllegalStateException when none is made
	 */
	@NotNull
	public static UPSOnlineShipModule instance() {
		UPSOnlineShipModule module = instance;
		if (module == null)
			throw new IllegalStateException("The UPS module is not loaded.");
		return module;
	}

	@NotNull
	private static ShipType shipType(@NotNull String description) {
		return new ShipType(DBString.of(description), DBString.of(description), true);
	}

	@NotNull
	public String getName() {
		return "UPS OnLine Shipping Module";
	}

	@NotNull
	public String getDescription() {
		return "Prints UPS labels through the UPS OnLine Tools.";
	}

	@NotNull
	public String getShipName() {
		return SHIP_NAME;
	}

	@NotNull
	public String getDebugName() {
		return "UPS OnLine Shipping Module V" + getVersion();
	}

	/**
	 * Takes its plugin UI and shipping UI from the UPS factories the host gave.
	 */
	@Override
	public boolean initialize() {
		pluginUI = UPSPluginUIFactoryProvider.getInstance().getPluginUIFactory().makePluginUI(this);
		shippingModuleUIProvider = UPSShippingModuleUIFactoryProvider.getInstance().getUPSShippingModuleUIFactory()
				.makeShippingModuleUI(this, getActiveAccount(), new ShippingModuleRules());
		return super.initialize();
	}

	/**
	 * The update that moves the fields of the UPS high value report to where the report reads them.
	 */
	@NotNull
	public abstract UpdateTask getUPSHighValueReportFieldsRelocationTask();

	@NotNull
	@Override
	public List<UpdateTask> getUpdateTasks() {
		List<UpdateTask> tasks = new ArrayList<UpdateTask>(super.getUpdateTasks());
		tasks.add(getUPSHighValueReportFieldsRelocationTask());
		return tasks;
	}

	@Override
	public AccountType getAccountType() {
		synchronized (UPSOnlineShipModule.class) {
			if (accountType == null)
				accountType = UPSAccountTypeFactoryProvider.getInstance().getUPSAccountTypeFactory()
						.makeAccountType("UPS OnLine", "/com/selsavio/images/icons/ups-16.png", "/com/selsavio/images/icons/ups-32.png");
			return accountType;
		}
	}

	@Override
	public boolean hasAccount() {
		return true;
	}

	@Override
	@NotNull
	protected Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		return new UPSAccount(configuration, this);
	}

	@Override
	@NotNull
	public ShipType[] getAllShipTypes() {
		ShipType[] all = new ShipType[DOMESTIC_TYPES.length + INTERNATIONAL_TYPES.length];
		System.arraycopy(DOMESTIC_TYPES, 0, all, 0, DOMESTIC_TYPES.length);
		System.arraycopy(INTERNATIONAL_TYPES, 0, all, DOMESTIC_TYPES.length, INTERNATIONAL_TYPES.length);
		return all;
	}

	@Override
	@NotNull
	public ShipType[] getShipTypes(@NotNull Order o) {
		return (CoreOrderService.isInternational(o) ? INTERNATIONAL_TYPES : DOMESTIC_TYPES).clone();
	}

	@Override
	@NotNull
	public String[] getPackageTypes() {
		return PACKAGE_TYPES.clone();
	}

	@Override
	public boolean hasTrackingWindow() {
		return true;
	}
}
