package org.eclipse.nebula.cwt.animation.movement;

/**
 * Stand-in for the Nebula movement of the same name: the effect advances evenly over its length.
 */
public class LinearInOut {

	/** The share of the way done after the given share of the time, both from 0 to 1. */
	public double getValue(double step) {
		return step;
	}
}
