package org.eclipse.nebula.cwt.animation.effects;

import org.eclipse.nebula.cwt.animation.movement.LinearInOut;
import org.eclipse.swt.widgets.Control;

/**
 * Stand-in for the Nebula effect of the same name: moves a control from one location to another.
 */
public class MoveControl extends AbstractEffect {

	private final int startX;
	private final int endX;
	private final int startY;
	private final int endY;

	public MoveControl(Control control, int startX, int endX, int startY, int endY, long length, LinearInOut movement, Runnable onStop, Runnable onCancel) {
		super(control, length, movement, onStop, onCancel);
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
	}

	@Override
	protected void apply(double position) {
		control.setLocation(between(startX, endX, position), between(startY, endY, position));
	}
}
