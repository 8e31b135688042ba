package com.selsavio.cordage.model;

import com.selsavio.cordage.orders.CoreOrderRelationService;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the service classes of the model that the program chooses when it starts.
 */
public class ModelServiceProvider {

	@NotNull
	private static final ModelServiceProvider instance = new ModelServiceProvider();

	/**
	 * Defaults to the core service class, so a program that sets nothing still gets one. Volatile
	 * so that a class set at startup is seen by every thread.
	 */
	@NotNull
	private volatile Class<? extends CoreOrderRelationService> orderRelationServiceClass = CoreOrderRelationService.class;

	private ModelServiceProvider() {
	}

	@NotNull
	public static ModelServiceProvider getInstance() {
		return instance;
	}

	public void setOrderRelationServiceClass(@NotNull Class<? extends CoreOrderRelationService> orderRelationServiceClass) {
		this.orderRelationServiceClass = orderRelationServiceClass;
	}

	@NotNull
	public Class<? extends CoreOrderRelationService> getOrderRelationServiceClass() {
		return orderRelationServiceClass;
	}
}
