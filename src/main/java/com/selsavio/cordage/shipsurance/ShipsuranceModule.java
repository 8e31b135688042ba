package com.selsavio.cordage.shipsurance;

import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.shipsurance.ShipsuranceModulePluginUI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Module for shipping insurance through Shipsurance: it holds the policy the shipments are
 * insured under and the insurance that records and voids them.
 */
public class ShipsuranceModule extends Plugin {

	public static final String POLICY_NO = "POLICY_NO";
	public static final String EMAIL_ID = "EMAIL_ID";
	public static final String ENVIRONMENT = "ENVIRONMENT";

	/**
	 * The Shipsurance servers a policy lives on.
	 */
	public enum Environment {
		PRODUCTION,
		TEST
	}

	@Nullable
	private ShipsuranceInsurance insurance;

	@NotNull
	public String getName() {
		return "Shipsurance";
	}

	@NotNull
	public String getDescription() {
		return "Insures shipped packages through Shipsurance.";
	}

	@NotNull
	public String getDebugName() {
		return "Shipsurance Module V" + getVersion();
	}

	/**
	 * Offers the insurance as an insurance type of boxes, and insures orders as they ship.
	 */
	@Override
	public boolean initialize() {
		// The same lazily made instance is registered here and unregistered in deinitialize, so
		// both calls see one object.
		InsuranceTypeProviders.getInstance().register(getShipsuranceInsurance());
		// The callback is named by a string, so renaming handleOrderShipped silently stops orders
		// from being insured.
		NotificationCenter.defaultCenter().addObserver(this, "handleOrderShipped", "OrderDidShipNotification", null);
		pluginUI = new ShipsuranceModulePluginUI(this);
		return super.initialize();
	}

	@Override
	public void deinitialize() {
		NotificationCenter.defaultCenter().removeObserver(this);
		InsuranceTypeProviders.getInstance().unregister(getShipsuranceInsurance());
		super.deinitialize();
	}

	/**
	 * Insures a shipped order when the insurance is used by default; in a thread of its own, as
	 * the order is still locked by the shipping.
	 */
	@CallbackTarget
	public void handleOrderShipped(@NotNull Notification notification) {
		// The notification's object is the order id as a Long; a null object fails here on
		// unboxing.
		final long id = (Long) notification.getObject();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				getShipsuranceInsurance().insureOrders(new long[] { id }, true);
			}
		}, "Shipsurance");
		// A daemon thread, so an insurance request still running doesn't keep the program from
		// exiting.
		thread.setDaemon(true);
		thread.start();
	}

	/** Whether a policy number and e-mail are entered. */
	public boolean isConfigured() {
		return getPolicyNo().isNotEmpty() && getEmailId().isNotEmpty();
	}

	@NotNull
	public DBString getPolicyNo() {
		return DBString.of(getSetting(POLICY_NO));
	}

	public void setPolicyNo(@Nullable String policyNo) {
		// Stored trimmed. The rates are reset because they were fetched for the old policy number
		// and e-mail.
		setSetting(POLICY_NO, policyNo == null ? null : policyNo.trim());
		getShipsuranceInsurance().getRates().reset();
	}

	/** @return the e-mail the policy is registered with */
	@NotNull
	public DBString getEmailId() {
		return DBString.of(getSetting(EMAIL_ID));
	}

	public void setEmailId(@Nullable String emailId) {
		setSetting(EMAIL_ID, emailId == null ? null : emailId.trim());
		getShipsuranceInsurance().getRates().reset();
	}

	/** @return the servers of the policy; production unless the setting says TEST */
	@NotNull
	public Environment getEnvironment() {
		// Only the exact text "TEST" selects the test servers; unset, lower case or any other
		// value means production.
		return Environment.TEST.name().equals(getSetting(ENVIRONMENT)) ? Environment.TEST : Environment.PRODUCTION;
	}

	/**
	 * Synchronized so the shipping threads and the UI all get one shared instance.
	 */
	@NotNull
	public synchronized ShipsuranceInsurance getShipsuranceInsurance() {
		if (insurance == null)
			insurance = new ShipsuranceInsurance(this);
		return insurance;
	}
}
