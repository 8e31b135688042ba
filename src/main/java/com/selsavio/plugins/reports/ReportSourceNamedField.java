package com.selsavio.plugins.reports;

import net.sf.jasperreports.engine.design.JRDesignField;

import org.jetbrains.annotations.NotNull;

/**
 * A field a report data source offers to the report designer: the internal name the data source
 * answers to, the title shown for it, and the class of its values.
 */
public class ReportSourceNamedField extends JRDesignField {
	private static final long serialVersionUID = 1L;

	/**
	 * @param description the title of the field
	 * @param name the name the data source reads the field by
	 * @param valueClass the class of the values
	 * @param valueClassName the name of that class
	 */
	public ReportSourceNamedField(@NotNull String description, @NotNull String name, @NotNull Class<?> valueClass,
			@NotNull String valueClassName) {
		setDescription(description);
		setName(name);
		setValueClass(valueClass);
		setValueClassName(valueClassName);
	}
}
