package com.selsavio.plugins.scripting.automation;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PredicateFormatStringPrettyPrinter {
	
	private PredicateFormatStringPrettyPrinter() {}
	
	/**
	 * Puts each OR, AND and NOT on its own line, then indents by parenthesis depth.
	 */
	public static String prettyPrintFormatString(String input) {
		return indent(addLineBreaks(input));
	}
	
	//Note: the assumption is that there's no punctuation to account for. A logical keyword is only recognized
	//	when preceded by a space or '(' and followed by a space, without avoiding the same tokens
	//	inside scripting variables, etc.
	static final Set<String> BREAKIN_GSTRINGS = ImmutableSet.of("OR", "AND", "NOT");
	
	static String addLineBreaks(String input) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			String breakingString = getBreakingStringAt(input, i);
			if (breakingString != null) {
				builder.append("\n");
				builder.append(breakingString);
				// Skips the rest of the keyword; the loop's i++ moves past its last character.
				i += breakingString.length()-1;
			} else {
				builder.append(input.charAt(i));
			}
		}
		return builder.toString();
	}
	
	static String indent(String input) {
		int nestingLevel = 0;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < input.length(); i++) {
			if (input.charAt(i) == '(') {
				nestingLevel++;
			}
			else if (input.charAt(i) == ')') {
				nestingLevel--;
			}
			builder.append(input.charAt(i));
			if (input.charAt(i) == '\n') {
				// Indent is eight spaces per open parenthesis at the newline; unbalanced ')' makes
				// the level negative, and repeat then adds nothing.
				builder.append(StringUtils.repeat("        ", nestingLevel));
			}
		}
		return builder.toString();
	}
	
	static String getBreakingStringAt(String input, int index) {
		for (String breakingString : BREAKIN_GSTRINGS) {
			// The keyword must start at index, follow start, '(' or a space, and end at the input
			// end or a space, e.g. "(OR x" matches but "ORDER" does not.
			if (input.indexOf(breakingString, index) == index &&
				(index == 0 || input.charAt(index-1) == '(' || input.charAt(index - 1) == ' ') &&
				(index + breakingString.length() == input.length() || input.charAt(index + breakingString.length()) == ' ')) {
				return breakingString;
			}
		}
		return null;
	}

}
