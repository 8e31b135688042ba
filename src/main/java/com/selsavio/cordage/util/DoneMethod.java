package com.selsavio.cordage.util;

/**
 * Something to run once a task or dialog has finished.
 */
public interface DoneMethod {

	/** A done method that does nothing. */
	DoneMethod DO_NOTHING = new DoneMethod() {
		// One shared instance serves every caller that needs no follow-up; it holds no state.
		@Override
		public void done() {
		}
	};

	void done();
}
