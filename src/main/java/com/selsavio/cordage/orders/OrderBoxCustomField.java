package com.selsavio.cordage.orders;

import com.selsavio.cordage.model.DatabaseModelEntryMeta;
import com.selsavio.cordage.util.dbtypes.DBInt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A custom field of a box, one row of the box_custom_fields table.
 */
public class OrderBoxCustomField extends CustomField<OrderBoxCustomField> {
	/**
	 * trueid and boxnumber must stay at index 1 and 2, the peer relies on it.
	 */
	public static final DatabaseModelEntryMeta<OrderBoxCustomField> META = new DatabaseModelEntryMeta<OrderBoxCustomField>("box_custom_fields",
			new String[] { "internalid", "trueid", "boxnumber", "name", "value", "lcos_link", "updated_at" },
			new String[] { "-Pk", "-trueid", "-boxNumber", "name", "value", "-lcosLink", "-updatedAt" },
			OrderBoxCustomField.class);

	/**
	 * Mapped to the boxnumber column through the boxNumber property named in META, so renaming the
	 * field or the property means changing both.
	 */
	@NotNull
	private DBInt boxNumber = DBInt.of();

	public OrderBoxCustomField() {
	}

	public OrderBoxCustomField(@NotNull String name, @Nullable String value) {
		super(name, value);
	}

	@NotNull
	public DBInt getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(@NotNull DBInt boxNumber) {
		// willSet runs before the assignment so it still sees the old number.
		willSet("boxNumber", this.boxNumber, boxNumber);
		this.boxNumber = boxNumber;
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<OrderBoxCustomField> getMeta() {
		return META;
	}
}
