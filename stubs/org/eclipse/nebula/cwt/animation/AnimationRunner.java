package org.eclipse.nebula.cwt.animation;

import org.eclipse.nebula.cwt.animation.effects.AbstractEffect;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the Nebula animation runner: runs an effect on the SWT thread, a step every few
 * milliseconds, until its duration has passed, then calls its end action.
 */
public class AnimationRunner {

	private static final int STEP_MS = 15;

	public void runEffect(final AbstractEffect effect) {
		final Display display = Display.getDefault();
		final long start = System.currentTimeMillis();
		display.asyncExec(new Runnable() {
			public void run() {
				if (effect.isDisposed()) {
					effect.cancel();
					return;
				}
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed >= effect.getLength()) {
					effect.applyEffect(1.0);
					effect.end();
				} else {
					effect.applyEffect((double) elapsed / effect.getLength());
					display.timerExec(STEP_MS, this);
				}
			}
		});
	}
}
