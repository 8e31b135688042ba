package com.selsavio.cordage.plugins;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the interface through which modules reach the host program, set when the program starts.
 */
public class ModuleProgramInterfaceProvider {

	@NotNull
	private static final ModuleProgramInterfaceProvider instance = new ModuleProgramInterfaceProvider();

	@Nullable
	private volatile CoreModuleProgramInterface moduleProgramInterface;

	private ModuleProgramInterfaceProvider() {
	}

	@NotNull
	public static ModuleProgramInterfaceProvider getInstance() {
		return instance;
	}

	public void setModuleProgramInterface(@Nullable CoreModuleProgramInterface moduleProgramInterface) {
		// Setting null makes getModuleProgramInterface throw again.
		this.moduleProgramInterface = moduleProgramInterface;
	}

	/**
	 * @throws IllegalStateException if none has been set
	 */
	@NotNull
	public CoreModuleProgramInterface getModuleProgramInterface() {
		// Read once so the null check and the return see the same value.
		CoreModuleProgramInterface value = moduleProgramInterface;
		if (value == null) {
			throw new IllegalStateException("No moduleProgramInterface has been set.");
		}
		return value;
	}
}
