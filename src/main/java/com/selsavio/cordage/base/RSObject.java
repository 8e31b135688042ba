package com.selsavio.cordage.base;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns values into the text shown to the user.
 */
public class RSObject
{
	/**
	 * The text for a value: empty for null, the elements separated by commas for an array, and
	 * toString() otherwise.
	 */
	@NotNull
	public static String toDisplayString(@Nullable Object value)
	{
		if (value == null)
			return "";
		// Only object arrays match. A primitive array such as int[] falls through to toString().
		if (value instanceof Object[]) {
			StringBuilder sb = new StringBuilder();
			for (Object o : (Object[])value) {
				if (sb.length() > 0)
					sb.append(", ");
				// Recursion flattens nested arrays into the same list. A null element adds empty
				// text, so {"a", null, "b"} gives "a, , b", while a leading null adds no
				// separator: {null, "b"} gives "b".
				sb.append(toDisplayString(o));
			}
			return sb.toString();
		}
		return value.toString();
	}
}
