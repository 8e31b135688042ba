/*
 * Turns scripting properties into row templates on one PredicateEditor, the widget where users
 * compose comparison conditions. Each addRowTemplate overload chooses a template builder by
 * property type (boolean, date, date-time, integer, length, money, weight, free text, dynamic list
 * or fixed value list) and fixes the operators and comparison options that row offers. Most rows
 * take their left side from propertyNameToTitleMap, a one-entry map from property name to display
 * title. Fixed value lists come from allAvailableValuesForReadOnlyStringProperty or from the box
 * and item helpers. Ship-via and ship-type values are read from the available shipping systems
 * each time a template is built.
 */
package com.selsavio.ui.automation;

import com.selsavio.cordage.automation.ui.PredicateEditorBuilder;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.shipping.CoreShipHandler;
import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.orders.scripting.PredicateEditorBooleanProperty;
import com.selsavio.orders.scripting.PredicateEditorDateProperty;
import com.selsavio.orders.scripting.PredicateEditorDateTimeProperty;
import com.selsavio.orders.scripting.PredicateEditorDynamicProperty;
import com.selsavio.orders.scripting.PredicateEditorEditableProperty;
import com.selsavio.orders.scripting.PredicateEditorIntegerProperty;
import com.selsavio.orders.scripting.PredicateEditorLengthProperty;
import com.selsavio.orders.scripting.PredicateEditorMoneyProperty;
import com.selsavio.orders.scripting.PredicateEditorWeightProperty;
import com.selsavio.orders.scripting.SHIP_TYPE;
import com.selsavio.orders.scripting.SHIP_VIA;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.orders.scripting.box.ReadOnlyBoxProperty;
import com.selsavio.orders.scripting.item.ReadOnlyItemProperty;
import com.selsavio.shipping.ShipHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.predicateeditor.DateTimeRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.DynamicRightValuesRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.KeyPathWithTitleRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.LengthRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.MoneyRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.NumericRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.ReadOnlyAlternativeRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.ReadOnlyRowTemplateBuilder;
import org.eclipse.swt.predicateeditor.WeightRowTemplateBuilder;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;

public class PredicateEditorBuilderImpl implements PredicateEditorBuilder {

	/**
	 * Every template is registered on this one editor. The length, money and dynamic builders also
	 * receive it through withPredicateEditor.
	 */
	@NotNull private final PredicateEditor predicateEditor;

	public PredicateEditorBuilderImpl(@NotNull PredicateEditor predicateEditor) {
		this.predicateEditor = predicateEditor;
	}

	/* BEGIN - Framework Specific Methods */

    public void addRowTemplate(@NotNull ScriptingProperty property) {
        // The left side is keyed to ScriptingProperty.ORDER's name, titled with ORDER's
        // description. The right side is a free string compared with the MATCHES operator,
        // ignoring case and diacritics, with a direct modifier.
        HashMap<String, String> addressMap = new HashMap<>();
        addressMap.put(ScriptingProperty.ORDER.name, ScriptingProperty.ORDER.description);
        predicateEditor.addRowTemplate(new KeyPathWithTitleRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(addressMap)
                .withRightExpressionAttributeType(PredicateEditor.AttributeType.NSStringAttributeType)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(PredicateEditor.PredicateOperatorType.NSMatchesPredicateOperatorType))
                .withOptions(EnumSet.of(
                        PredicateEditor.ComparisonPredicateOption.NSCaseInsensitivePredicateOption,
                        PredicateEditor.ComparisonPredicateOption.NSDiacriticInsensitivePredicateOption))
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorBooleanProperty property) {
        // Gives a boolean right side. No operators or options are passed, so the builder's own
        // choices apply.
        predicateEditor.addRowTemplate(new KeyPathWithTitleRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withBooleanRightExpressionType()
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorDateProperty property) {
        // Offers equality and the four ordering comparisons on a date-only value, so a user can
        // express before, after or on a day. A not-equal operator is not included.
        predicateEditor.addRowTemplate(new DateTimeRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withRightExpressionAttributeType(PredicateEditor.AttributeType.NSDateAttributeType)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType))
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorDateTimeProperty property) {
        // Uses the same five operators as the date row, but the right side takes both a date and a
        // time of day.
        predicateEditor.addRowTemplate(new DateTimeRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withDateAndTimeRightExpressionType()
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType))
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorDynamicProperty property) {
        // The row is keyed by the property's name and description directly rather than through the
        // title map. Its right-side choices are fetched by calling the property's valuesCallback
        // with the option the builder supplies. The lambda defers that call to whenever the
        // builder invokes it, rather than computing the list now.
        predicateEditor.addRowTemplate(new DynamicRightValuesRowTemplateBuilder()
                .withLeftKeyPath(property.name())
                .withLeftKeyPathTitle(property.description())
                .withRightDynamicValuesCallback(opt -> property.valuesCallback().getValues(opt))
                .withPredicateEditor(predicateEditor)
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorEditableProperty property) {
        // Delegates to addEditableRowTemplate, so this overload and the generic entry point build
        // identical free-text rows.
        addEditableRowTemplate(property);
    }

    public void addRowTemplate(@NotNull PredicateEditorIntegerProperty property) {
        // Uses NumericRowTemplateBuilder with a 64-bit integer attribute type. Compare
        // addNumericRowTemplate, which builds an integer row with
        // KeyPathWithTitleRowTemplateBuilder instead.
        predicateEditor.addRowTemplate(new NumericRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withNumericRightExpressionType(PredicateEditor.AttributeType.NSInteger64AttributeType)
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorLengthProperty property) {
        // Offers the units listed by DBLength.Unit.getUnits() with the five ordering and equality
        // operators. The operator set matches the money and weight rows.
        predicateEditor.addRowTemplate(new LengthRowTemplateBuilder()
                .withUnits(DBLength.Unit.getUnits())
                .withPredicateEditor(predicateEditor)
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType))
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorMoneyProperty property) {
        // The currency choices are fixed to these four codes, whatever currencies the property's
        // values use.
        predicateEditor.addRowTemplate(new MoneyRowTemplateBuilder()
                .withCurrencies(Arrays.asList("USD", "CAD", "GBP", "EUR"))
                .withPredicateEditor(predicateEditor)
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType))
                .build());
    }

    public void addReadOnlyRowTemplate(@NotNull ScriptingProperty property) {
        List<String> availableValues;
        // Box and item properties are checked first and use their own value helpers. Any other
        // property goes to the generic getter, which throws UnsupportedOperationException unless
        // the property is the SHIP_VIA or SHIP_TYPE instance.
        if (property instanceof ReadOnlyBoxProperty) {
            availableValues = ReadOnlyBoxProperty.allAvailableValuesForReadyOnlyStringProperty(property);
        } else if (property instanceof ReadOnlyItemProperty) {
            availableValues = ReadOnlyItemProperty.allAvailableValuesForReadyOnlyStringProperty(property);
        } else {
            availableValues = allAvailableValuesForReadOnlyStringProperty(property);
        }
        // No row is added when there is nothing to choose, for example when no shipping systems
        // are available.
        if (availableValues.isEmpty()) return;

        // A pick-from-list row offering equal and not-equal, compared case- and
        // diacritic-insensitively.
        predicateEditor.addRowTemplate(new ReadOnlyRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withRightExpressions(availableValues)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType))
                .withOptions(EnumSet.of(
                        PredicateEditor.ComparisonPredicateOption.NSCaseInsensitivePredicateOption,
                        PredicateEditor.ComparisonPredicateOption.NSDiacriticInsensitivePredicateOption))
                .build());
    }

    public void addRowTemplate(@NotNull PredicateEditorWeightProperty property) {
        // Mirrors the length row, but takes its units from DBWeight.Unit.getUnits().
        predicateEditor.addRowTemplate(new WeightRowTemplateBuilder()
                .withUnits(DBWeight.Unit.getUnits())
                .withPredicateEditor(predicateEditor)
                .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSLessThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSLessThanOrEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSGreaterThanOrEqualToPredicateOperatorType))
                .build());
    }

    public void addRowTemplate(@NotNull SHIP_VIA property) {
        // The title map and the ship-via list are computed once and shared, so both rows below
        // offer the same key path and the same systems.
        HashMap<String, String> keyPathToTitleMap = propertyNameToTitleMap(property);
        List<String> shipVias = allAvailableValuesForReadOnlyStringProperty(property);

        // Unlike addReadOnlyRowTemplate, no check for an empty list is made here. Both rows are
        // added even when no shipping systems are available.
        predicateEditor.addRowTemplate(new ReadOnlyRowTemplateBuilder()
                .withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap)
                .withRightExpressions(shipVias)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType))
                .withOptions(EnumSet.of(
                        PredicateEditor.ComparisonPredicateOption.NSCaseInsensitivePredicateOption,
                        PredicateEditor.ComparisonPredicateOption.NSDiacriticInsensitivePredicateOption))
                .build());

        // The second row receives the same ship-via list through withAlternativeTo. It uses the
        // same title map, modifier, operators and options as the first row.
        predicateEditor.addRowTemplate(new ReadOnlyAlternativeRowTemplateBuilder()
                .withAlternativeTo(shipVias)
                .withLeftExpressionsForKeyPathWithTitle(keyPathToTitleMap)
                .withModifier(PredicateEditor.ComparisonPredicateModifier.NSDirectPredicateModifier)
                .withOperators(EnumSet.of(
                        PredicateEditor.PredicateOperatorType.NSEqualToPredicateOperatorType,
                        PredicateEditor.PredicateOperatorType.NSNotEqualToPredicateOperatorType))
                .withOptions(EnumSet.of(
                        PredicateEditor.ComparisonPredicateOption.NSCaseInsensitivePredicateOption,
                        PredicateEditor.ComparisonPredicateOption.NSDiacriticInsensitivePredicateOption))
                .build());
    }

    /* END - Framework Specific Methods */


    /* BEGIN - Convenience methods */

	@NotNull
    public HashMap<String, String> propertyNameToTitleMap(@NotNull ScriptingProperty prop) {
		// A fresh map is built on each call, so a builder that keeps or changes one map does not
		// affect another row's map.
		HashMap<String, String> propMap = new HashMap<>();
		propMap.put(prop.name(), prop.description());
		return propMap;
	}

	/**
	 * Builds the same row as the PredicateEditorBooleanProperty overload, but accepts any
	 * ScriptingProperty.
	 */
	public void addBooleanRowTemplate(@NotNull ScriptingProperty property) {
        predicateEditor.addRowTemplate(
                new KeyPathWithTitleRowTemplateBuilder()
                        .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                        .withBooleanRightExpressionType()
                        .build()
        );
    }

	/**
	 * The right side is a free string. No operators or options are passed, so the builder's own
	 * choices apply.
	 */
	public void addEditableRowTemplate(@NotNull ScriptingProperty property) {
        predicateEditor.addRowTemplate(
                new KeyPathWithTitleRowTemplateBuilder()
                        .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                        .withStringRightExpressionType()
                        .build()
        );
    }

	/**
	 * The right side uses the integer expression type of KeyPathWithTitleRowTemplateBuilder and
	 * accepts any ScriptingProperty.
	 */
	public void addNumericRowTemplate(@NotNull ScriptingProperty property) {
        predicateEditor.addRowTemplate(
                new KeyPathWithTitleRowTemplateBuilder()
                        .withLeftExpressionsForKeyPathWithTitle(propertyNameToTitleMap(property))
                        .withIntegerRightExpressionType()
                        .build()
        );
    }

	@NotNull
	public static List<String> allAvailableValuesForReadOnlyStringProperty(@NotNull ScriptingProperty property) {
		// Matches by identity against the instance() singletons, so only those exact objects
		// select a branch. Every other property reaches the exception.
		if (property == SHIP_VIA.instance()) {
			// Arrays.asList returns a fixed-size list backed by the array, so callers cannot add
			// to or remove from it.
			return Arrays.asList(CoreShipHandler.getAvailableShipSystems());
		} else if (property == SHIP_TYPE.instance()) {
			ArrayList<String> shipTypes = new ArrayList<>();
			// For each available ship system, the primary shipping module's ship types are
			// appended as display strings in system order. For example, two systems with three and
			// two types give five entries. Repeats are kept because an ArrayList does not
			// deduplicate.
			String[] shipVias = CoreShipHandler.getAvailableShipSystems();
			for (String shipVia : shipVias) {
				ShippingModule res = ShipHandler.getPrimaryShippingModuleFor(DBString.of(shipVia));
				shipTypes.addAll(Arrays.asList(ShipType.toDisplayStrings(res.getAllShipTypes())));
			}
			return shipTypes;
		} else {
			// The message names the unsupported property, so a caller can see which property has
			// no value getter.
			throw new UnsupportedOperationException(String.format("Available value getter not implemented for '%s'", property.name()));
		}
	}

}
