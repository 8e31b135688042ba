package com.selsavio.cordage.shipsurance;

import com.selsavio.cordage.insurance.InsuranceTypeProvider;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.shipsurance.rates.InsuranceRates;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.MessageConsoleProvider;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.CoreOrderBoxService;
import com.selsavio.orders.CoreOrderService;
import com.selsavio.orders.OrderAddress;
import com.selsavio.orders.OrderBoxService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Insurance of shipped boxes through Shipsurance: boxes whose insurance type is this one are
 * recorded under the module's policy with their insured value, and can be voided again.
 * Registered as an insurance type while its module runs.
 */
public class ShipsuranceInsurance implements InsuranceTypeProvider {
	private static final Logger log = Logger.getLogger(ShipsuranceInsurance.class);

	public static final String USE_BY_DEFAULT = "USE_BY_DEFAULT";
	public static final String INCLUDE_SUBTOTAL = "INCLUDE_SUBTOTAL_AS_INSURANCE_VALUE";
	public static final String INCLUDE_SHIPPING_AND_HANDLING = "INCLUDE_SHIPPING_AND_HANDLING_IN_INSURANCE_VALUE";
	public static final String USE_ITEM_DESCRIPTION_FOR_BOX = "USE_ITEM_DESCRIPTION_FOR_BOX";

	@NotNull
	private final ShipsuranceModule module;
	@NotNull
	private final InsuranceRates rates;

	public ShipsuranceInsurance(@NotNull ShipsuranceModule module) {
		this.module = module;
		this.rates = new InsuranceRates(module);
	}

	/** @return the name boxes carry as their insurance type when insured by this insurance */
	@NotNull
	@Override
	public String getInsuranceType() {
		return "Shipsurance";
	}

	/**
	 * @return what the insured value of a box is taken from, for boxes without a value of their own
	 */
	@NotNull
	@Override
	public DBString getInsuranceValueIndicator(@NotNull OrderBox box) {
		String value = isIncludeSubTotalSaleAsInsuredValue() ? "Subtotal" : "Declared Value";
		return DBString.of(isIncludeShippingAndHandlingInInsuranceValue() ? value + " + S&H" : value);
	}

	@NotNull
	public InsuranceRates getRates() {
		return rates;
	}

	/** Whether shipped boxes are insured as they ship. */
	public boolean isUsedByDefault() {
		return Boolean.parseBoolean(module.getSetting(USE_BY_DEFAULT));
	}

	public void setUseByDefault(boolean use) {
		module.setSetting(USE_BY_DEFAULT, String.valueOf(use));
	}

	/** Whether the insured value is the box's share of the order's subtotal instead of its declared value. */
	public boolean isIncludeSubTotalSaleAsInsuredValue() {
		return Boolean.parseBoolean(module.getSetting(INCLUDE_SUBTOTAL));
	}

	public void setIncludeSubtotalAsInsuranceValue(boolean include) {
		module.setSetting(INCLUDE_SUBTOTAL, String.valueOf(include));
	}

	/** Whether the box's share of the shipping and handling is added to the insured value. */
	public boolean isIncludeShippingAndHandlingInInsuranceValue() {
		return Boolean.parseBoolean(module.getSetting(INCLUDE_SHIPPING_AND_HANDLING));
	}

	public void setIncludeShippingAndHandlingInInsuranceValue(boolean include) {
		module.setSetting(INCLUDE_SHIPPING_AND_HANDLING, String.valueOf(include));
	}

	/** Whether the recorded package description lists the box's items. */
	public boolean isUseItemDescriptionForBox() {
		return Boolean.parseBoolean(module.getSetting(USE_ITEM_DESCRIPTION_FOR_BOX));
	}

	public void setUseItemDescriptionForBox(boolean use) {
		module.setSetting(USE_ITEM_DESCRIPTION_FOR_BOX, String.valueOf(use));
	}

	/**
	 * Records the shipped, not yet insured boxes of the orders whose insurance type is this one.
	 *
	 * @param asShipped true when called as the orders ship: nothing is insured unless the insurance
	 * is used by default
	 */
	public void insureOrders(@NotNull long[] orderIds, boolean asShipped) {
		if (asShipped && !isUsedByDefault())
			return;
		ShipsuranceService service = new ShipsuranceService(module.getEnvironment());
		for (long id : orderIds) {
			Order order = OrderBuffer.getInstance().getAndLockOrderByPk(id);
			if (order == null)
				continue;
			try {
				int boxCount = order.getBoxes().length;
				for (OrderBox box : order.getBoxes()) {
					ShipsuranceOrderBox insured = new ShipsuranceOrderBox(box);
					if (!getInsuranceType().equals(CoreOrderBoxService.getEffectiveInsuranceType(box).toString())
							|| insured.getInsuranceTransactionId().isNotEmpty())
						continue;
					String trackingNumber = CoreUtil.trimmedText(OrderBoxService.getEffectiveTrackingNumber(box));
					if (trackingNumber.isEmpty())
						continue;
					insure(service, order, box, trackingNumber, boxCount);
				}
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
		}
	}

	private void insure(@NotNull ShipsuranceService service, @NotNull Order order, @NotNull OrderBox box,
	                    @NotNull String trackingNumber, int boxCount) {
		ShipsuranceOrderBox insured = new ShipsuranceOrderBox(box);
		Map<String, String> values = ShipsuranceService.values();
		values.put("extPolicyId", module.getPolicyNo().toString(""));
		values.put("personEmail", module.getEmailId().toString(""));
		values.put("trackingNumber", trackingNumber);
		values.put("declaredValue", getInsuredValue(order, box, boxCount).setScale(2, RoundingMode.HALF_UP).toPlainString());
		values.put("shipmentDate", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));
		values.put("carrierName", CoreUtil.trimmedText(CoreOrderService.getModulesShipVia(order)));
		values.put("packageDescription", isUseItemDescriptionForBox() ? CoreUtil.trimmedText(OrderBoxService.getItemDescriptions(box)) : null);
		OrderAddress to = order.getShippingAddress();
		if (to != null) {
			values.put("consigneeFullName", (CoreUtil.trimmedText(to.getNameFirst()) + " " + CoreUtil.trimmedText(to.getNameLast())).trim());
			values.put("consigneeCity", CoreUtil.trimmedText(to.getCity()));
			values.put("consigneeState", CoreUtil.trimmedText(to.getState()));
			values.put("consigneePostalCode", CoreUtil.trimmedText(to.getZip()));
			values.put("consigneeCountry", CoreUtil.trimmedText(to.getCountryString()));
		}
		try {
			ShipsuranceService.Reply reply = service.post("dsi_recordShipment.aspx", values);
			if (reply.isSuccess()) {
				insured.setInsuranceTransactionId(reply.field(1));
				insured.setInsuranceStatus(ShipsuranceOrderBox.STATUS_INSURED);
			} else {
				insured.setInsuranceStatus("Error: " + reply.getMessage());
				report("Order " + order + " could not be insured: " + reply.getMessage());
			}
		} catch (IOException e) {
			log.error(e, e);
			report("Order " + order + " could not be insured: " + e.getMessage());
		}
	}

	/**
	 * The box's own insured value when it has one; else its declared value, or its share of the
	 * order's subtotal, plus its share of the shipping and handling when that is included.
	 */
	@NotNull
	private BigDecimal getInsuredValue(@NotNull Order order, @NotNull OrderBox box, int boxCount) {
		if (box.getInsuredValue().isSet())
			return box.getInsuredValue().getAmount().getValue();
		BigDecimal boxes = BigDecimal.valueOf(Math.max(boxCount, 1));
		BigDecimal value = isIncludeSubTotalSaleAsInsuredValue()
				? amount(CoreOrderService.getEffectiveSubTotal(order)).divide(boxes, 2, RoundingMode.HALF_UP)
				: amount(OrderBoxService.getEffectiveDeclaredValue(box));
		if (isIncludeShippingAndHandlingInInsuranceValue())
			value = value.add(amount(CoreOrderService.getEffectiveShippingAndHandling(order)).divide(boxes, 2, RoundingMode.HALF_UP));
		return value;
	}

	/**
	 * Voids the recorded insurance of the boxes of the orders.
	 */
	public void voidOrders(@NotNull long[] orderIds) {
		ShipsuranceService service = new ShipsuranceService(module.getEnvironment());
		for (long id : orderIds) {
			Order order = OrderBuffer.getInstance().getAndLockOrderByPk(id);
			if (order == null)
				continue;
			try {
				for (OrderBox box : order.getBoxes()) {
					ShipsuranceOrderBox insured = new ShipsuranceOrderBox(box);
					DBString transactionId = insured.getInsuranceTransactionId();
					if (transactionId.isEmpty())
						continue;
					Map<String, String> values = ShipsuranceService.values();
					values.put("extPolicyId", module.getPolicyNo().toString(""));
					values.put("personEmail", module.getEmailId().toString(""));
					values.put("recordedShipmentId", transactionId.toString());
					try {
						ShipsuranceService.Reply reply = service.post("dsi_voidRecordedShipment.aspx", values);
						if (reply.isSuccess()) {
							insured.setInsuranceTransactionId(null);
							insured.setInsuranceStatus(ShipsuranceOrderBox.STATUS_VOIDED);
						} else {
							report("The insurance of order " + order + " could not be voided: " + reply.getMessage());
						}
					} catch (IOException e) {
						log.error(e, e);
						report("The insurance of order " + order + " could not be voided: " + e.getMessage());
					}
				}
			} finally {
				OrderBuffer.getInstance().releaseOrderLock(order);
			}
		}
	}

	private void report(@NotNull String line) {
		MessageConsoleProvider.getInstance().getMessageConsole().addMessage("Shipping Warnings", getInsuranceType(), line);
	}

	@NotNull
	private static BigDecimal amount(@Nullable DBMoney money) {
		return money != null && money.isSet() ? money.getAmount().getValue() : BigDecimal.ZERO;
	}
}
