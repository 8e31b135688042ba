/*
 * Callback that is handed one inspector row to act on.
 */
package com.selsavio.util.inspector;

import com.selsavio.cordage.util.inspector.InspectorRowProvider;

public interface InspectorRowProviderRunnable {

	public void run(InspectorRowProvider row);
	
}
