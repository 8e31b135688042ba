package com.selsavio.orders;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.insurance.InsuranceTypeProvider;
import com.selsavio.cordage.insurance.InsuranceTypeProviders;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.DeliveryConfirmationType;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.orders.RatesInfo;
import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of a box that are derived from its items, its package size and the settings when the box
 * does not hold them itself.
 */
public class CoreOrderBoxService {

	/**
	 * Custom field of a box naming the insurance the box is insured with.
	 */
	public static final String INSURANCE_TYPE_CUSTOM_NAME = "INSURANCE_TYPE";

	/**
	 * The weight of the items in the box plus the weight of its package; unset when no item has
	 * a weight.
	 */
	@NotNull
	public static DBWeight calculateWeight(@NotNull OrderBox box) {
		// sum starts unset, and the first set weight replaces it rather than being added to it.
		// Example: items of 2 lb and 3 lb in a 0.5 lb package give 5.5 lb.
		DBWeight sum = DBWeight.of();
		for (OrderItem item : box.getItems()) {
			DBWeight w = item.getTotalEffectiveWeight();
			if (w.isSet()) {
				sum = sum.isSet() ? sum.plus(w) : w;
			}
		}
		// The package weight is added only when some item has a weight. A box whose items have no
		// weight stays unset instead of weighing its package alone.
		if (!sum.isSet()) {
			return sum;
		}
		Container container = getEffectiveContainer(box);
		if (container != null && container.getWeight().isSet()) {
			sum = sum.plus(container.getWeight());
		}
		return sum;
	}

	/**
	 * The weight entered for the box, else its calculated weight.
	 */
	@NotNull
	public static DBWeight getEffectiveWeight(@NotNull OrderBox box) {
		return box.getWeight().isSet() ? box.getWeight() : calculateWeight(box);
	}

	/**
	 * The package size of the box, else the default package size; null when there is neither.
	 */
	@Nullable
	public static Container getEffectiveContainer(@NotNull OrderBox box) {
		// A container id that finds no container falls back to the default, the same as having no
		// id.
		ContainerBuffer buffer = ContainerBuffer.getInstance();
		if (box.getContainerID().isSet()) {
			Container container = buffer.getContainerByPk(box.getContainerID().longValue());
			if (container != null) {
				return container;
			}
		}
		return buffer.getDefaultContainer();
	}

	/**
	 * Each dimension falls back on its own. A box may set its length and take its width and height
	 * from its package size, or get an unset length when there is no package size.
	 */
	@NotNull
	public static DBLength getEffectiveContainerLength(@NotNull OrderBox box) {
		if (box.getContainerLength().isSet()) return box.getContainerLength();
		Container container = getEffectiveContainer(box);
		return container != null ? container.getLength() : DBLength.of();
	}

	@NotNull
	public static DBLength getEffectiveContainerWidth(@NotNull OrderBox box) {
		if (box.getContainerWidth().isSet()) return box.getContainerWidth();
		Container container = getEffectiveContainer(box);
		return container != null ? container.getWidth() : DBLength.of();
	}

	@NotNull
	public static DBLength getEffectiveContainerHeight(@NotNull OrderBox box) {
		if (box.getContainerHeight().isSet()) return box.getContainerHeight();
		Container container = getEffectiveContainer(box);
		return container != null ? container.getHeight() : DBLength.of();
	}

	/**
	 * The declared value entered for the box, else what the declared value setting fills in.
	 */
	@NotNull
	public static DBMoney getEffectiveDeclaredValue(@NotNull OrderBox box) {
		if (box.getDeclaredValue().isSet()) {
			return box.getDeclaredValue();
		}
		// Only the items value setting fills in a value, and any other setting leaves it unset.
		// The sum covers every item of the box, discount lines included.
		if (Preferences.getInstance().getDeclaredValueFillingOption() == DeclaredValueOption.ITEMS_VALUE) {
			return CoreOrderItemService.getSumOfItemPrices(Arrays.asList(box.getItems()));
		}
		return DBMoney.of();
	}

	/**
	 * The description of goods entered for the box, else what the description setting fills in.
	 */
	@NotNull
	public static DBString getEffectiveGeneralDescription(@NotNull OrderBox box) {
		DBString description = box.getShipOptions().getGeneralDescription();
		if (description.isNotEmpty()) {
			return description;
		}
		// Under any other setting this returns the box's own empty description.
		if (Preferences.getInstance().getBoxDescriptionFillingOption() == GeneralDescriptionOption.ITEM_DESCRIPTIONS) {
			return DBString.of(getItemDescriptions(box), true);
		}
		return description;
	}

	/**
	 * The different descriptions of the items in the box, separated by commas.
	 */
	@NotNull
	public static String getItemDescriptions(@NotNull OrderBox box) {
		// The LinkedHashSet drops repeats and keeps first-seen order, and blank descriptions are
		// skipped. Example: "Mug", "Mug", "Cap" give "Mug, Cap".
		Set<String> descriptions = new LinkedHashSet<>();
		for (OrderItem item : box.getItems()) {
			String d = item.getEffectiveDescription().toString("").trim();
			if (!d.isEmpty()) {
				descriptions.add(d);
			}
		}
		return StringUtils.join(descriptions, ", ");
	}

	/**
	 * The items of the box that go on customs forms: all but discount lines.
	 */
	@NotNull
	public static List<OrderItem> getEffectiveInternationalItems(@NotNull OrderBox box) {
		List<OrderItem> items = new ArrayList<>();
		for (OrderItem item : box.getItems()) {
			// A zero price is not a discount, so free items stay on the customs form.
			if (!CoreOrderItemService.isEffectiveDiscount(item)) {
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * The tracking number of the box; unset for no box.
	 */
	@NotNull
	public static DBString getEffectiveTrackingNumber(@Nullable OrderBox box) {
		return box == null ? DBString.of() : box.getTrackingNumber();
	}

	/**
	 * The insurance the box is insured with, by name; unset when none is chosen.
	 */
	@NotNull
	public static DBString getEffectiveInsuranceType(@NotNull OrderBox box) {
		return DBString.of(box.getCustom(INSURANCE_TYPE_CUSTOM_NAME), true);
	}

	/**
	 * The provider of the box's insurance when it is not the carrier's own; null otherwise.
	 */
	@Nullable
	public static InsuranceTypeProvider getThirdPartyInsuranceTypeProvider(@NotNull OrderBox box) {
		// An unset or empty custom field means no third-party provider is looked up.
		DBString type = getEffectiveInsuranceType(box);
		if (type.isEmpty()) {
			return null;
		}
		return InsuranceTypeProviders.getInstance().getProvider(type.toString());
	}

	/**
	 * The delivery confirmations a box can be given.
	 */
	@NotNull
	public static DeliveryConfirmationType[] getDeliveryConfirmationTypes(@NotNull OrderBox box) {
		// Every type is offered whatever the box holds.
		return DeliveryConfirmationType.values();
	}

	/**
	 * The rates known for the box alone. No rates are kept per box, so the result says that none
	 * are available.
	 */
	@NotNull
	public static RatesInfo getRatesToDisplay(@Nullable OrderBox box) {
		// Since each box reports no rates, the order rates summed from boxes never hold a rate.
		return new RatesInfo(Collections.<Rate>emptyList(), null, "", "No rates available for this box.");
	}
}
