package com.selsavio.cordage.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and writes a named property of any object through its public getter (getX or isX) and
 * setter (setX). An object without the getter doesn't have the property: it reads as null, or as
 * false for a Boolean property.
 */
public class GeneralPropertyAccessor implements PropertyAccessor<Object> {
	@NotNull
	private final String name;
	@NotNull
	private final Class<?> type;

	public GeneralPropertyAccessor(@NotNull String name, @NotNull Class<?> type) {
		this.name = name;
		this.type = type;
	}

	/** The public method of target with the given name and no parameters, or null. */
	@Nullable
	public static Method getMethod(@NotNull Object target, @NotNull String methodName) {
		try {
			return target.getClass().getMethod(methodName);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	@NotNull
	private String capitalized() {
		// The first letter is capitalized to build the accessor names, e.g. "price" gives
		// getPrice, isPrice and setPrice.
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	@Override
	@Nullable
	public Object getValue(@NotNull Object target) {
		// getX is tried before isX, so a class with both is read through getX.
		Method getter = getMethod(target, "get" + capitalized());
		if (getter == null) {
			getter = getMethod(target, "is" + capitalized());
		}
		if (getter == null) {
			// A missing Boolean property reads as false; any other missing property reads as null.
			return type == Boolean.class ? Boolean.FALSE : null;
		}
		try {
			// A getter result of another type makes type.cast throw ClassCastException; null
			// passes through.
			return type.cast(getter.invoke(target));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to read " + name + " of " + target.getClass().getName() + ".", e);
		} catch (InvocationTargetException e) {
			// The getter's own exception becomes the cause, not the reflection wrapper around it.
			throw new IllegalStateException("Unable to read " + name + " of " + target.getClass().getName() + ".", e.getCause());
		}
	}

	@Override
	public void setValue(@NotNull Object target, Object value) {
		Method setter;
		try {
			// The parameter type must be exactly type, e.g. for Boolean.class a setX(boolean) is
			// not found.
			setter = target.getClass().getMethod("set" + capitalized(), type);
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(target.getClass().getName() + " has no property " + name + ".", e);
		}
		try {
			setter.invoke(target, type.cast(value));
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Unable to set " + name + " of " + target.getClass().getName() + ".", e);
		} catch (InvocationTargetException e) {
			throw new IllegalStateException("Unable to set " + name + " of " + target.getClass().getName() + ".", e.getCause());
		}
	}
}
