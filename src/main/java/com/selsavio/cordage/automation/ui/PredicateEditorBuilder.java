package com.selsavio.cordage.automation.ui;

import com.selsavio.orders.scripting.PredicateEditorBooleanProperty;
import com.selsavio.orders.scripting.PredicateEditorDateProperty;
import com.selsavio.orders.scripting.PredicateEditorDateTimeProperty;
import com.selsavio.orders.scripting.PredicateEditorDynamicProperty;
import com.selsavio.orders.scripting.PredicateEditorEditableProperty;
import com.selsavio.orders.scripting.PredicateEditorIntegerProperty;
import com.selsavio.orders.scripting.PredicateEditorLengthProperty;
import com.selsavio.orders.scripting.PredicateEditorMoneyProperty;
import com.selsavio.orders.scripting.PredicateEditorWeightProperty;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.ScriptingProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Adds the row templates of scripting properties to a predicate editor. Each kind of property
 * calls the method for its own kind, so the editor offers the operators and value editor that fit.
 */
public interface PredicateEditorBuilder {

	/**
	 * Java picks an overload by the argument's compile-time type. A specific property held in a
	 * ScriptingProperty variable therefore reaches this general method, so each kind of property
	 * calls the overload for itself.
	 */
	void addRowTemplate(@NotNull ScriptingProperty property);

	void addRowTemplate(@NotNull PredicateEditorBooleanProperty property);

	void addRowTemplate(@NotNull PredicateEditorDateProperty property);

	void addRowTemplate(@NotNull PredicateEditorDateTimeProperty property);

	void addRowTemplate(@NotNull PredicateEditorDynamicProperty property);

	void addRowTemplate(@NotNull PredicateEditorEditableProperty property);

	void addRowTemplate(@NotNull PredicateEditorIntegerProperty property);

	void addRowTemplate(@NotNull PredicateEditorLengthProperty property);

	void addRowTemplate(@NotNull PredicateEditorMoneyProperty property);

	void addRowTemplate(@NotNull PredicateEditorWeightProperty property);

	void addRowTemplate(@NotNull SHIP_VIA property);

	/**
	 * A row whose values are picked from the property's known values.
	 */
	void addReadOnlyRowTemplate(@NotNull ScriptingProperty property);

	/**
	 * These helpers build rows by the kind of value rather than by the property's class. Overloads
	 * for different property classes can share one row layout through them.
	 */
	void addBooleanRowTemplate(@NotNull ScriptingProperty property);

	void addEditableRowTemplate(@NotNull ScriptingProperty property);

	void addNumericRowTemplate(@NotNull ScriptingProperty property);
}
