package com.selsavio.cordage.util;

import org.jetbrains.annotations.Nullable;

/**
 * A dialog that runs an {@link SProgressThread} and shows its progress.
 */
public interface SProgressDialogInterface {

	/**
	 * Starts the worker; the dialog shows once lazyDisplay milliseconds have passed without the
	 * worker ending, and doneAction (when given) runs once it has ended.
	 */
	void execute(int lazyDisplay, @Nullable DoneMethod doneAction);

	void setVisible(boolean visible);

	/** Shows the worker's current progress. */
	void refresh();
}
