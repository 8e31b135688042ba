package com.selsavio.cordage.orders;

import com.selsavio.cordage.util.dbtypes.DBString;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Producer information of the NAFTA certificate of origin: whether the exporter is the producer
 * of the goods and, if not, what the origin statement relies on. The code is what the items and
 * part number tables store.
 */
public enum NaftaProducerInfoCode {
	/**
	 * The codes are what rows store; a row whose code no constant has is shown as its raw code.
	 */
	YES("Yes", "Yes - the exporter is the producer"),
	NO_1("No[1]", "No [1] - knowledge of whether the good qualifies"),
	NO_2("No[2]", "No [2] - reliance on the producer's written representation"),
	NO_3("No[3]", "No [3] - a certificate completed and signed by the producer");

	/**
	 * Turns a description (or a code) typed or picked by the user into the code as a DBString;
	 * unknown text is kept as typed, empty text gives unset.
	 */
	public static final Transformer codeFromDescriptionString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// Null and blank input store unset instead of an empty code.
			String text = o == null ? null : o.toString().trim();
			if (text == null || text.isEmpty()) {
				return DBString.of();
			}
			// Descriptions are tried before codes, and both ignore case; for example, "no[2]"
			// stores "No[2]".
			NaftaProducerInfoCode c = fromDescription(text);
			if (c == null) {
				c = fromCode(text);
			}
			// A known entry is stored in the constant's own spelling of the code.
			return DBString.of(c != null ? c.code : text);
		}
	};

	/**
	 * Turns a stored code (DBString or text) into its description; unknown codes are shown as they
	 * are.
	 */
	public static final Transformer descriptionFromCodeString = new Transformer() {
		@Override
		public Object transform(Object o) {
			// Null and unset read as empty text, which matches no code and comes back empty.
			String code = o instanceof DBString ? ((DBString) o).toString("") : (o == null ? "" : o.toString());
			NaftaProducerInfoCode c = fromCode(code.trim());
			// Without a match, the code is shown untrimmed, exactly as stored.
			return c != null ? c.description : code;
		}
	};

	@NotNull
	private final String code;
	@NotNull
	private final String description;

	NaftaProducerInfoCode(@NotNull String code, @NotNull String description) {
		this.code = code;
		this.description = description;
	}

	@Nullable
	private static NaftaProducerInfoCode fromCode(@NotNull String code) {
		for (NaftaProducerInfoCode c : values()) {
			if (c.code.equalsIgnoreCase(code)) {
				return c;
			}
		}
		return null;
	}

	@Nullable
	private static NaftaProducerInfoCode fromDescription(@NotNull String description) {
		for (NaftaProducerInfoCode c : values()) {
			if (c.description.equalsIgnoreCase(description)) {
				return c;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return description;
	}
}
