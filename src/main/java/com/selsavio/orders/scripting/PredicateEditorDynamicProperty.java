package com.selsavio.orders.scripting;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.shipping.ISOCountry;
import com.selsavio.cordage.util.dbtypes.DBString;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A property compared with a list of values (IN or NOT IN), picked from values that are looked
 * up when the row is shown.
 */
public class PredicateEditorDynamicProperty extends ScriptingProperty {

	/**
	 * Supplies the values a property can be given.
	 */
	public interface ValuesCallback {
		@NotNull
		List<String> getValues(String option);
	}

	public static final PredicateEditorDynamicProperty SHIP_TO_COUNTRY = new PredicateEditorDynamicProperty("SHIP_TO_COUNTRY",
			"Ship To Country", "ship_to_address.country", new ValuesCallback() {
				@NotNull
				@Override
				public List<String> getValues(String option) {
					// The option argument is not used. The known countries are read on each call,
					// not once when the class loads.
					return Arrays.asList(ISOCountry.getKnownCountries());
				}
			});

	@NotNull private final ValuesCallback valuesCallback;

	protected PredicateEditorDynamicProperty(@NotNull String name, @NotNull String description, @NotNull String column,
			@NotNull ValuesCallback valuesCallback) {
		// Values compare as text. With IN, the chosen values go into a quoted list, as textQuery
		// builds it.
		super(name, description, DBString.class, column);
		this.valuesCallback = valuesCallback;
	}

	@NotNull
	public ValuesCallback valuesCallback() {
		return valuesCallback;
	}

	@Override
	public void addRowTemplateToPredicateEditor(@NotNull PredicateEditorBuilder builder) {
		builder.addRowTemplate(this);
	}
}
