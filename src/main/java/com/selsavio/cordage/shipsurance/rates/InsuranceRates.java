package com.selsavio.cordage.shipsurance.rates;

import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.cordage.shipsurance.ShipsuranceService;
import com.selsavio.cordage.util.dbtypes.DBMoney;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The insurance rates of a policy per carrier, fetched from Shipsurance in the background; the
 * listeners hear "rates" when a fetch is done.
 */
public class InsuranceRates {
	private static final Logger log = Logger.getLogger(InsuranceRates.class);

	@NotNull
	private final ShipsuranceModule module;
	@NotNull
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	@NotNull
	private volatile List<CarrierRates> rates = Collections.emptyList();
	/**
	 * Both flags are read and written only under this object's lock.
	 */
	private boolean fetching;
	private boolean fetched;

	public InsuranceRates(@NotNull ShipsuranceModule module) {
		this.module = module;
	}

	public void addPropertyChangeListener(@NotNull PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(@NotNull PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/**
	 * @return the rates known now, empty until the first fetch is done; the first call starts
	 * the fetch
	 */
	@NotNull
	public synchronized List<CarrierRates> getRatesPerCarrierAsync() {
		// At most one fetch runs at a time. Calls made during a fetch get the old list and start
		// nothing.
		if (!fetched && !fetching) {
			fetching = true;
			Thread thread = new Thread(new Runnable() {
				public void run() {
					fetch();
				}
			}, "Shipsurance rates");
			thread.setDaemon(true);
			thread.start();
		}
		return rates;
	}

	/**
	 * Forgets the rates, so the next request fetches them again (after the policy changed).
	 */
	public synchronized void reset() {
		// A reset while a fetch runs has no effect, because the fetch marks the rates fetched when
		// it ends.
		if (!fetching)
			fetched = false;
	}

	/**
	 * Runs on the fetch thread. A failure leaves the list empty but still counts as fetched, so
	 * nothing is fetched again until reset.
	 */
	private void fetch() {
		List<CarrierRates> fetchedRates = new ArrayList<CarrierRates>();
		try {
			Map<String, String> values = ShipsuranceService.values();
			// An unset value goes out as an empty string rather than being left out of the form.
			values.put("extPolicyId", module.getPolicyNo().toString(""));
			values.put("personEmail", module.getEmailId().toString(""));
			ShipsuranceService.Reply reply = new ShipsuranceService(module.getEnvironment()).post("dsi_getRates.aspx", values);
			// Whole groups of five fields only: with 11 fields the loop reads i = 1 and i = 6, two
			// carriers. A trailing partial group is dropped.
			if (reply.isSuccess()) {
				// after the status come five fields per carrier: its name, then the domestic and the
				// international rates with and without tracking
				for (int i = 1; i + 4 < reply.fields.length; i += 5)
					fetchedRates.add(new CarrierRates(reply.field(i),
							DBMoney.of(reply.field(i + 1), "USD"), DBMoney.of(reply.field(i + 2), "USD"),
							DBMoney.of(reply.field(i + 3), "USD"), DBMoney.of(reply.field(i + 4), "USD")));
			} else {
				log.error("Shipsurance rates: " + reply.getMessage());
			}
		} catch (IOException e) {
			log.error(e, e);
		}
		List<CarrierRates> old;
		// The list is swapped under the lock. The event is fired after the lock is released, so
		// listeners can call back into the synchronized methods.
		synchronized (this) {
			old = rates;
			rates = Collections.unmodifiableList(fetchedRates);
			fetching = false;
			fetched = true;
		}
		// Fired on the fetch thread. PropertyChangeSupport skips equal values, so a fetch that
		// ends empty after an empty list fires nothing.
		propertyChangeSupport.firePropertyChange("rates", old, rates);
	}
}
