/*
 * Queues orders for the carrier by clearing the shared update queue and adding each id in turn.
 * The counters report progress, and once setQueue returns, the work done equals the total.
 */
package com.selsavio.plugins.modules.apc;

import com.selsavio.cordage.plugins.ShippingModuleQueueBuilder;

import org.jetbrains.annotations.Nullable;

public class ApcQueueBuilder extends ShippingModuleQueueBuilder {

	private int totalWork, unitsDone;
	
	public void setQueue(long[] ids) {
		totalWork = ids.length;
		unitsDone = 0;
		
		ApcUpdateThread.clear();
		
		for (long id : ids) {
			ApcUpdateThread.addOrder(id);
			unitsDone++;
		}
	}
	
	@Nullable
	public Exception getException() {
		return null;
	}
	
	public int getTotalWork() {
		return totalWork;
	}

	public int getWorkDone() {
		return unitsDone;
	}

	public String getWorkTask() {
		return "Queuing orders for APC...";
	}

}
