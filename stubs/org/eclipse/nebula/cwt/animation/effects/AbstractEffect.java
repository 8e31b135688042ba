package org.eclipse.nebula.cwt.animation.effects;

import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the Nebula effects' common part: a change to a control spread over a length of
 * time, with an action at its end and one where it is cancelled.
 */
public abstract class AbstractEffect {

	protected final Control control;
	private final long length;
	private final LinearInOut movement;
	private final Runnable onStop;
	private final Runnable onCancel;

	protected AbstractEffect(Control control, long length, LinearInOut movement, Runnable onStop, Runnable onCancel) {
		this.control = control;
		this.length = length;
		this.movement = movement;
		this.onStop = onStop;
		this.onCancel = onCancel;
	}

	public long getLength() {
		return length;
	}

	public boolean isDisposed() {
		return control.isDisposed();
	}

	/** Applies the effect at the given share of its time, from 0 to 1. */
	public void applyEffect(double time) {
		apply(movement.getValue(time));
	}

	protected abstract void apply(double position);

	protected static int between(int from, int to, double position) {
		return from + (int) Math.round((to - from) * position);
	}

	public void end() {
		if (onStop != null)
			onStop.run();
	}

	public void cancel() {
		if (onCancel != null)
			onCancel.run();
	}
}
