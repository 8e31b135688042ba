/*
 * Builds one predicate editor for the whole class and checks the text it writes against its own
 * reading and against the order search's SQL builder. createEditor adds a compound row template
 * and the row templates of four order properties through PredicateEditorBuilderImpl, then calls
 * setRowTemplates. Each test sets a predicate from text and reads it back on the UI thread, and
 * disposeEditor disposes the shell that holds the editor. The search side parses the written text
 * with the ANTLR lexer and parser and asks AutomationSqlBuilderVisitor for the where clause.
 */
package com.selsavio.ui.automation;

import static org.junit.Assert.assertEquals;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.orders.scripting.ORDER_DATE;
import com.selsavio.orders.scripting.PredicateEditorEditableProperty;
import com.selsavio.orders.scripting.PredicateEditorIntegerProperty;
import com.selsavio.orders.scripting.PredicateEditorWeightProperty;
import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.plugins.scripting.automation.AutomationSqlBuilderVisitor;

import java.util.EnumSet;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.predicateeditor.CompoundPredicateEditorRowTemplateBuilder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.PredicateEditor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The predicate editor of saved searches and rule filters, with the rows of some order
 * properties, reading a saved predicate and writing it back.
 */
public class PredicateEditorBuilderImplTest {

	/**
	 * Shared by all tests and set once on the UI thread; each test replaces its predicate before
	 * reading, so none depends on another's state.
	 */
	private static PredicateEditor editor;

	@BeforeClass
	public static void createEditor() throws Exception {
		BehindLicenceCheck.start();
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// A new shell, never opened, serves as the editor's parent.
				editor = new PredicateEditor(new Shell(SwtThread.getDisplay()), SWT.NONE);
				// All compound types are allowed, so the nested and negated predicates below can
				// be read.
				editor.addRowTemplate(new CompoundPredicateEditorRowTemplateBuilder()
						.withCompoundTypes(EnumSet.allOf(PredicateEditor.CompoundPredicateType.class)).build());
				PredicateEditorBuilderImpl builder = new PredicateEditorBuilderImpl(editor);
				for (ScriptingProperty property : new ScriptingProperty[] { PredicateEditorIntegerProperty.ORDER_NUMBER,
						ORDER_DATE.instance(), PredicateEditorEditableProperty.SHIP_TO_CITY, PredicateEditorWeightProperty.BOX_WEIGHT }) {
					// Each property adds its own row template through the builder.
					property.addRowTemplateToPredicateEditor(builder);
				}
				// Called only after every template has been added.
				editor.setRowTemplates();
			}
		});
	}

	@AfterClass
	public static void disposeEditor() {
		SwtThread.syncExec(new Runnable() {
			public void run() {
				// Disposing the shell disposes the editor along with it.
				editor.getShell().dispose();
			}
		});
	}

	/**
	 * Sets the editor from the saved text and gives back what it writes; the array carries the
	 * value out of the runnable.
	 */
	private static String roundTrip(final String saved) {
		final String[] written = new String[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				editor.setPredicateWithFormat(saved);
				written[0] = editor.getPredicate().predicateFormat();
			}
		});
		return written[0];
	}

	@Test
	public void aSavedPredicateIsWrittenBackAsItWasRead() {
		// OR with a nested AND, the [cd] modifier and a numeric comparison must all survive the
		// round trip unchanged.
		String nested = "ORDER_NUMBER > 10 OR (SHIP_TO_CITY ==[cd] \"Paris\" AND ORDER_NUMBER < 5)";
		// Weights and dates are written as quoted WEIGHT(...) and DATE(...) literals, and the text
		// must come back character for character, including the space before the closing
		// parenthesis.
		String negated = "NOT ((BOX_WEIGHT < \"WEIGHT('2.5 lbs')\" OR ORDER_DATE >= \"DATE('2024-01-02T00:00:00+00:00')\")"
				+ " OR FALSEPREDICATE )";

		assertEquals(nested, roundTrip(nested));
		assertEquals(negated, roundTrip(negated));
	}

	@Test
	public void whatTheEditorWritesTheOrderSearchReads() {
		// Written here with "lb"; whatever form the editor writes the unit in, the search must be
		// able to read it.
		String written = roundTrip("NOT ((BOX_WEIGHT < \"WEIGHT('2.5 lb')\" OR SHIP_TO_CITY == \"Paris\") OR FALSEPREDICATE )");

		AutomationPredicateParser parser = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(written))));
		AutomationPredicateParser.StartContext start = parser.start();
		AutomationSqlBuilderVisitor visitor = new AutomationSqlBuilderVisitor();
		visitor.visit(start);
		// 2.5 lb becomes 1133.980925, which is 2.5 × 453.59237 grams per pound. The archived and
		// namespace conditions come first, and the FALSEPREDICATE branch leaves no term in the
		// clause.
		assertEquals("(archived = 0) AND (namespace = '') AND ( NOT ((any_random_box.weight < 1133.980925"
				+ " OR ship_to_address.city = 'Paris')))", visitor.getSearchSet(start.predicate()).getWhere());
	}

	@Test
	public void aTypedQuoteIsSavedSoTheSearchAndTheEditorReadItBack() {
		final String[] written = new String[1];
		SwtThread.syncExec(new Runnable() {
			public void run() {
				editor.setPredicateWithFormat("SHIP_TO_CITY ==[cd] \"Paris\" OR FALSEPREDICATE");
				// Finds the text box showing the city, so the edit goes into that row's own field.
				Text city = textShowing(editor, "Paris");
				city.setText("Paris \"Nord\"");
				// The test fires FocusOut so the row takes the typed text before the predicate is
				// read.
				city.notifyListeners(SWT.FocusOut, new Event());
				written[0] = editor.getPredicate().predicateFormat();
			}
		});

		// The written text, with the quotes inside the value, must read back into the editor as
		// the same text.
		assertEquals(written[0], roundTrip(written[0]));
		AutomationPredicateParser parser = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(written[0]))));
		AutomationPredicateParser.StartContext start = parser.start();
		AutomationSqlBuilderVisitor visitor = new AutomationSqlBuilderVisitor();
		visitor.visit(start);
		// In the SQL the value sits in single quotes with its double quotes kept, and ==[cd] comes
		// out as a plain =.
		assertEquals("(archived = 0) AND (namespace = '') AND ((ship_to_address.city = 'Paris \"Nord\"'))",
				visitor.getSearchSet(start.predicate()).getWhere());
	}

	@Test
	public void aWeightOfTenMillionGramsIsWrittenBackInDigits() {
		// Ten million grams must come back exactly as "10000000 g", not in some other notation for
		// the same number.
		String saved = "ORDER_NUMBER > 10 OR BOX_WEIGHT >= \"WEIGHT('10000000 g')\"";

		assertEquals(saved, roundTrip(saved));
	}

	/**
	 * Depth-first search for the first Text whose text equals the value; gives null when there is
	 * none.
	 */
	private static Text textShowing(Composite parent, String value) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Text && value.equals(((Text) c).getText())) return (Text) c;
			Text found = c instanceof Composite ? textShowing((Composite) c, value) : null;
			if (found != null) return found;
		}
		return null;
	}
}
