package com.selsavio.cordage.printing;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the factory of print job threads, set when the program starts.
 */
public class PrintJobThreadFactoryProvider {

	@NotNull
	private static final PrintJobThreadFactoryProvider instance = new PrintJobThreadFactoryProvider();

	/**
	 * Volatile, because the factory is set at start and read on the spool thread.
	 */
	@Nullable
	private volatile PrintJobThreadFactory printJobThreadFactory;

	private PrintJobThreadFactoryProvider() {
	}

	@NotNull
	public static PrintJobThreadFactoryProvider getInstance() {
		return instance;
	}

	public void setPrintJobThreadFactory(@Nullable PrintJobThreadFactory printJobThreadFactory) {
		this.printJobThreadFactory = printJobThreadFactory;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public PrintJobThreadFactory getPrintJobThreadFactory() {
		// The field is read once into a local, so the null check and the returned value agree even
		// if it is reset in between.
		PrintJobThreadFactory value = printJobThreadFactory;
		if (value == null) {
			throw new IllegalStateException("No printJobThreadFactory has been set.");
		}
		return value;
	}
}
