/*
 * Streams a list of orders into one XML file that points at the TrueOrder schema. call() opens the
 * target file and writes the ordercollection start tag. It then looks up each order id, builds
 * that order's element with orderElement and writes it out before moving to the next id. It ends
 * by writing the closing tag. orderElement delegates boxes to boxElement, and the small static
 * helpers add a child element only when a value is present. Progress runs through totalWork and
 * workDone, and errors are reported through writeException rather than thrown.
 */
package com.selsavio.cordage.plugins.modules.selsavio;

import com.selsavio.cordage.data.OrderBufferProvider;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.Collection2FileExporter;
import com.selsavio.cordage.orders.CustomField;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderAlias;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderBoxShipOptions;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.OrderRelation;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBDate;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.orders.OrderAddress;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Writes orders to a SelsaVio (TrueOrder XML) file, the format the SelsaVio importer reads back:
 * an ordercollection element holding one order element per order, written one order at a time.
 */
public class OrderCollection2SelsaVioWriter extends Collection2FileExporter {
	private static final Logger log = Logger.getLogger(OrderCollection2SelsaVioWriter.class);

	/** The schema the importer validates against, served to it from the class path. */
	public static final String SCHEMA_LOCATION = "http://www.shipping-vendor.example/xml/TrueOrder.xsd";

	/** Custom fields written in elements of their own rather than among the custom fields. */
	private static final Set<String> OWN_ELEMENT_FIELDS = new HashSet<String>(Arrays.asList(
			Order.CustomNames.PO_NUMBER.getName(), Order.CustomNames.CUSTOMER_NUMBER.getName(),
			Order.CustomNames.CUSTOM_TERMS_AND_CONDITIONS.getName()));

	/**
	 * The id array passed to the constructor is kept as given and read only by call(); its order
	 * is the order of the order elements in the file.
	 */
	@NotNull
	private final long[] collection;

	/**
	 * @param outFile the file to write
	 * @param collection the true ids of the orders to write
	 */
	public OrderCollection2SelsaVioWriter(@NotNull File outFile, @NotNull long[] collection) {
		super(outFile);
		this.collection = collection;
		// Progress counts ids, not written orders. For three ids where one is not found, totalWork
		// is 3 and workDone still reaches 3.
		this.totalWork = collection.length;
	}

	/**
	 * Whether the boxes' label images go into the file. This writer writes the order data only,
	 * never label images, which is what exporters that turn labels off ask for.
	 */
	public void setExportLabels(boolean exportLabels) {
		// No setting is stored: true only logs a warning and false does nothing, so the output is
		// the same either way.
		if (exportLabels)
			log.warn("Label images are not written to SelsaVio files.");
	}

	@Override
	@Nullable
	public Object call() {
		// The stream stays null until it is opened, so the finally block closes only a stream that
		// was actually created.
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(target));
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.startDocument();
			Element root = DocumentHelper.createElement("ordercollection");
			root.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			// The xsi namespace is declared on the root so the noNamespaceSchemaLocation attribute
			// can carry the schema location.
			root.addAttribute(QName.get("noNamespaceSchemaLocation", "xsi", "http://www.w3.org/2001/XMLSchema-instance"), SCHEMA_LOCATION);
			// writeOpen writes only the start tag and writeClose only the end tag, so just one
			// order element is held in memory at a time instead of the whole document.
			writer.writeOpen(root);
			for (long id : collection) {
				// Cancellation is checked before each order. The loop breaks after acknowledging
				// it, and the closing tag is still written, so a cancelled export leaves a
				// well-formed file holding the orders done so far.
				if (isCancelling()) {
					acknowledgeCancel();
					break;
				}
				Order o = OrderBufferProvider.getInstance().getOrderBuffer().getOrderByPK(id);
				// An id with no order in the buffer is skipped without an element, but it still
				// counts toward workDone.
				if (o != null) {
					writer.write(orderElement(o));
				}
				workDone++;
			}
			writer.writeClose(root);
			writer.endDocument();
			writer.flush();
		} catch (Exception e) {
			// Any failure is stored for the caller and logged, not rethrown; call() returns null
			// in every case, so callers must check writeException.
			writeException = e;
			log.error(e, e);
		} finally {
			// finished is set on success, cancellation or failure alike, so anything waiting on it
			// is released.
			finished = true;
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.error(e, e);
				}
			}
		}
		return null;
	}

	@NotNull
	private static Element orderElement(@NotNull Order o) {
		Element order = DocumentHelper.createElement("order");
		// The source attribute is written only when the order's source is set.
		if (o.getSource().isSet()) {
			order.addAttribute("source", o.getSource().toString());
		}

		Element id = order.addElement("id");
		text(id, "primary_id", o.getId());
		text(id, "numerical_id", o.getOrderNumber());
		text(id, "readycloud_id", o.getReadyCloudId());
		text(id, "unique_id", o.getUniqueId());
		for (OrderAlias alias : o.getAliasesBag()) {
			text(id, "alias", alias.getAlias());
		}

		Element billing = order.addElement("billing");
		money(billing, "base_price", o.getSubTotal());
		money(billing, "shipping", o.getBilledShipCost());
		money(billing, "tax", o.getTax());
		money(billing, "total", o.getTotal());
		// The billing address element is always written, because address() adds it even for a null
		// address; only the origin section is skipped when there is no from address.
		address(billing, o.getBillingAddress(), "bill");
		text(billing, "po_number", o.getPoNumber());

		Element time = order.addElement("time");
		// order_time is always written from String.valueOf of the order date, unlike the optional
		// time fields beside it.
		time.addElement("order_time").setText(String.valueOf(o.getOrderDate()));
		text(time, "import_time", o.getImportTime());
		text(time, "ship_time", o.getShipTime());
		text(time, "future_ship_time", o.getFutureShipTime());
		DBDate printDate = o.getPrintDate();
		if (printDate.isSet()) {
			// print_time is in whole seconds: milliseconds divided by 1000 with integer division,
			// so 90,500 ms becomes 90.
			time.addElement("print_time").setText(String.valueOf(printDate.asDateTime().getMillis() / 1000));
		}

		Element shipData = order.addElement("ship_data");
		text(shipData, "ship_via", o.getShipVia());
		text(shipData, "ship_type", o.getShipType());
		address(shipData, o.getShippingAddress(), "destination");
		for (OrderBox box : o.getBoxes()) {
			boxElement(shipData, box);
		}

		OrderAddress from = o.getFromAddress();
		if (from != null) {
			address(order.addElement("origin"), from, "from");
		}

		text(order, "message", o.getMessage());
		text(order, "terms", o.getCustomTermsAndConditions());
		if (o.hasShipped()) {
			order.addElement("status").addElement("shipped");
		}
		// customer_number, terms and po_number carry the fields listed in OWN_ELEMENT_FIELDS,
		// which customFields() skips so they are not written twice.
		text(order, "customer_number", o.getCustomerNumber());
		money(order, "actual_shipcost", o.getActualShipCost());
		customFields(order, o.getCustomFieldsCopy());

		List<OrderRelation> relations = o.getChildRelations();
		if (!relations.isEmpty()) {
			Element rel = order.addElement("relations");
			for (OrderRelation relation : relations) {
				// The element name is the relation type's enum name in lower case, with the parent
				// and child unique ids as attributes.
				Element r = rel.addElement(relation.getRelationType().name().toLowerCase());
				r.addAttribute("parent", relation.getFromUniqueId().toString(""));
				r.addAttribute("child", relation.getToUniqueId().toString(""));
			}
		}
		return order;
	}

	private static void boxElement(@NotNull Element shipData, @NotNull OrderBox box) {
		Element b = shipData.addElement("box");
		text(b, "tracking_number", box.getTrackingNumber());

		DBLong containerId = box.getContainerID();
		// A container element is written only when the box has a container id and that id is found
		// in ContainerBuffer. An unknown id writes nothing.
		if (containerId.isSet()) {
			Container container = ContainerBuffer.getInstance().getContainerByPk(containerId.longValue());
			if (container != null) {
				Element c = b.addElement("container");
				text(c, "name", container.getName());
				text(c, "description", container.getDescription());
				length(c, "length", container.getLength());
				length(c, "width", container.getWidth());
				length(c, "height", container.getHeight());
			}
		}

		weight(b, "weight", box.getWeight());
		money(b, "actual_shipcost", box.getActualShipCost());

		OrderBoxShipOptions options = box.getShipOptions();
		if (options.isCod()) {
			Element cod = b.addElement("cod");
			money(cod, "amount", options.getCodAmount());
			Element payment = cod.addElement("acceptable_payment_type");
			// Only the two named payment types get their own element; any other value, including
			// ones added to the enum later, is written as cash.
			switch (options.getCodAcceptablePayment()) {
				case CASHIERS_CHECK_MONEY_ORDER:
					payment.addElement("cashiers_ck_or_mo");
					break;
				case PERSONAL_CHECK_CASHIERS_CHECK_MONEY_ORDER:
					payment.addElement("personal_ck_or_cashiers_ck_or_mo");
					break;
				default:
					payment.addElement("cash");
			}
			flag(cod, "add_shipping_charges", options.getCodAddShippingCost());
		}
		flag(b, "shipper_release", options.getShipperRelease());
		money(b, "declared_value", box.getDeclaredValue());
		money(b, "insured_value", box.getInsuredValue());
		text(b, "general_description", options.getGeneralDescription());

		DeliveryConfirmationType confirmation = options.getConfirmationType();
		// A null type and NOT_SET both write no delivery_confirmation. Any other type becomes a
		// child named by its lower-cased enum name.
		if (confirmation != null && confirmation != DeliveryConfirmationType.NOT_SET) {
			Element dc = b.addElement("delivery_confirmation");
			dc.addElement(confirmation.name().toLowerCase());
		}

		customFields(b, box.getCustomFieldsCopy());

		for (OrderItem item : box.getItems()) {
			Element i = b.addElement("item");
			text(i, "id", item.getItemId());
			text(i, "code", item.getPartNumber());
			text(i, "description", item.getDescription());
			text(i, "picklocation", item.getPickLocation());
			// quantity is always present: an unset quantity is written as 0, never left out.
			i.addElement("quantity").setText(String.valueOf(item.getQuantity().isSet() ? item.getQuantity().intValue() : 0));
			money(i, "unit_price", item.getUnitPrice());
			weight(i, "unit_weight", item.getUnitWeight());
			text(i, "url", item.getUrl());
			text(i, "origin_country_code", item.getOriginCountryCode());
			if (item.getJointProduction().isSet()) {
				// joint_production appears only when set, as the text true or false.
				i.addElement("joint_production").setText(String.valueOf(item.getJointProduction().isTrue()));
			}
			text(i, "commodity_code", item.getCommodityCode());
			text(i, "netcost_code", item.getNetcostCode());
			text(i, "netcost_begin_date", item.getNetcostBeginDate());
			text(i, "netcost_end_date", item.getNetcostEndDate());
			text(i, "producer_info_code", item.getProducerInfoCode());
			text(i, "preference_criteria_code", item.getPreferenceCriteriaCode());
			text(i, "scheduleb_commodity_code", item.getScheduleBCommodityCode());
			text(i, "export_type_code", item.getExportTypeCode());
		}
	}

	private static void address(@NotNull Element parent, @Nullable OrderAddress address, @NotNull String type) {
		Element a = parent.addElement("address");
		a.addAttribute("type", type);
		// The address element and its type attribute are added before this check, so a missing
		// address still leaves an empty address element.
		if (address == null) {
			return;
		}
		text(a, "company", address.getCompany());
		text(a, "name_first", address.getNameFirst());
		text(a, "name_last", address.getNameLast());
		text(a, "address1", address.getAddress1());
		text(a, "address2", address.getAddressApt());
		text(a, "city", address.getCity());
		text(a, "state", address.getState());
		text(a, "zip", address.getZip());
		text(a, "country", address.getCountryString());
		text(a, "phone", address.getPhone());
		text(a, "email", address.getEmail());
		flag(a, "residential_indicator", address.getResidential());
		flag(a, "validated", address.getValidated());
	}

	/**
	 * The custom_fields element is created lazily on the first field that passes the filter, so a
	 * list with nothing writable adds no empty element. Fields sharing a name are each written.
	 */
	private static void customFields(@NotNull Element parent, @NotNull List<? extends CustomField<?>> fields) {
		Element custom = null;
		for (CustomField<?> field : fields) {
			String name = field.getName().toString("");
			// A field is left out when its name is empty, when it is written in its own element
			// elsewhere, or when its value is unset.
			if (name.isEmpty() || OWN_ELEMENT_FIELDS.contains(name) || !field.getValue().isSet()) {
				continue;
			}
			if (custom == null) {
				custom = parent.addElement("custom_fields");
			}
			Element f = custom.addElement("field");
			f.addAttribute("name", name);
			f.setText(field.getValue().toString());
		}
	}

	/**
	 * This overload and the ones after it share one rule: a null or unset value adds no element at
	 * all, so readers must treat a missing element as unset.
	 */
	private static void text(@NotNull Element parent, @NotNull String name, @Nullable String value) {
		if (value != null) {
			parent.addElement(name).setText(value);
		}
	}

	private static void text(@NotNull Element parent, @NotNull String name, @NotNull DBString value) {
		if (value.isSet()) {
			parent.addElement(name).setText(value.toString());
		}
	}

	private static void text(@NotNull Element parent, @NotNull String name, @NotNull DBLong value) {
		if (value.isSet()) {
			parent.addElement(name).setText(String.valueOf(value.longValue()));
		}
	}

	private static void money(@NotNull Element parent, @NotNull String name, @NotNull DBMoney value) {
		if (value.isSet()) {
			Element e = parent.addElement(name);
			e.addAttribute("currency", value.getCurrencyCode());
			// toPlainString keeps amounts out of exponent notation, so an amount held as 1E+2 is
			// written as 100, with its currency as an attribute.
			e.setText(value.getAmount().getValue().toPlainString());
		}
	}

	private static void weight(@NotNull Element parent, @NotNull String name, @NotNull DBWeight value) {
		if (value.isSet()) {
			Element e = parent.addElement(name);
			// Weights are always converted to pounds and labelled with that unit's abbreviation,
			// whatever unit they were stored in.
			e.addAttribute("units", DBWeight.Unit.LBS.getAbbreviation());
			e.setText(value.getValue(DBWeight.Unit.LBS).toPlainString());
		}
	}

	private static void length(@NotNull Element parent, @NotNull String name, @NotNull DBLength value) {
		if (value.isSet()) {
			Element e = parent.addElement(name);
			// Container lengths are always converted to inches and labelled with that unit's
			// abbreviation.
			e.addAttribute("units", DBLength.Unit.IN.getAbbreviation());
			e.setText(value.getValue(DBLength.Unit.IN).toPlainString());
		}
	}

	/**
	 * A flag element with enabled="true" or "false"; nothing when the value is unset.
	 */
	private static void flag(@NotNull Element parent, @NotNull String name, @NotNull DBBoolean value) {
		// An unset value writes no element, so readers cannot tell unset from absent.
		if (value.isSet()) {
			parent.addElement(name).addAttribute("enabled", String.valueOf(value.isTrue()));
		}
	}
}
