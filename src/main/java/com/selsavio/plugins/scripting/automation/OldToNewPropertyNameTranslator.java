/*
 * Rewrites predicate text so that property names listed as keys in the migration's updateVariables
 * map are replaced by their mapped values, keeping the rest of the text and its whitespace.
 * translate clears the state first; if no key appears anywhere in the text, it keeps the input as
 * is. Otherwise it lexes and parses the text and walks the tree with this listener, and
 * visitTerminal rebuilds the text token by token in buffer. translation must be called after
 * translate, and returns either the untouched input or the rebuilt text.
 */
package com.selsavio.plugins.scripting.automation;

import com.selsavio.cordage.plugins.automation.AutomationRuleMigration;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateBaseListener;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateLexer;
import com.selsavio.cordage.plugins.scripting.automation.AutomationPredicateParser;

import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.jetbrains.annotations.NotNull;

/**
 * Used to translate old property names in a predicate to their new equivalents.
 */
public class OldToNewPropertyNameTranslator extends AutomationPredicateBaseListener {
	
	private String output; // set when the input has no old property names; it is returned unchanged
	/**
	 * This holds the rebuilt text and is replaced with a new builder on each translate.
	 */
	private StringBuilder buffer;
	/**
	 * This is kept from the last parse so that visitTerminal can fetch the hidden whitespace
	 * tokens in front of each terminal.
	 */
	private BufferedTokenStream tokens;
	
	/**
	 * It returns this so that calls can be chained as translate(p).translation().
	 */
	public OldToNewPropertyNameTranslator translate(@NotNull String predicate) {
		reset();
		// The substring check is only a quick pre-filter: a key found inside a longer word still
		// leads to a full parse, but only tokens of the property-name type are replaced.
		if (!inputContainsOldPropertyName(predicate)) {
			output = predicate;
			return this;
		}
		doTranslate(predicate);
		return this;
	}
	
	public String translation() {
		return output != null ? output : buffer.toString();
	}
	
	@Override
	public void visitTerminal(TerminalNode node) {
		String nodeText = node.getText();
		int tokenIndex = node.getSymbol().getTokenIndex();
		// This asks for hidden tokens on channel 1 just before this token; it returns null when
		// there are none, and only the first such token is appended.
		List<Token> whitespaceChannel = tokens.getHiddenTokensToLeft(tokenIndex, 1);
		if (whitespaceChannel != null) {
			Token ws = whitespaceChannel.get(0);
			if (ws != null) {
				buffer.append(ws.getText());
			}
		}
		// token type 29 is a property name
		if (node.getSymbol().getType() != 29) {
			buffer.append(nodeText);
		} else {
			// A name with no entry in the map is kept unchanged.
			String newPropertyName = AutomationRuleMigration._750_new_variables_migration.updateVariables.get(nodeText);
	    	buffer.append(newPropertyName != null ? newPropertyName : nodeText);
		}
	}
	
	void reset() {
		// Clearing output makes translation read the buffer unless translate sets output again.
		output  = null;
		buffer = new StringBuilder();
	}
	
	void doTranslate(@NotNull String predicate) {
 		ANTLRInputStream stream = new ANTLRInputStream(predicate);
 		AutomationPredicateLexer lexer = new AutomationPredicateLexer(stream);
 		// tokens must be set before the walk, because visitTerminal reads it for every terminal.
 		tokens = new CommonTokenStream(lexer);
		AutomationPredicateParser parser = new AutomationPredicateParser(tokens);
		ParseTree tree = parser.start();
		new ParseTreeWalker().walk(this, tree);
	}
	
	boolean inputContainsOldPropertyName(@NotNull String predicate) {
		// This returns true at the first key found anywhere in the text, even as part of a longer
		// word.
		for (String oldProperty : AutomationRuleMigration._750_new_variables_migration.updateVariables.keySet()) {
			if (predicate.contains(oldProperty)) {
				return true;
			}
		}
		return false;
		
	}
	
}
