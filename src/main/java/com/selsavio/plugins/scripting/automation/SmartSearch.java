package com.selsavio.plugins.scripting.automation;

import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;
import com.selsavio.orders.OrderSearchSet;

import java.io.Serializable;
import java.util.UUID;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.jetbrains.annotations.NotNull;

/**
 * A saved search: a name shown in the outline and a predicate format string that selects the
 * orders it lists. Saved searches are kept in the settings.
 */
public class SmartSearch implements Serializable {
	/**
	 * Saved searches are serialized into the settings; changing the fields can keep stored
	 * searches from being read.
	 */
	private static final long serialVersionUID = 1L;

	/** Unique name the search is found by; it does not change when the search is renamed. */
	@NotNull private final String name;
	@NotNull private String displayName;
	@NotNull private String rawSearchText;

	public SmartSearch(@NotNull String displayName, @NotNull String rawSearchText) {
		// A random UUID, so renaming never changes it and every copy gets a name of its own.
		this.name = UUID.randomUUID().toString();
		this.displayName = displayName;
		this.rawSearchText = rawSearchText;
	}

	@NotNull
	public String getName() {
		return name;
	}

	@NotNull
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(@NotNull String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The predicate format string of the search.
	 */
	@NotNull
	public String getRawSearchText() {
		return rawSearchText;
	}

	public void setRawSearchText(@NotNull String rawSearchText) {
		this.rawSearchText = rawSearchText;
	}

	/**
	 * The search set of the orders the predicate selects.
	 */
	@NotNull
	public OrderSearchSet buildSearchSet() {
		AutomationPredicateParser parser = new AutomationPredicateParser(
				new CommonTokenStream(new AutomationPredicateLexer(new ANTLRInputStream(rawSearchText))));
		// Only the predicate under start is visited; the same tree is then handed to getSearchSet.
		ParseTree tree = parser.start().predicate();
		AutomationSqlBuilderVisitor visitor = new AutomationSqlBuilderVisitor();
		visitor.visit(tree);
		return visitor.getSearchSet(tree);
	}
}
