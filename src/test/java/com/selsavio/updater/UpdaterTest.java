package com.selsavio.updater;

import static org.junit.Assert.assertFalse;

import com.selsavio.base.BehindLicenceCheck;
import com.selsavio.cordage.updater.UpdateTask;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own updates of its data and settings, found and applied by the updater: each
 * built-in update of the later startup stage that is still needed runs, with the updater's progress
 * window, and is not needed afterwards.
 */
public class UpdaterTest {

	@BeforeClass
	public static void start() throws Exception {
		BehindLicenceCheck.start();
	}

	@Test
	public void laterStageUpdatesRunAndAreNotNeededAgain() throws Exception {
		for (UpdateTask task : BuiltinUpdates.updates) {
			if (task.isEarlyStage())
				continue;
			if (task.needUpdate())
				Updater.getInstance().performUpdate(task, false);
			assertFalse(task.getClass().getSimpleName() + " still needed", task.needUpdate());
		}
	}
}
