package com.selsavio.cordage.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * One choice of a fixed list: a description shown to the user and the code that is stored or
 * sent. Two options are equal when they are of the same class and have the same code.
 */
public class Option implements Serializable {
	private static final long serialVersionUID = 1L;

	@NotNull
	public final String description;
	@NotNull
	public final String code;

	public Option(@NotNull String description, @NotNull String code) {
		this.description = description;
		this.code = code;
	}

	@NotNull
	public String getDescription() {
		return description;
	}

	@NotNull
	public String getCode() {
		return code;
	}

	/** The description. */
	@Override
	@NotNull
	public String toString() {
		return description;
	}

	@Override
	public boolean equals(Object obj) {
		// getClass rather than instanceof, so options of different subclasses with the same code
		// are not equal and equals stays symmetric.
		return obj != null && obj.getClass() == getClass() && code.equals(((Option) obj).code);
	}

	@Override
	public int hashCode() {
		// The hash comes from code alone, matching equals; the description plays no part.
		return code.hashCode();
	}
}
