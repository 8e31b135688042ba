package com.selsavio.cordage.util;

import com.selsavio.cordage.util.dbtypes.DBString;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The choices of a fixed list, in the order they are offered.
 */
public class OptionList<T extends Option> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	/** The options as an array. */
	@NotNull
	public Option[] array() {
		// Typed Option[] rather than T[], because T is erased at run time and no T array can be
		// made here.
		return toArray(new Option[size()]);
	}

	/** The descriptions of the options. */
	@NotNull
	public DBString[] toDBStrings() {
		DBString[] r = new DBString[size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = DBString.of(get(i).getDescription());
		}
		return r;
	}

	/** The option with the given description, or null when none has it. */
	@Nullable
	public T getByDescription(@NotNull DBString description) {
		for (T option : this) {
			// An unset description matches no option, so the result is null. When several options
			// share a description, the first in list order wins.
			if (description.isSet() && option.getDescription().equals(description.toString())) {
				return option;
			}
		}
		return null;
	}

	/** The option with the given code, or null when none has it. */
	@Nullable
	public T getByCode(@NotNull DBString code) {
		for (T option : this) {
			// Same rules as getByDescription: an unset code gives null, and the first match in
			// list order wins.
			if (code.isSet() && option.getCode().equals(code.toString())) {
				return option;
			}
		}
		return null;
	}
}
