package com.selsavio.cordage.printing;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Names the files orders' forms are saved in: by order number or by primary id, as the form
 * naming setting says, made unique within the folder.
 */
public class FileNameGenerator {

	private FileNameGenerator() {
	}

	/**
	 * A file in the folder, not yet existing, named after the order: "1001.pdf", or "1001-2.pdf"
	 * when that exists.
	 *
	 * @param extension the extension with its dot, for example ".pdf"
	 */
	@NotNull
	public static File getUniqueFileForOrder(@NotNull Order order, @NotNull File folder, @NotNull String extension) {
		String base = null;
		if (Preferences.get(RegistryKey.SETTINGS_FORM_NAME) == Preferences.FormNamingStyle.ORDER_NUMBER) {
			DBString number = order.getOrderNumberString();
			base = number.isSet() && !number.isEmpty() ? number.toString() : null;
		}
		if (base == null) {
			base = order.getId();
		}
		// An order with neither number nor id gets "order" as its base.
		if (base == null || base.trim().isEmpty()) {
			base = "order";
		}
		// Each run of characters that are illegal in file names, or of whitespace, becomes one
		// underscore. For example, "A 1/2" becomes "A_1_2".
		base = base.trim().replaceAll("[\\\\/:*?\"<>|\\s]+", "_");

		File file = new File(folder, base + extension);
		// Counts up from 2 until the name is free.
		for (int n = 2; file.exists(); n++) {
			file = new File(folder, base + "-" + n + extension);
		}
		return file;
	}
}
