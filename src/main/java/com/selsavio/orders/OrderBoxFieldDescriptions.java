package com.selsavio.orders;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.util.dbtypes.DBBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Descriptions of the fields of a box.
 */
public class OrderBoxFieldDescriptions {

	/**
	 * Custom field of a box holding whether its description of goods replaces the item list.
	 */
	public static final String OVERRIDE_ITEMS_CUSTOM_NAME = "OVERRIDE_ITEMS";

	/**
	 * Whether the box's own description of goods is used in place of its items.
	 */
	@NotNull
	public static final FieldDescription overrideItemsField = FieldDescription.builder()
			.setDisplayName("Override Items")
			.setToolTip("Describe the contents with the box's description of goods instead of its items")
			.setEditorValueClass(Boolean.class)
			.setProperty(OVERRIDE_ITEMS_CUSTOM_NAME, DBBoolean.class)
			.setAccessor(new ValueAccessor<DBBoolean, OrderBox>() {
				@NotNull
				@Override
				public DBBoolean getValue(@NotNull OrderBox target) {
					// The flag is stored as text in the box's custom field and parsed back here.
					return DBBoolean.of(target.getCustom(OVERRIDE_ITEMS_CUSTOM_NAME));
				}

				@Override
				public void setValue(@NotNull OrderBox target, @Nullable DBBoolean value) {
					// A null or unset value removes the custom field instead of storing empty
					// text. Through the editor transformers an unchecked box arrives as false and
					// is stored, so only a null editor value clears it.
					target.setCustom(OVERRIDE_ITEMS_CUSTOM_NAME, value == null || !value.isSet() ? null : value.toString());
				}
			})
			.setEditorToPropertyTransformers(OrderFieldDescriptions.booleanToDBBoolean, OrderFieldDescriptions.dbBooleanToBoolean)
			.build();
}
