/*
 * Lazily created singleton that holds the conversion and vacuum task controllers; both exist only
 * after init(), and until then the getters return null.
 */
package com.selsavio.db.lcos;

public class LcosDaemon {

	private static LcosDaemon instance;

	public static LcosDaemon getInstance() {
		if (instance == null) instance = new LcosDaemon();
		return instance;
	}

	private LcosTaskController conversionTaskController, vacuumTaskController;

	public void init() {
		conversionTaskController = new LcosTaskController(LcosConversionTask.class, 10, 10);
		vacuumTaskController = new LcosTaskController(LcosVacuumTask.class, 10, 240);
	}

	public LcosTaskController getConversionTaskController() {
		return conversionTaskController;
	}

	public LcosTaskController getVacuumTaskController() {
		return vacuumTaskController;
	}
}
