package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntryMeta;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom field of an order, one row of the custom_fields table.
 */
public class OrderCustomField extends CustomField<OrderCustomField> {
	/**
	 * trueid must stay at index 1, the peer relies on it.
	 */
	public static final DatabaseModelEntryMeta<OrderCustomField> META = new DatabaseModelEntryMeta<OrderCustomField>("custom_fields",
			new String[] { "internalid", "trueid", "name", "value", "lcos_link", "updated_at" },
			new String[] { "-Pk", "-trueid", "name", "value", "-lcosLink", "-updatedAt" },
			OrderCustomField.class);

	public OrderCustomField() {
	}

	/**
	 * name is required and value may be null; both go to CustomField.
	 */
	public OrderCustomField(@NotNull String name, @Nullable String value) {
		super(name, value);
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderCustomField> getMeta() {
		// Every instance shares META, so all map to the custom_fields columns listed above.
		return META;
	}
}
