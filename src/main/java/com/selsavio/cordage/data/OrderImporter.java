package com.selsavio.cordage.data;

import com.selsavio.cordage.data.criteria.OrderCriteria;
import com.selsavio.cordage.orders.Order;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A source of imported orders. An import is started with startImport, drained with nextOrder until
 * it returns null, optionally reset for another run, and finally disposed.
 */
public abstract class OrderImporter {

	/** Number of orders the caller has saved from this importer. */
	public int orderCount = 0;

	/** Set when an order or a source could not be read during the import. */
	protected boolean hasErrors = false;

	/** The source of files or ranges given to startImport, null when the import runs without one. */
	@Nullable
	protected OrderImporterSource orderImporterSource;

	/** True when the import was started by automation rather than by the user. */
	protected boolean automatic;

	/** Orders that don't satisfy these criteria are skipped, null for no filter. */
	@Nullable
	protected OrderCriteria criteria;

	/**
	 * Volatile so a cancel from another thread is seen by the loop in nextOrder.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Starts an import.
	 * @param orderImporterSource where files or ranges are asked from, null if none can be asked
	 * @param automatic true when no user is there to answer questions
	 * @return false if the import could not be started
	 */
	public boolean startImport(@Nullable OrderImporterSource orderImporterSource, boolean automatic) {
		this.orderImporterSource = orderImporterSource;
		this.automatic = automatic;
		// Counters and flags are cleared on each start so a reused importer starts clean; the
		// criteria are kept from earlier runs.
		this.orderCount = 0;
		this.hasErrors = false;
		this.cancelled = false;
		return true;
	}

	/**
	 * Starts an import with no source to ask.
	 * @param automatic true when no user is there to answer questions
	 * @return false if the import could not be started
	 */
	public boolean startImport(boolean automatic) {
		return startImport(null, automatic);
	}

	/**
	 * Returns the next order of the import that satisfies the criteria.
	 * @return the next order, or null when there are no more orders or the import was cancelled
	 */
	@Nullable
	public Order nextOrder() {
		// Cancellation is checked before each read, so an order read while cancel is called is
		// still returned if it matches.
		while (!cancelled) {
			Order o = _nextOrder();
			if (o == null) {
				return null;
			}
			// The criteria are read on every order, so changing them during an import applies to
			// the orders read after.
			if (criteria == null || criteria.matches(o)) {
				return o;
			}
		}
		return null;
	}

	/**
	 * @return the next order read from the source, null when the source is exhausted
	 */
	@Nullable
	protected abstract Order _nextOrder();

	/**
	 * Prepares the importer to run again over its source.
	 * @return false if the import can't be run again
	 */
	public boolean resetImport() {
		// The source, the automatic flag and the criteria of the last start are kept.
		orderCount = 0;
		hasErrors = false;
		cancelled = false;
		return true;
	}

	/** Stops the import: nextOrder returns null from now on. */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Releases what the importer holds. The importer is not used afterwards. */
	public void dispose() {
		// After this, nextOrder returns null.
		cancel();
	}

	/**
	 * @param criteria orders that don't satisfy them are skipped, null for none
	 */
	public void setCriteria(@Nullable OrderCriteria criteria) {
		this.criteria = criteria;
	}

	@Nullable
	public OrderCriteria getCriteria() {
		return criteria;
	}

	/** @return true if something could not be imported since the import started */
	public boolean hasErrors() {
		return hasErrors;
	}

	/** @return the name of the importer, as shown to the user */
	@NotNull
	public abstract String getName();

	/**
	 * @return the amount of work of the import for progress displays, 0 when unknown
	 */
	public int getTotalWork() {
		return 0;
	}
}
