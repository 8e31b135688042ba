/*
 * Supplies the task for each scheduled run; AutoImportTaskScheduleController's factory returns
 * null when the task cannot be built.
 */
package com.selsavio.autoimport;

import com.selsavio.cordage.base.Task;

public interface TaskFactory {
	public Task createTask();

}
