/*
 * Rewrites LCOS-backed order box custom fields with their own current values, in batches, and can
 * be cancelled at any step. call() reads the registered field names and adds the old UPS label
 * name. It counts the matching box_custom_fields rows, then repeatedly fetches a batch, locks each
 * owning order, writes each field back or moves the old label to its new name, and releases the
 * lock. The counters feed getWorkTask. A pre-shutdown notification cancels the task and adds it to
 * the shutdown wait.
 */
package com.selsavio.db.lcos;

import com.selsavio.base.Application;
import com.selsavio.cordage.lcos.LcosProvider;
import com.selsavio.cordage.lcos.ObjectStorage;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.CustomField;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxCustomField;
import com.selsavio.cordage.orders.OrderCustomField;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.db.Database;
import com.selsavio.orders.CustomFieldRef;
import com.selsavio.orders.SearchIterator;
import com.selsavio.orders.SearchSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LcosConversionTask extends LcosTask {

	/**
	 * Box fields with this name are not rewritten in place: their value is copied to NEW_UPS_LABEL
	 * and this field is cleared.
	 */
	private static final String OLD_UPS_LABEL = "_UPS_LABEL";
	private static final String NEW_UPS_LABEL = "_UPS_LABEL_PNG";

	private static final Logger log = Logger.getLogger(LcosConversionTask.class);
	private static final Logger trace = Logger.getLogger("trace");

	/**
	 * Order buffer used to load orders by trueid and to lock them while their fields are
	 * rewritten.
	 */
	private OrderBuffer ob;
	/**
	 * Running total across all batches; getWorkTask shows it, and the batch loop compares it
	 * before and after each batch to see whether anything was converted.
	 */
	private int allConverted = 0;
	private long totalFieldsToConvert = 0;
	/**
	 * True only while the count query runs, so the status text reads as calculating.
	 */
	private boolean calculating;

	/**
	 * Builds a query over rows with a non-null value whose name is one of fieldNames;
	 * OrderCustomField maps to custom_fields and OrderBoxCustomField to box_custom_fields, while
	 * any other class leaves the table null.
	 */
	@NotNull
	public static SearchSet customFieldsSearchSet(
			@NotNull Class customFieldType, @NotNull Collection<String> fieldNames, int limit
	) {
		String baseTable = null;
		if (customFieldType.equals(OrderCustomField.class)) {
			baseTable = "custom_fields";
		}
		else if (customFieldType.equals(OrderBoxCustomField.class)) {
			baseTable = "box_custom_fields";
		}
		SearchSet ss = new SearchSet(baseTable, "value is not null");
		// One placeholder per name: with three names ",?" is repeated twice, giving "name in
		// (?,?,?)", and the names are bound in collection order.
		ss.addHorizontalAndSet("name in (?" + DBString.of(",?").repeatTimes(fieldNames.size() - 1).toString() + ")", fieldNames.toArray());
		ss.setLimit(limit);
		return ss;
	}

	public LcosConversionTask() {
		super("LCOS fields conversion");
		ob = OrderBuffer.getInstance();
	}

	@Override
	@NotNull
	public String getWorkTask() {
		// Checked before cancellation, so the count phase reports calculating even while a cancel
		// is pending.
		if (calculating) return "Calculating fields to convert...";
		if (isCancelling()) {
			return "Stopping...";
		}
		else {
			return String.format("Converting custom fields (converted %d of %d)...", allConverted, totalFieldsToConvert);
		}
	}

	@Override
	@NotNull
	public String getName() {
		return "Lcos Conversion Task";
	}

	@Override
	@Nullable
	public Object call() throws Exception {
		// Lets shutdown cancel this task; the observer is removed once conversion completes.
		NotificationCenter.defaultCenter().addObserver(this, "handlePreShutdown", "ProgramWillTerminateNotification", null);
		trace.info("Starting LCOS fields conversion task...");

		ObjectStorage storage = LcosProvider.getInstance().getObjectStorage();
		if (storage == null) {
			throw new IllegalStateException("Large Custom Object Storage is not configured.");
		}
		Collection<String> customFields = storage.getFieldNames();
		ArrayList<String> customFieldsPlusOldUps = new ArrayList<String>(customFields);
		// Same text as OLD_UPS_LABEL, so old label rows are found even though no link is
		// registered for that name.
		customFieldsPlusOldUps.add("_UPS_LABEL");
		// Tests the registered names only, so with no registered fields the old UPS labels are not
		// converted either.
		if (customFields.size() > 0) {
			trace.info("Following fields are defined as LCOS-backed: " + CoreUtil.join(customFieldsPlusOldUps, ", "));

			int nextBatchLimit = 15;

			// The flag brackets only the count query; the total is then fixed for the progress
			// text.
			calculating = true;
			totalFieldsToConvert = checkHowManyFieldsToConvert("order box", OrderBoxCustomField.class, customFieldsPlusOldUps);
			calculating = false;

			// Only order box fields are converted here, with batches of at most 15 rows.
			convertCustomFields("order box", OrderBoxCustomField.class, customFieldsPlusOldUps, nextBatchLimit);

			trace.info("Finished LCOS fields conversion");
			NotificationCenter.defaultCenter().removeObserver(this);
		}
		else {
			trace.info("No LCOS-backed fields defined. Nothing to do");
		}

		return null;
	}

	/**
	 * Counts matching rows with no limit (-1) and reads the first column of the first row; a
	 * pending cancel is acknowledged and reported as zero. The connection, iterator and result set
	 * are closed in finally, even on failure.
	 */
	private long checkHowManyFieldsToConvert(
			String groupName, @NotNull Class<? extends CustomField> fieldType, @NotNull ArrayList<String> fieldNames
	) throws SQLException {
		if (isCancelling()) {
			acknowledgeCancel();
			return 0;
		}

		trace.info(String.format("Finding how many %s fields to convert", groupName));

		//count the matching rows
		Connection c = Database.getInstance().getConnection();
		SearchIterator si = null;
		ResultSet rs = null;

		long fieldsToConvert;
		try {
			SearchSet ss = customFieldsSearchSet(fieldType, fieldNames, -1);
			si = ss.executeQuery(c, "SELECT count(*)");
			rs = si.next();

			fieldsToConvert = rs.getLong(1);

			trace.info(String.format("Found %d %s fields to convert", fieldsToConvert, groupName));
			si.next();
		}
		finally {
			Database.safeClose(rs, si, c);
		}

		return fieldsToConvert;
	}

	/**
	 * Cancels and registers with the application's shutdown wait list, so shutdown can wait for
	 * the current field to finish.
	 */
	@CallbackTarget
	public void handlePreShutdown() {
		trace.info("Cancelling and waiting for task to finish due to shutdown...");
		cancel();
		Application.getWaitForShutdown().add(this);
	}

	/**
	 * Runs batches until one is short, converts nothing, or the task is cancelled.
	 */
	private void convertCustomFields(
			String fieldType, @NotNull Class<? extends CustomField> customFieldClass,
			@NotNull Collection<String> customFields, int nextBatchLimit
	) throws SQLException {
		if (isCancelling()) {
			acknowledgeCancel();
			return;
		}

		ArrayList<CustomFieldRef> cfs;
		int convertedBefore;
		// Each batch re-queries from the start, so conversion must change rows enough that they
		// stop matching; otherwise a full batch repeats. A batch smaller than the limit, or one
		// that converts nothing, ends the loop.
		do {
			convertedBefore = allConverted;
			cfs = findCustomFields(fieldType, customFieldClass, customFields, nextBatchLimit);
			convertCustomFields(fieldType, cfs);
		}
		while (cfs.size() >= nextBatchLimit && allConverted > convertedBefore && !isCancelling());

		// A cancel seen by the loop condition is acknowledged here, because the inner steps
		// acknowledge only the cancels they detect themselves.
		if (isCancelling()) {
			acknowledgeCancel();
			return;
		}
	}

	/**
	 * Converts one batch and counts successes both for this batch and in allConverted. Fields that
	 * are skipped still take the pause.
	 */
	private void convertCustomFields(String groupName, @NotNull ArrayList<CustomFieldRef> ocfs) throws SQLException {
		int converted = 0;
		for (CustomFieldRef cfRef : ocfs) {
			// Checked before each field, so a cancel stops mid-batch; the batch count is then not
			// logged.
			if (isCancelling()) {
				trace.info("Cancelling conversion...");
				acknowledgeCancel();
				return;
			}

			if (convertAnyCustomField(cfRef)) {
				converted++;
				allConverted++;
			}

			try {
				// The pause length comes from the base task and spaces out writes; an interrupt is
				// logged and the loop goes on.
				Thread.sleep(perFieldPause);
			}
			catch (InterruptedException e) {
				log.error(e, e);
			}
		}

		trace.info(String.format("Converted %d %s custom fields", converted, groupName));
	}

	/**
	 * Reads up to limit references; a cancel during reading discards the partial list.
	 */
	@NotNull
	private ArrayList<CustomFieldRef> findCustomFields(
			String groupName,
			@NotNull Class<? extends CustomField> customFieldClass,
			@NotNull Collection<String> customFields,
			int limit
	) throws SQLException {
		trace.info(String.format("Finding next %d %s custom fields", limit, groupName));

		ArrayList<CustomFieldRef> customFieldRefs = new ArrayList<CustomFieldRef>();
		SearchSet ss = customFieldsSearchSet(customFieldClass, customFields, limit);
		Connection c = Database.getInstance().getConnection();
		SearchIterator i = null;
		ResultSet rs = null;
		try {
			i = ss.executeQuery(c, fieldsToSelect(customFieldClass));

			while (!isCancelling() && (rs = i.next()) != null) {
				customFieldRefs.add(CustomFieldRef.readFrom(rs, customFieldClass));
			}

			if (isCancelling()) {
				acknowledgeCancel();
				// An empty result makes the caller's loop stop, because its size is below the
				// limit.
				customFieldRefs = new ArrayList<CustomFieldRef>();
				trace.info("Search is cancelled");
			}
			else {
				trace.info(String.format("Found %d %s custom fields", customFieldRefs.size(), groupName));
			}
		}
		finally {
			Database.safeClose(rs, i, c);
		}
		return customFieldRefs;
	}

	@NotNull
	private String fieldsToSelect(@NotNull Class<? extends CustomField> customFieldClass) {
		// Box rows also select boxnumber so the reference can find the box within its order.
		return customFieldClass.equals(OrderCustomField.class) ? "SELECT trueid, name" : "SELECT trueid, boxnumber, name";
	}

	/**
	 * Returns false when the order no longer exists. Otherwise the lock is held only for the
	 * rewrite and is released in finally, even if conversion throws.
	 */
	public boolean convertAnyCustomField(
			@NotNull CustomFieldRef cf
	) throws SQLException {
		Order o = ob.getOrderByPK(cf.getTrueid());
		if (o == null) {
			trace.debug(String.format("Order with trueid=%d disappeared, skipping", cf.getTrueid().longValue()));
			return false;
		}

		// The locked order returned here replaces the one first looked up, so the field is written
		// on that instance.
		o = ob.getAndLockOrder(o);
		boolean r;
		try {
			r = cf.isOrderCustomFieldRef()
					? convertOrderCustomField(o, cf)
					: convertOrderBoxCustomField(o, cf);
		}
		finally {
			ob.releaseOrderLock(o);
		}
		return r;
	}

	private boolean convertOrderCustomField(
			@NotNull Order o,
			@NotNull CustomFieldRef cf
	) throws SQLException {
		// Writes the field back with the value it already has; the return value is always true.
		o.setCustom(cf.getName(), o.getCustom(cf.getName()));
		trace.info(String.format("Converted custom field %s for order with trueid=%d", cf.getName(), cf.getTrueid()));
		return true;
	}

	public boolean convertOrderBoxCustomField(
			@NotNull Order o,
			@NotNull CustomFieldRef cf
	) throws SQLException {
		// A box that has disappeared is skipped and does not count as converted.
		OrderBox box = o.getBox(cf.getBoxNumber());
		if (box == null) {
			trace.debug(String.format("OrderBox %d disappeared from order with trueid=%d, skipping", cf.getBoxNumber(), cf.getTrueid()));
			return false;
		}

		// Old UPS labels are renamed; every other box field is rewritten with its own value.
		return cf.getName().equals(OLD_UPS_LABEL)
				? convertUpsOldLabelCustomField(cf, o, box)
				: convertStandardBoxCustomField(cf, o, box);
	}

	private boolean convertStandardBoxCustomField(@NotNull CustomFieldRef cf, Order o, @NotNull OrderBox box) {
		box.setCustom(cf.getName(), box.getCustom(cf.getName()));
		trace.info(String.format(
				"Converted custom field %s for order box %d with trueid=%d",
				cf.getName(), cf.getBoxNumber(), cf.getTrueid()
		));
		return true;
	}

	private boolean convertUpsOldLabelCustomField(@NotNull CustomFieldRef cf, Order o, @NotNull OrderBox box) {
		// Invisible boxes are left alone and return false. A batch made only of such boxes
		// converts nothing and ends the batch loop.
		if (!box.isInvisible()) {
			// The value is copied before the old field is cleared; reversing the order would lose
			// it.
			box.setCustom(NEW_UPS_LABEL, box.getCustom(OLD_UPS_LABEL));
			box.setCustom(OLD_UPS_LABEL, null);
			trace.info(String.format(
					"Converted custom field %s for order box %d with trueid=%d",
					cf.getName(), cf.getBoxNumber(), cf.getTrueid()
			));
			return true;
		}
		return false;
	}
}
