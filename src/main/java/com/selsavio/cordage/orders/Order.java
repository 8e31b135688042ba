package com.selsavio.cordage.orders;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.data.CoreOrderBuffer;
import com.selsavio.cordage.model.DatabaseModelEntry;
import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.Bag;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OriginDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order: one row of the orders table together with its aliases, addresses, custom fields,
 * boxes (each holding items) and relations to other orders.
 */
public class Order extends DatabaseModelEntry<Order> implements Iterable<OrderItem> {
	private static final Logger log = Logger.getLogger(Order.class);

	/**
	 * Columns of the orders table and the order properties stored in them; trueid is the primary
	 * key. Hidden properties (shipping state, identity and bookkeeping) are not part of what a copy
	 * of the order shows.
	 */
	public static final DatabaseModelEntryMeta<Order> META = new DatabaseModelEntryMeta<Order>("orders",
			new String[] { "trueid", "namespace", "id", "subtotal", "tax", "shipping", "billedshipping", "total",
					"ordertime", "importtime", "shiptime", "futureshiptime", "shiptype", "message", "truestatus", "numid",
					"archived", "editable", "source", "store_id", "shipvia", "printed_at", "issuemask", "hold", "node_id",
					"readycloud_id", "unique_id" },
			new String[] { "-Pk", "namespace", "id", "subTotal", "tax", "-actualShipCost", "billedShipCost", "total",
					"orderDate", "-importTime", "-shipTime", "-futureShipTime", "shipType", "message", "-trueStatus",
					"-orderNumber", "-archived", "-editable", "source", "storeId", "shipVia", "-printDate", "-issueMask",
					"-onHold", "-nodeId", "-readyCloudId", "-uniqueId" },
			Order.class);

	/**
	 * truestatus bit set once the order has shipped.
	 */
	public static final int STATUS_SHIPPED = 1;
	/**
	 * truestatus bit set while the order is marked to be shipped.
	 */
	public static final int STATUS_TO_SHIP = 2;

	/**
	 * The digits an order number text ends with, at most 18 so that they fit a long.
	 */
	private static final Pattern TRAILING_NUMBER = Pattern.compile("([0-9]{1,18})\\s*$");

	/**
	 * Number of numeric custom fields ("Custom 1" to "Custom 5").
	 */
	private static final int NUMERIC_CUSTOM_FIELD_COUNT = 5;

	/**
	 * Custom field holding a ship from address suggested by address validation, as JSON.
	 */
	public static final String PENDING_FROM_ADDRESS_PROPERTY = "PENDING_FROM_ADDRESS";

	/**
	 * USPS mail classifications offered for UPS Mail Innovations packages, by description; the
	 * code is the carrier's machinable/irregular indicator.
	 */
	public static final Map<String, String> USPS_MAIL_CLASSIFICATION_DESCRIPTION_TO_CODE;

	static {
		// A LinkedHashMap keeps Machinable before Irregular, the order the options are offered in.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("Machinable", "1");
		m.put("Irregular", "2");
		// Unmodifiable, because the map is public and shared by every order.
		USPS_MAIL_CLASSIFICATION_DESCRIPTION_TO_CODE = Collections.unmodifiableMap(m);
	}

	/**
	 * Names of the custom fields that hold order values without a column of their own.
	 */
	public enum CustomNames {
		PAYMENT_TYPE("PAYMENT_TYPE"),
		CUSTOMER_NUMBER("CUSTOMER_NUMBER"),
		PO_NUMBER("PO_NUMBER"),
		PO_ZIP_CODE("PO_ZIP_CODE"),
		INVOICE_NUMBER("INVOICE_NUMBER"),
		SHIPPED_WITH_ACCOUNT("SHIPPED_WITH_ACCOUNT"),
		/**
		 * Stored under TERMS, not the constant's name; it is the stored name that must stay
		 * unchanged.
		 */
		CUSTOM_TERMS_AND_CONDITIONS("TERMS"),
		USPS_MAIL_CLASSIFICATION("USPS_MAIL_CLASSIFICATION"),
		CONTENT_TYPE("CONTENT_TYPE"),
		GIFT("GIFT"),
		RETURN("RETURN"),
		EMAIL_LABEL("EMAIL_LABEL"),
		SATURDAY_DELIVERY("SATURDAY_DELIVERY"),
		TEST_MODE("TEST_MODE");

		@NotNull
		private final String customName;

		CustomNames(@NotNull String customName) {
			this.customName = customName;
		}

		/**
		 * @return the custom field name
		 */
		@NotNull
		public String getName() {
			return customName;
		}

		@Override
		public String toString() {
			return customName;
		}
	}

	/**
	 * Keeps a state of an order that a shipping module needs to restore later.
	 */
	public interface Freezer {
	}

	//------------------------------------------------------------------------------------------------------------------
	// Fields
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	private String namespace = "";
	@NotNull
	private String id = "";
	@NotNull
	private DBMoney subTotal = DBMoney.of();
	@NotNull
	private DBMoney tax = DBMoney.of();
	@NotNull
	private DBMoney actualShipCost = DBMoney.of();
	@NotNull
	private DBMoney billedShipCost = DBMoney.of();
	@NotNull
	private DBMoney total = DBMoney.of();
	/**
	 * Seconds since the epoch.
	 */
	private long orderDate = 0L;
	/**
	 * The import and ship times are seconds since the epoch, which is how toDBDate reads them.
	 */
	@NotNull
	private DBLong importTime = DBLong.of();
	@NotNull
	private DBLong shipTime = DBLong.of();
	@NotNull
	private DBLong futureShipTime = DBLong.of();
	@NotNull
	private DBString shipType = DBString.of();
	@NotNull
	private DBString message = DBString.of();
	/**
	 * A bit set of STATUS_SHIPPED and STATUS_TO_SHIP; setShipped leaves the other bits as they
	 * are.
	 */
	private int trueStatus = 0;
	@NotNull
	private DBLong orderNumber = DBLong.of();
	private boolean archived = false;
	private boolean editable = true;
	@NotNull
	private DBString source = DBString.of();
	@NotNull
	private DBString storeId = DBString.of();
	@NotNull
	private DBString shipVia = DBString.of();
	@NotNull
	private DBDate printDate = DBDate.of();
	private int issueMask = 0;
	private boolean onHold = false;
	@Nullable
	private String nodeId = null;
	@NotNull
	private DBLong readyCloudId = DBLong.of();
	/**
	 * Not a column of the orders table.
	 */
	@Nullable
	private String softLockNodeId = null;
	/**
	 * Set without willSet, so changing it neither dirties the order nor counts a revision.
	 */
	private boolean lockNodeIdChanged = false;
	@NotNull
	private DBString uniqueId = DBString.of();

	@NotNull
	private OrderAddress shippingAddress = new OrderAddress(OrderAddress.SHIPPING_ADDRESS_TYPE);
	@NotNull
	private OrderAddress billingAddress = new OrderAddress(OrderAddress.BILLING_ADDRESS_TYPE);
	@NotNull
	private OrderAddress fromAddress = new OrderAddress(OrderAddress.FROM_ADDRESS_TYPE);

	@NotNull
	private final Bag<OrderAlias> aliases = new Bag<>();
	@NotNull
	private final List<OrderCustomField> customFields = new ArrayList<>();
	@NotNull
	private final Bag<OrderBox> boxes = new Bag<>();
	@NotNull
	private final List<OrderRelation> childRelations = new ArrayList<>();
	@Nullable
	private OrderRelation parentRelation = null;

	/**
	 * Transient: an order read back through Java serialization has no buffer and no lock.
	 */
	@Nullable
	private transient CoreOrderBuffer buffer = null;
	@Nullable
	private transient ReentrantLock lock = null;
	/**
	 * Counts changes to this object only; it is not a column and is not saved.
	 */
	private long revision = 0L;
	@NotNull
	private final List<String> revisionLog = new ArrayList<>();

	//------------------------------------------------------------------------------------------------------------------
	// Meta
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	@Override
	public DatabaseModelEntryMeta<Order> getMeta() {
		return META;
	}

	/**
	 * Counts and logs every change; the log is written out when a save fails.
	 */
	@Override
	protected void willSet(@NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
		// Setting a property to an equal value is no change: it neither dirties the order nor
		// counts a revision.
		if (Objects.equal(oldValue, newValue)) {
			return;
		}
		super.willSet(propertyName, oldValue, newValue);
		noteChange(propertyName + ": " + oldValue + " -> " + newValue);
	}

	/**
	 * Every change is counted; one made by a thread that doesn't hold the order's lock is marked
	 * as such in the log. With no lock set, nothing is marked.
	 */
	void noteChange(@NotNull String change) {
		revision++;
		if (lock != null && !lock.isHeldByCurrentThread()) {
			change += " (without holding the order lock)";
		}
		revisionLog.add(change);
	}

	@Override
	protected void setDirtyRelationship() {
		super.setDirtyRelationship();
		// Changes to aliases, boxes, custom fields, addresses or relations count as revisions too.
		noteChange("relationship changed");
	}

	//------------------------------------------------------------------------------------------------------------------
	// Identity
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBLong getTrueId() {
		return getPk();
	}

	public long getTrueIdLong() {
		// -1 while the order has no primary key.
		return getPk().longValue(-1L);
	}

	public void setTrueId(@NotNull DBInt trueId) {
		// An int id widens to a long; an unset id leaves the key unset.
		setPk(trueId.isSet() ? DBLong.of((long) trueId.intValue()) : DBLong.of());
	}

	@Override
	public void setPk(@NotNull DBLong pk) {
		super.setPk(pk);
		// Boxes hold the order's key in their trueid, so they are kept in step with it here.
		for (OrderBox box : boxes) {
			box.setTrueid(pk);
		}
	}

	@NotNull
	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(@Nullable String namespace) {
		// Null is stored as the empty string, the default namespace.
		String value = namespace == null ? "" : namespace;
		willSet("namespace", this.namespace, value);
		this.namespace = value;
	}

	/**
	 * The default namespace is the empty one; others hold shadow orders.
	 */
	public boolean isDefaultNamespace() {
		return namespace.isEmpty();
	}

	@NotNull
	public String getId() {
		return id;
	}

	public void setId(@Nullable String id) {
		// Null is stored as the empty id.
		String value = id == null ? "" : id;
		willSet("id", this.id, value);
		this.id = value;
	}

	@NotNull
	public DBString getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(@NotNull DBString uniqueId) {
		willSet("uniqueId", this.uniqueId, uniqueId);
		this.uniqueId = uniqueId;
	}

	public void addAliasId(@NotNull String alias) {
		OrderAlias a = new OrderAlias();
		a.setAlias(DBString.of(alias));
		a.setTrueid(getPk());
		aliases.add(a);
		setDirtyRelationship();
	}

	public void setAliases(@NotNull OrderAlias[] aliases) {
		this.aliases.clear();
		Collections.addAll(this.aliases, aliases);
		setDirtyRelationship();
	}

	@NotNull
	public Bag<OrderAlias> getAliasesBag() {
		return aliases;
	}

	@NotNull
	public Iterator<OrderAlias> aliasIterator() {
		return aliases.iterator();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Order number
	//------------------------------------------------------------------------------------------------------------------
	/**
	 * The stored numeric order number.
	 */
	@NotNull
	public DBLong getOrderNumber() {
		return orderNumber;
	}

	/**
	 * The stored numeric order number.
	 */
	@NotNull
	public DBLong getOrderNumberActual() {
		return orderNumber;
	}

	public void setOrderNumber(@NotNull DBLong orderNumber) {
		willSet("orderNumber", this.orderNumber, orderNumber);
		this.orderNumber = orderNumber;
	}

	/**
	 * The stored numeric order number or, without one, the primary id when it is a number.
	 */
	@NotNull
	public DBLong getOrderNumberEffective() {
		if (orderNumber.isSet()) {
			return orderNumber;
		}
		// At most 18 digits, so Long.parseLong can't overflow: "1001" gives 1001, while "1001A",
		// "-5" and a 19-digit id give unset.
		if (!id.isEmpty() && id.length() < 19 && id.matches("[0-9]+")) {
			return DBLong.of(Long.parseLong(id));
		}
		return DBLong.of();
	}

	@NotNull
	public DBString getOrderNumberString() {
		// Without any number, the text is the id itself.
		return DBString.of(getOrderNumberEffective().toString(id));
	}

	/**
	 * Sets the order number from text: the number it is, or the number it ends with (as in
	 * "store-1234"); text without a number leaves it unset.
	 */
	public void setOrderNumberString(@NotNull DBString orderNumber) {
		// Only trailing digits count, and spaces after them are ignored: "A12-7" gives 7, "1234 "
		// gives 1234, "ABC" gives unset. Of 20 trailing digits, only the last 18 are taken.
		Matcher m = TRAILING_NUMBER.matcher(orderNumber.toString(""));
		setOrderNumber(m.find() ? DBLong.of(Long.parseLong(m.group(1))) : DBLong.of());
	}

	@NotNull
	public DBLong getNumberId() {
		return getOrderNumberActual();
	}

	public void setNumberId(@NotNull DBLong numberId) {
		setOrderNumber(numberId);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Money
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBMoney getSubTotal() {
		return subTotal;
	}

	public void setSubTotal(@NotNull DBMoney subTotal) {
		willSet("subTotal", this.subTotal, subTotal);
		this.subTotal = subTotal;
	}

	@NotNull
	public DBMoney getTax() {
		return tax;
	}

	public void setTax(@NotNull DBMoney tax) {
		willSet("tax", this.tax, tax);
		this.tax = tax;
	}

	@NotNull
	public DBMoney getActualShipCost() {
		return actualShipCost;
	}

	public void setActualShipCost(@NotNull DBMoney actualShipCost) {
		willSet("actualShipCost", this.actualShipCost, actualShipCost);
		this.actualShipCost = actualShipCost;
	}

	@NotNull
	public DBMoney getBilledShipCost() {
		return billedShipCost;
	}

	public void setBilledShipCost(@NotNull DBMoney billedShipCost) {
		willSet("billedShipCost", this.billedShipCost, billedShipCost);
		this.billedShipCost = billedShipCost;
	}

	@NotNull
	public DBMoney getTotal() {
		return total;
	}

	public void setTotal(@NotNull DBMoney total) {
		willSet("total", this.total, total);
		this.total = total;
	}

	/**
	 * What shipping the order cost: its actual ship cost, else the sum of the ship costs of its
	 * boxes.
	 */
	@NotNull
	public DBMoney getEffectiveShipCost() {
		// This prefers the order's own cost, while getCalculatedShipCostWithOrderFallback prefers
		// the sum of the boxes; the two differ when both are set.
		return actualShipCost.isSet() ? actualShipCost : getBoxesShipCost();
	}

	/**
	 * The sum of the ship costs of the boxes, else the order's actual ship cost.
	 */
	@NotNull
	public DBMoney getCalculatedShipCostWithOrderFallback() {
		DBMoney boxes = getBoxesShipCost();
		return boxes.isSet() ? boxes : actualShipCost;
	}

	/**
	 * The sum of the ship costs the boxes have; unset when none has one or their currencies
	 * differ.
	 */
	@NotNull
	private DBMoney getBoxesShipCost() {
		DBMoney sum = DBMoney.of();
		for (OrderBox box : boxes) {
			try {
				sum = sum.sumOrNonEmpty(box.getActualShipCost());
			} catch (IllegalArgumentException e) {
				// Gives up on the whole sum rather than returning a partial one.
				return DBMoney.of();
			}
		}
		return sum;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Times
	//------------------------------------------------------------------------------------------------------------------
	public long getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(long orderDate) {
		willSet("orderDate", this.orderDate, orderDate);
		this.orderDate = orderDate;
	}

	public void setOrderDate(@NotNull DateTime orderDate) {
		// Milliseconds are cut to whole seconds; for example, 1999 ms is stored as 1.
		setOrderDate(orderDate.getMillis() / 1000L);
	}

	@NotNull
	public DBDate getOrderDBDate() {
		// A zero order date means none and reads as unset.
		return orderDate == 0L ? DBDate.of() : DBDate.of(new DateTime(orderDate * 1000L));
	}

	@NotNull
	public DBLong getImportTime() {
		return importTime;
	}

	public void setImportTime(@NotNull DBLong importTime) {
		willSet("importTime", this.importTime, importTime);
		this.importTime = importTime;
	}

	@NotNull
	public DBDate getImportDBDate() {
		return toDBDate(importTime);
	}

	@NotNull
	public DBLong getShipTime() {
		return shipTime;
	}

	public void setShipTime(@NotNull DBLong shipTime) {
		willSet("shipTime", this.shipTime, shipTime);
		this.shipTime = shipTime;
	}

	@NotNull
	public DBDate getShipDBDate() {
		return toDBDate(shipTime);
	}

	@Nullable
	public DateTime getShipDateTime() {
		return shipTime.isSet() ? shipTime.asDateTime() : null;
	}

	@NotNull
	public DBLong getFutureShipTime() {
		return futureShipTime;
	}

	public void setFutureShipTime(@NotNull DBLong futureShipTime) {
		willSet("futureShipTime", this.futureShipTime, futureShipTime);
		this.futureShipTime = futureShipTime;
	}

	@NotNull
	public DBDate getPrintDate() {
		return printDate;
	}

	public void setPrintDate(@NotNull DBDate printDate) {
		willSet("printDate", this.printDate, printDate);
		this.printDate = printDate;
	}

	@NotNull
	private static DBDate toDBDate(@NotNull DBLong seconds) {
		return seconds.isSet() ? DBDate.of(new DateTime(seconds.longValue() * 1000L)) : DBDate.of();
	}

	/**
	 * Records in a custom field when a store module last updated the order.
	 */
	public void setLastUpdateTimeStamp(@NotNull String customFieldName, @NotNull DateTime time) {
		// Whole seconds as text, the form CustomPropertyAccessor reads as DBLong or DBDate.
		setCustom(customFieldName, String.valueOf(time.getMillis() / 1000L));
	}

	//------------------------------------------------------------------------------------------------------------------
	// Shipping
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public DBString getShipType() {
		return shipType;
	}

	public void setShipType(@NotNull DBString shipType) {
		willSet("shipType", this.shipType, shipType);
		this.shipType = shipType;
	}

	@NotNull
	public DBString getShipVia() {
		return shipVia;
	}

	public void setShipVia(@NotNull DBString shipVia) {
		willSet("shipVia", this.shipVia, shipVia);
		this.shipVia = shipVia;
	}

	@NotNull
	public DBString getMessage() {
		return message;
	}

	public void setMessage(@NotNull DBString message) {
		willSet("message", this.message, message);
		this.message = message;
	}

	@NotNull
	public DBString getSource() {
		return source;
	}

	public void setSource(@NotNull DBString source) {
		willSet("source", this.source, source);
		this.source = source;
	}

	@NotNull
	public DBString getStoreId() {
		return storeId;
	}

	public void setStoreId(@NotNull DBString storeId) {
		willSet("storeId", this.storeId, storeId);
		this.storeId = storeId;
	}

	@NotNull
	public DBLong getReadyCloudId() {
		return readyCloudId;
	}

	public void setReadyCloudId(@NotNull DBLong readyCloudId) {
		willSet("readyCloudId", this.readyCloudId, readyCloudId);
		this.readyCloudId = readyCloudId;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Status
	//------------------------------------------------------------------------------------------------------------------
	public int getTrueStatus() {
		return trueStatus;
	}

	public void setTrueStatus(int trueStatus) {
		willSet("trueStatus", this.trueStatus, trueStatus);
		this.trueStatus = trueStatus;
	}

	public boolean hasShipped() {
		return (trueStatus & STATUS_SHIPPED) != 0;
	}

	public void setShipped(boolean shipped) {
		// Touches only the shipped bit; for example, status 3 unshipped becomes 2.
		setTrueStatus(shipped ? trueStatus | STATUS_SHIPPED : trueStatus & ~STATUS_SHIPPED);
	}

	public boolean hasToShip() {
		return (trueStatus & STATUS_TO_SHIP) != 0;
	}

	public boolean isArchived() {
		return archived;
	}

	public void setArchived(boolean archived) {
		willSet("archived", this.archived, archived);
		this.archived = archived;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		willSet("editable", this.editable, editable);
		this.editable = editable;
	}

	/**
	 * Shipped orders can't be edited, whatever their editable flag says.
	 */
	public boolean isEditableEffective() {
		return editable && !hasShipped();
	}

	public boolean isOnHold() {
		return onHold;
	}

	public void setOnHold(boolean onHold) {
		willSet("onHold", this.onHold, onHold);
		this.onHold = onHold;
	}

	public int getIssueMask() {
		return issueMask;
	}

	public void setIssueMask(int issueMask) {
		willSet("issueMask", this.issueMask, issueMask);
		this.issueMask = issueMask;
	}

	/**
	 * An order is incomplete when its shipping address is, or when it has no box.
	 */
	public boolean isIncomplete() {
		return boxes.isEmpty() || shippingAddress.isIncomplete();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Nodes and locking
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(@Nullable String nodeId) {
		willSet("nodeId", this.nodeId, nodeId);
		this.nodeId = nodeId;
	}

	@Nullable
	public String getSoftLockNodeId() {
		return softLockNodeId;
	}

	public void setSoftLockNodeId(@Nullable String softLockNodeId) {
		willSet("softLockNodeId", this.softLockNodeId, softLockNodeId);
		this.softLockNodeId = softLockNodeId;
	}

	public boolean isLockNodeIdChanged() {
		return lockNodeIdChanged;
	}

	public void setLockNodeIdChanged(boolean lockNodeIdChanged) {
		// Set without willSet, so it counts no revision and doesn't dirty the order.
		this.lockNodeIdChanged = lockNodeIdChanged;
	}

	@Nullable
	public CoreOrderBuffer getBuffer() {
		return buffer;
	}

	public void setBuffer(@Nullable CoreOrderBuffer buffer) {
		this.buffer = buffer;
	}

	/**
	 * The lock of the buffer that guards this order while it is being changed, or null.
	 */
	public void setLock(@Nullable ReentrantLock lock) {
		this.lock = lock;
	}

	/**
	 * Number of changes made to this order object.
	 */
	public long getRevision() {
		return revision;
	}

	@NotNull
	public String[] getRevisionLog() {
		// A copy, so callers can't change the log through it.
		return revisionLog.toArray(new String[revisionLog.size()]);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Addresses
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public OrderAddress getShippingAddress() {
		return shippingAddress;
	}

	public void setShippingAddress(@NotNull OrderAddress address) {
		address = adopt(address, OrderAddress.SHIPPING_ADDRESS_TYPE);
		// Setting the address the order already holds does nothing and leaves the relationship
		// clean.
		if (address == this.shippingAddress) {
			return;
		}
		this.shippingAddress = address;
		// the row of the replaced address has to go
		setDirtyRelationship();
	}

	@NotNull
	public OrderAddress getBillingAddress() {
		return billingAddress;
	}

	public void setBillingAddress(@NotNull OrderAddress address) {
		address = adopt(address, OrderAddress.BILLING_ADDRESS_TYPE);
		if (address == this.billingAddress) {
			return;
		}
		this.billingAddress = address;
		// the row of the replaced address has to go
		setDirtyRelationship();
	}

	@NotNull
	public OrderAddress getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(@NotNull OrderAddress address) {
		address = adopt(address, OrderAddress.FROM_ADDRESS_TYPE);
		if (address == this.fromAddress) {
			return;
		}
		this.fromAddress = address;
		// the row of the replaced address has to go
		setDirtyRelationship();
	}

	/**
	 * The address as this order's address of the type: an address stored for another order is
	 * copied, so that saving this order doesn't overwrite the other one's row.
	 */
	@NotNull
	private OrderAddress adopt(@NotNull OrderAddress address, @NotNull DBString type) {
		DBLong owner = address.getTrueid();
		// An address without an owner, or owned by this order, is used as it is. An owned address
		// is copied while this order still has no key.
		if (owner.isSet() && !(getPk().isSet() && owner.equals(getPk()))) {
			address = address.clone();
		}
		// The type is set after any copy, so the other order's address keeps its own type.
		address.setType(type);
		return address;
	}

	/**
	 * The order's own ship from address, or the active ship origin of the settings when the order
	 * has none or the settings say the origin always overrides it; null when neither exists.
	 */
	@Nullable
	public OrderAddress getEffectiveFromAddress() {
		Preferences preferences = Preferences.getInstance();
		// An empty own address, or the override setting, sends the lookup to the ship origin.
		if (!fromAddress.isEmpty() && !preferences.alwaysOverrideShipOrigin()) {
			return fromAddress;
		}
		OriginDefinition origin = preferences.getActiveShipOrigin();
		if (origin != null && origin.getAddress() != null) {
			return origin.getAddress();
		}
		// Without a usable origin, the order's own address is used even when the settings say the
		// origin overrides it.
		return fromAddress.isEmpty() ? null : fromAddress;
	}

	/**
	 * Reads an address kept as JSON in the named custom field; null when the field is absent.
	 */
	@Nullable
	public OrderAddress getOrderAddressFromCustomProperty(@NotNull String propertyName) {
		String json = getCustom(propertyName);
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return OrderAddress.fromJSONObject(new JSONObject(json));
		} catch (JSONException e) {
			// A bad JSON value is logged and read as no address, so reading the order goes on.
			log.error("Invalid address in custom field " + propertyName + " of " + this + ".", e);
			return null;
		}
	}

	@Nullable
	public OrderAddress getPendingFromAddressForReview() {
		return getOrderAddressFromCustomProperty(PENDING_FROM_ADDRESS_PROPERTY);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Custom fields
	//------------------------------------------------------------------------------------------------------------------
	@Nullable
	private OrderCustomField findCustomField(@NotNull String name) {
		return CustomField.find(customFields, name);
	}

	/**
	 * The value of the named custom field, or null when the order has no such field.
	 */
	@Nullable
	public String getCustom(@NotNull String name) {
		OrderCustomField cf = findCustomField(name);
		return cf == null ? null : cf.getValueString();
	}

	public boolean hasCustom(@NotNull String name) {
		return findCustomField(name) != null;
	}

	/**
	 * Sets the named custom field; a null value removes the field.
	 */
	public void setCustom(@NotNull String name, @Nullable String value) {
		OrderCustomField cf = findCustomField(name);
		if (value == null) {
			if (cf != null) {
				customFields.remove(cf);
				setDirtyRelationship();
			}
			return;
		}
		if (cf == null) {
			cf = new OrderCustomField(name, value);
			// A new field takes the order's key as it is at this moment.
			cf.setTrueid(getPk());
			customFields.add(cf);
			setDirtyRelationship();
		} else {
			// A changed value of an existing field is logged here, because the order's willSet
			// doesn't see a custom field's own setters. Setting the same value again counts no
			// revision.
			String old = cf.getValueString();
			cf.setValueString(value);
			if (!value.equals(old)) {
				noteChange("custom " + name + ": " + old + " -> " + value);
			}
		}
	}

	public void setCustom(@NotNull CustomNames name, @Nullable String value) {
		setCustom(name.getName(), value);
	}

	@NotNull
	private DBString getCustomDBString(@NotNull CustomNames name) {
		return DBString.of(getCustom(name.getName()));
	}

	private void setCustomDBString(@NotNull CustomNames name, @NotNull DBString value) {
		// An unset value removes the field instead of storing an empty one.
		setCustom(name, value.isSet() ? value.toString() : null);
	}

	@NotNull
	private DBBoolean getCustomDBBoolean(@NotNull CustomNames name) {
		return DBBoolean.of(getCustom(name.getName()));
	}

	private void setCustomDBBoolean(@NotNull CustomNames name, @NotNull DBBoolean value) {
		setCustom(name, value.isSet() ? value.toString() : null);
	}

	@NotNull
	public ImmutableList<OrderCustomField> getCustomFieldsCopy() {
		return ImmutableList.copyOf(customFields);
	}

	public void setCustomFields(@NotNull List<OrderCustomField> customFields) {
		this.customFields.clear();
		this.customFields.addAll(customFields);
		setDirtyRelationship();
	}

	@NotNull
	public DBString getPaymentType() {
		return getCustomDBString(CustomNames.PAYMENT_TYPE);
	}

	public void setPaymentType(@NotNull DBString paymentType) {
		setCustomDBString(CustomNames.PAYMENT_TYPE, paymentType);
	}

	@NotNull
	public DBString getCustomerNumber() {
		return getCustomDBString(CustomNames.CUSTOMER_NUMBER);
	}

	public void setCustomerNumber(@NotNull DBString customerNumber) {
		setCustomDBString(CustomNames.CUSTOMER_NUMBER, customerNumber);
	}

	@NotNull
	public DBString getPoNumber() {
		return getCustomDBString(CustomNames.PO_NUMBER);
	}

	public void setPoNumber(@NotNull DBString poNumber) {
		setCustomDBString(CustomNames.PO_NUMBER, poNumber);
	}

	@NotNull
	public DBString getPoZipCode() {
		return getCustomDBString(CustomNames.PO_ZIP_CODE);
	}

	public void setInvoiceNumber(@NotNull DBString invoiceNumber) {
		setCustomDBString(CustomNames.INVOICE_NUMBER, invoiceNumber);
	}

	@NotNull
	public DBString getShippedWithAccount() {
		return getCustomDBString(CustomNames.SHIPPED_WITH_ACCOUNT);
	}

	@NotNull
	public DBString getCustomTermsAndConditions() {
		return getCustomDBString(CustomNames.CUSTOM_TERMS_AND_CONDITIONS);
	}

	@NotNull
	public DBString getContentType() {
		return getCustomDBString(CustomNames.CONTENT_TYPE);
	}

	@NotNull
	public DBBoolean isGift() {
		return getCustomDBBoolean(CustomNames.GIFT);
	}

	public void setGift(@NotNull DBBoolean gift) {
		setCustomDBBoolean(CustomNames.GIFT, gift);
	}

	@NotNull
	public DBBoolean isReturn() {
		return getCustomDBBoolean(CustomNames.RETURN);
	}

	public void setReturn(@NotNull DBBoolean isReturn) {
		setCustomDBBoolean(CustomNames.RETURN, isReturn);
	}

	public void setEmailLabel(@NotNull DBBoolean emailLabel) {
		setCustomDBBoolean(CustomNames.EMAIL_LABEL, emailLabel);
	}

	public void setSaturdayDelivery(@NotNull DBBoolean saturdayDelivery) {
		setCustomDBBoolean(CustomNames.SATURDAY_DELIVERY, saturdayDelivery);
	}

	/**
	 * True when the order was shipped with an account in test mode, so its labels are not real.
	 */
	public boolean isTestMode() {
		return getCustomDBBoolean(CustomNames.TEST_MODE).booleanValue(false);
	}

	/**
	 * Marks the order as shipped with an account in test mode, or not.
	 */
	public void setTestMode(boolean testMode) {
		// False removes the field instead of storing false, so only test-mode orders carry it.
		setCustomDBBoolean(CustomNames.TEST_MODE, testMode ? DBBoolean.of(true) : DBBoolean.of());
	}

	/**
	 * Custom field name of numeric custom field index (0 to 4).
	 */
	@NotNull
	public static String getNumericCustomFieldName(int index) {
		checkNumericCustomFieldIndex(index);
		// Index 0 gives CUSTOM_1, and index 4 gives CUSTOM_5.
		return "CUSTOM_" + (index + 1);
	}

	/**
	 * Label shown for numeric custom field index (0 to 4).
	 */
	@NotNull
	public static String getNumericCustomFieldLabel(int index) {
		checkNumericCustomFieldIndex(index);
		// Labels count from 1; for example, index 0 is "Custom 1".
		return "Custom " + (index + 1);
	}

	private static void checkNumericCustomFieldIndex(int index) {
		if (index < 0 || index >= NUMERIC_CUSTOM_FIELD_COUNT) {
			throw new IndexOutOfBoundsException("No numeric custom field " + index + ".");
		}
	}

	public void setNumericCustomField(int index, @NotNull DBString value) {
		setCustom(getNumericCustomFieldName(index), value.isSet() ? value.toString() : null);
	}

	//------------------------------------------------------------------------------------------------------------------
	// Boxes
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public OrderBox[] getBoxes() {
		// A copy; changing the array doesn't change the order's boxes.
		return boxes.toArray(new OrderBox[boxes.size()]);
	}

	@NotNull
	public Bag<OrderBox> getBoxesBag() {
		return boxes;
	}

	@NotNull
	public Iterator<OrderBox> boxIterator() {
		return boxes.iterator();
	}


	/**
	 * The box with the given number, or null.
	 */
	@Nullable
	public OrderBox getBox(int boxNumber) {
		for (OrderBox box : boxes) {
			// A box without a number reads as -1 here, so only getBox(-1) can find it.
			if (box.getBoxNumber().intValue(-1) == boxNumber) {
				return box;
			}
		}
		return null;
	}

	@Nullable
	public OrderBox getBox(@NotNull DBInt boxNumber) {
		return boxNumber.isSet() ? getBox(boxNumber.intValue()) : null;
	}

	@Nullable
	public OrderBox getBox(@Nullable Integer boxNumber) {
		return boxNumber == null ? null : getBox(boxNumber.intValue());
	}

	/**
	 * The box with the given number; missing boxes up to it are created.
	 */
	@NotNull
	public OrderBox getOrCreateBox(int boxNumber) {
		// Boxes are added until there are boxNumber + 1 of them; for example, 3 for box 2. Each
		// new box takes the next number.
		while (boxes.size() <= boxNumber) {
			addBox(new OrderBox());
		}
		return getBox(boxNumber);
	}

	@NotNull
	public OrderBox[] getVisibleBoxes() {
		List<OrderBox> visible = new ArrayList<>();
		for (OrderBox box : boxes) {
			if (!box.isInvisible()) {
				visible.add(box);
			}
		}
		return visible.toArray(new OrderBox[visible.size()]);
	}

	/**
	 * Adds the box as the last box of the order, renumbering it.
	 */
	public void addBox(@NotNull OrderBox box) {
		addBox(box, true);
	}

	/**
	 * Adds the box; with renumber the box becomes the last box, else it keeps its number and is
	 * placed by it (used when loading).
	 */
	public void addBox(@NotNull OrderBox box, boolean renumber) {
		Order previous = box.getOrder();
		// A box taken from another order leaves it first, and that order renumbers its remaining
		// boxes.
		if (previous != null && previous != this) {
			previous.removeBoxKeepingNumbers(box);
		}
		box.setOrder(this);
		box.setTrueid(getPk());
		if (renumber) {
			// The box takes the current count as its number; with two boxes, it becomes box 2.
			box.setBoxNumber(DBInt.of(boxes.size()));
			boxes.add(box);
		} else {
			// A box without a number goes last. Otherwise it goes before the first box whose
			// number is equal or higher, so a box with the same number comes first. Boxes without
			// a number read as -1 and are passed over.
			int number = box.getBoxNumber().intValue(boxes.size());
			int index = 0;
			while (index < boxes.size() && boxes.get(index).getBoxNumber().intValue(-1) < number) {
				index++;
			}
			boxes.add(index, box);
		}
		setDirtyRelationship();
	}

	private void removeBoxKeepingNumbers(@NotNull OrderBox box) {
		// The box's link to this order is left for addBox, which sets the new one right after.
		if (boxes.remove(box)) {
			renumberBoxes();
			setDirtyRelationship();
		}
	}

	/**
	 * Removes the box and its items; the remaining boxes are renumbered.
	 */
	public void removeBox(@NotNull OrderBox box) {
		if (boxes.remove(box)) {
			// The box leaves the order before the rest are renumbered, so no gap is left in the
			// numbers.
			box.setOrder(null);
			renumberBoxes();
			setDirtyRelationship();
		}
	}

	/**
	 * Removes the box, moving its items into the first remaining box.
	 */
	public void removeBoxKeepItems(@NotNull OrderBox box) {
		if (!boxes.contains(box)) {
			return;
		}
		// The items are listed before the box goes; the loop below walks this list, not the box's
		// bag.
		List<OrderItem> items = new ArrayList<>(box.getItemsBag());
		removeBox(box);
		if (items.isEmpty()) {
			return;
		}
		// With no box left, a new box is made to hold the items.
		OrderBox target = boxes.isEmpty() ? null : boxes.get(0);
		if (target == null) {
			target = new OrderBox();
			addBox(target);
		}
		for (OrderItem item : items) {
			item.moveToBox(target);
		}
	}

	public void removeAllBoxes() {
		if (boxes.isEmpty()) {
			return;
		}
		// Each box's link back to the order is cleared, as removeBox does for a single box.
		for (OrderBox box : boxes) {
			box.setOrder(null);
		}
		boxes.clear();
		setDirtyRelationship();
	}

	/**
	 * Numbers the boxes 0, 1, ... in their current order.
	 */
	private void renumberBoxes() {
		for (int i = 0; i < boxes.size(); i++) {
			boxes.get(i).setBoxNumber(DBInt.of(i));
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Items
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public Bag<OrderItem> getItemsBag() {
		// A new bag on every call; adding to it adds nothing to any box.
		Bag<OrderItem> items = new Bag<>();
		for (OrderBox box : boxes) {
			items.addAll(box.getItemsBag());
		}
		return items;
	}

	@NotNull
	public OrderItem[] getItems() {
		Bag<OrderItem> items = getItemsBag();
		return items.toArray(new OrderItem[items.size()]);
	}

	/**
	 * Iterates over the items of all boxes.
	 */
	@NotNull
	@Override
	public Iterator<OrderItem> iterator() {
		// Walks a bag built at the call, so items added to boxes afterwards are not seen.
		return getItemsBag().iterator();
	}

	/**
	 * The item at the index counting through all boxes, or null.
	 */
	@Nullable
	public OrderItem getItem(int index) {
		Bag<OrderItem> items = getItemsBag();
		// Counted across boxes in box order; for example, with 2 items in box 0, index 2 is the
		// first item of box 1.
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	/**
	 * Sum of the quantities of all items.
	 */
	public int getItemQuantityCount() {
		int count = 0;
		for (OrderBox box : boxes) {
			for (OrderItem item : box.getItemsBag()) {
				// Items without a quantity count as 0.
				count += item.getQuantity().intValue(0);
			}
		}
		return count;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Relations
	//------------------------------------------------------------------------------------------------------------------
	@NotNull
	public List<OrderRelation> getChildRelations() {
		// The live list; changing it directly doesn't mark the relationship dirty.
		return childRelations;
	}

	public void addChildRelation(@NotNull OrderRelation relation) {
		childRelations.add(relation);
		setDirtyRelationship();
	}

	public void addChildRelations(@NotNull List<OrderRelation> relations) {
		childRelations.addAll(relations);
		setDirtyRelationship();
	}

	/**
	 * Links the child to this order with a relation of the given type.
	 */
	public void addChild(@NotNull Order child, @NotNull OrderRelationType type) {
		// Both ends need a unique id, as the relation links them by it. A missing one is made
		// here, which itself counts as a change.
		if (uniqueId.isEmpty()) {
			setUniqueId(DBString.of(CoreOrderService.generateUniqueId()));
		}
		if (child.getUniqueId().isEmpty()) {
			child.setUniqueId(DBString.of(CoreOrderService.generateUniqueId()));
		}
		OrderRelation relation = new OrderRelation(uniqueId.toString(), child.getUniqueId().toString(), type);
		relation.setParent(this);
		relation.setChild(child);
		addChildRelation(relation);
		// The child points back to the relation, so either end can reach the other.
		child.setParentRelation(relation);
	}

	/**
	 * Drops the relation to the child.
	 */
	public void removeChildRelation(@NotNull Order child, @NotNull OrderRelation relation) {
		if (childRelations.remove(relation)) {
			setDirtyRelationship();
		}
		// Cleared whether the child holds this very relation or only an equal one.
		if (child.getParentRelation() == relation || Objects.equal(child.getParentRelation(), relation)) {
			child.setParentRelation(null);
		}
	}

	@Nullable
	public OrderRelation getParentRelation() {
		return parentRelation;
	}

	public void setParentRelation(@Nullable OrderRelation parentRelation) {
		// Goes through willSet, unlike the child relations, so the parent link counts as a change
		// of this order's own properties.
		willSet("parentRelation", this.parentRelation, parentRelation);
		this.parentRelation = parentRelation;
	}

	//------------------------------------------------------------------------------------------------------------------
	// Dirty state
	//------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean isDirty() {
		// Only the addresses, custom fields and boxes add their own dirtiness. Aliases and
		// relations count only through setDirtyRelationship.
		return super.isDirty() || shippingAddress.isDirty() || billingAddress.isDirty() || fromAddress.isDirty()
				|| anyDirty(customFields) || anyDirty(boxes);
	}

	/**
	 * Once the order is clean its change log starts over.
	 */
	@Override
	public void setDirty(boolean dirty) {
		super.setDirty(dirty);
		if (!dirty) {
			revisionLog.clear();
		}
	}

	@Override
	public void setDirtyRecursive(boolean dirty) {
		// The order's own flag is reset first, which also clears its change log when clean.
		setDirty(dirty);
		shippingAddress.setDirty(dirty);
		billingAddress.setDirty(dirty);
		fromAddress.setDirty(dirty);
		for (OrderAlias alias : aliases) {
			alias.setDirty(dirty);
		}
		for (OrderCustomField cf : customFields) {
			cf.setDirty(dirty);
		}
		for (OrderRelation relation : childRelations) {
			relation.setDirty(dirty);
		}
		for (OrderBox box : boxes) {
			box.setDirtyRecursive(dirty);
		}
	}

	/**
	 * The name the order is shown by, e.g. "Order 1001".
	 */
	@NotNull
	public String getDisplayName() {
		return "Order " + id;
	}

	@Override
	public String toString() {
		// The namespace is shown only for orders outside the default one.
		return "Order " + id + (namespace.isEmpty() ? "" : " (" + namespace + ")");
	}
}
