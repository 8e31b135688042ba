package com.exe4j;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native launcher's controller. The launcher hands later start requests (such as
 * a document opened with the program) to the listeners registered here; this build has no such
 * launcher, so the listeners are kept and never called by it.
 */
public class Controller {

	public interface StartupListener {
		void startupPerformed(String parameter);
	}

	private static final List<StartupListener> listeners = new ArrayList<StartupListener>();

	public static void registerStartupListener(StartupListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
}
