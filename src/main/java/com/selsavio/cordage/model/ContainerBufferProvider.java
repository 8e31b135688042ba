/*
 * Holds the program's single container buffer in one shared instance. The field is volatile, so a
 * buffer set on one thread is seen by the others.
 */
package com.selsavio.cordage.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the program's container buffer, set when the program starts.
 */
public class ContainerBufferProvider {

	@NotNull
	private static final ContainerBufferProvider instance = new ContainerBufferProvider();

	@Nullable
	private volatile CoreContainerBuffer containerBuffer;

	private ContainerBufferProvider() {
	}

	@NotNull
	public static ContainerBufferProvider getInstance() {
		return instance;
	}

	public void setContainerBuffer(@Nullable CoreContainerBuffer containerBuffer) {
		this.containerBuffer = containerBuffer;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreContainerBuffer getContainerBuffer() {
		// The field is read once into a local, so the null check and the return use the same value
		// even if another thread sets the field meanwhile.
		CoreContainerBuffer value = containerBuffer;
		if (value == null) {
			throw new IllegalStateException("No container buffer has been set.");
		}
		return value;
	}
}
