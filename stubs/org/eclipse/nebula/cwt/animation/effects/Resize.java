package org.eclipse.nebula.cwt.animation.effects;

import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the Nebula effect of the same name: resizes a control from one size to another.
 */
public class Resize extends AbstractEffect {

	private final Point src;
	private final Point dest;

	public Resize(Control control, Point src, Point dest, long length, LinearInOut movement, Runnable onStop, Runnable onCancel) {
		super(control, length, movement, onStop, onCancel);
		this.src = src;
		this.dest = dest;
	}

	@Override
	protected void apply(double position) {
		control.setSize(between(src.x, dest.x, position), between(src.y, dest.y, position));
	}
}
