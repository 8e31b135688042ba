package com.selsavio.cordage.express1;

import com.selsavio.cordage.config.ModuleConfiguration;
import com.selsavio.cordage.data.PerPackageOptionProviders;
import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.registration.accounts.AccountType;
import com.selsavio.cordage.stamps.StampsShipModule;
import com.selsavio.express1.Express1PerPackageOptionsProvider;
import com.selsavio.express1.Express1ShipModulePluginUI;
import com.selsavio.express1.Express1ShipModuleUIProvider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shipping module for Express 1 accounts: USPS postage bought at Express 1's prices, printed
 * through the Stamps.com interface or, for accounts served through Endicia, the Endicia one; it
 * also insures the boxes it ships.
 */
public class Express1ShipModule extends StampsShipModule {

	@NotNull
	public static final String SHIP_NAME = "Express 1";

	/**
	 * Static, so every module instance shares one account type. It is made under the class lock.
	 */
	@Nullable
	private static AccountType accountType;

	@NotNull
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	@Nullable
	private Express1Insurance express1Insurance;
	/**
	 * Set while an account served through Endicia is being made.
	 */
	private boolean makingEndiciaAccount;

	@NotNull
	@Override
	public String getName() {
		return "Express 1 Shipping Module";
	}

	@NotNull
	@Override
	public String getDescription() {
		return "Prints USPS postage labels at Express 1's prices.";
	}

	@NotNull
	@Override
	public String getShipName() {
		return SHIP_NAME;
	}

	@NotNull
	@Override
	public String getDebugName() {
		return "Express 1 Shipping Module " + getVersion();
	}

	/**
	 * Sets the Express 1 UI in place of the Stamps one, adds the insurance rows of its boxes and
	 * offers its insurance as an insurance type of boxes.
	 */
	@Override
	public boolean initialize() {
		// super.initialize runs first so the Stamps UI it sets is then replaced. Its result is
		// returned as is, and the Express 1 parts are added whether it succeeded or not.
		boolean initialized = super.initialize();
		pluginUI = new Express1ShipModulePluginUI(this);
		shippingModuleUIProvider = new Express1ShipModuleUIProvider(this);
		PerPackageOptionProviders.getInstance().addProvider(new Express1PerPackageOptionsProvider(this));
		// Registers the same instance getExpress1Insurance returns later.
		InsuranceTypeProviders.getInstance().register(getExpress1Insurance());
		return initialized;
	}

	/**
	 * The Express 1 account type, made once by the factory the application gave.
	 */
	@Override
	public AccountType getAccountType() {
		synchronized (Express1ShipModule.class) {
			// If no factory is set, this throws IllegalStateException and leaves accountType null,
			// so a later call tries again.
			if (accountType == null) {
				accountType = Express1AccountTypeFactoryProvider.getInstance().getAccountTypeFactory()
						.makeAccountType(SHIP_NAME, "/com/selsavio/images/accounts/express1-small-icon.png",
								"/com/selsavio/images/accounts/express1-medium-icon.png");
			}
			return accountType;
		}
	}

	@Override
	@NotNull
	protected synchronized Account createAccountFromConfiguration(ModuleConfiguration configuration) {
		// Either a pending createEndiciaAccount or a stored "true" makes the account an Endicia
		// one.
		if (makingEndiciaAccount || Boolean.parseBoolean(configuration.get(Express1Account.IS_ENDICIA))) {
			return new Express1EndiciaAccount(configuration, this);
		}
		return new Express1Account(configuration, this);
	}

	/**
	 * Makes a new account served through Endicia and adds it to the module.
	 */
	@NotNull
	public synchronized Express1EndiciaAccount createEndiciaAccount() {
		makingEndiciaAccount = true;
		try {
			return createEmptyAccount();
		} finally {
			// Cleared in finally so a failed creation doesn't turn later accounts into Endicia
			// ones.
			makingEndiciaAccount = false;
		}
	}

	/**
	 * The package types of the account: Endicia's mail piece shapes for an account served through
	 * Endicia, Stamps.com's package types for the others.
	 */
	@NotNull
	public String[] getPackageTypes(@NotNull Express1Account account) {
		// Chosen per account, since one module holds both kinds.
		return account.isEndicia() ? EndiciaShipModule.getMailpieceShapes() : getPackageTypes();
	}

	@NotNull
	public synchronized Express1Insurance getExpress1Insurance() {
		// Made once per module, on first use, under the module's lock.
		if (express1Insurance == null) {
			express1Insurance = new Express1Insurance();
		}
		return express1Insurance;
	}

	public void addPropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(@NotNull String propertyName, @NotNull PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}
}
