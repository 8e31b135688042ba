package org.eclipse.swt.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Panel that opens beside a target control, on the preferred edge of it, in the shell that holds
 * the popover. Closing the popover disposes it, so owners listen for SWT.Dispose.
 */
public class Popover extends Composite {

	/**
	 * The side of the target the popover opens on: Min/Max X are left and right, Min/Max Y are
	 * above and below.
	 */
	public enum PopoverPrefferedEdge {
		MinXEdge, MinYEdge, MaxXEdge, MaxYEdge
	}

	/**
	 * When the popover closes by itself: never (application defined), or as soon as its shell
	 * loses activation (transient). A semitransient popover stays open while the user works in the
	 * target's window and closes once its shell and that window both lose activation.
	 */
	public enum PopoverBehavior {
		PopoverBehaviorApplicationDefined, PopoverBehaviorTransient, PopoverBehaviorSemitransient
	}

	private final Composite target;
	/**
	 * By default the popover opens below the target and never closes by itself.
	 */
	private PopoverPrefferedEdge prefferedEdge = PopoverPrefferedEdge.MaxYEdge;
	private PopoverBehavior behavior = PopoverBehavior.PopoverBehaviorApplicationDefined;
	private Control firstResponder;
	private Control[] fieldsTabList;

	public Popover(Composite parent, Composite target, int style) {
		super(parent, style);
		this.target = target;
	}

	public void setPrefferedEdge(PopoverPrefferedEdge prefferedEdge) {
		this.prefferedEdge = prefferedEdge;
	}

	public void setBehavior(PopoverBehavior behavior) {
		this.behavior = behavior;
	}

	/**
	 * The control that gets the focus when the popover is shown.
	 */
	public void setFirstResponder(Control firstResponder) {
		this.firstResponder = firstResponder;
	}

	/**
	 * Tab and Shift+Tab move through these fields in this order, wrapping at both ends.
	 */
	public void setFieldsTabList(Control[] fields) {
		this.fieldsTabList = fields;
		for (int i = 0; i < fields.length; i++) {
			// Each listener keeps its own position, but the array is read when Tab is pressed.
			final int index = i;
			fields[i].addListener(SWT.Traverse, new Listener() {
				@Override
				public void handleEvent(Event event) {
					int step;
					if (event.detail == SWT.TRAVERSE_TAB_NEXT) {
						step = 1;
					} else if (event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
						step = -1;
					} else {
						return;
					}
					Control[] list = fieldsTabList;
					// Adding the length keeps the index non-negative: Shift+Tab on field 0 of 3
					// gives (0 - 1 + 3) % 3 = 2.
					Control next = list[(index + step + list.length) % list.length];
					if (!next.isDisposed()) {
						// Default traversal is cancelled only when focus really moves. A disposed
						// next field leaves Tab to SWT.
						event.doit = false;
						next.setFocus();
					}
				}
			});
		}
	}

	/**
	 * Sizes the holding shell to the popover, places it on the preferred edge of the target and
	 * opens it.
	 */
	public void show() {
		checkWidget();
		final Shell shell = getShell();
		Point size = getSize();
		// A popover that was never sized is first packed to its preferred size.
		if (size.x == 0 || size.y == 0) {
			pack();
			size = getSize();
		}
		setLocation(0, 0);
		getParent().setBounds(0, 0, size.x, size.y);
		// computeTrim adds the shell's borders to the content size, so the shell fits the popover
		// exactly.
		Rectangle trim = shell.computeTrim(0, 0, size.x, size.y);
		shell.setSize(trim.width, trim.height);

		// Target bounds are relative to its parent. Mapping to null gives the display coordinates
		// that shell.setLocation needs.
		Rectangle targetBounds = getDisplay().map(target.getParent(), null, target.getBounds());
		int x;
		int y;
		switch (prefferedEdge) {
		case MinXEdge:
			x = targetBounds.x - trim.width;
			// Centred on the other axis: a 100-high target at y 200 with a 60-high shell gives y =
			// 200 + (100 - 60) / 2 = 220.
			y = targetBounds.y + (targetBounds.height - trim.height) / 2;
			break;
		case MaxXEdge:
			x = targetBounds.x + targetBounds.width;
			y = targetBounds.y + (targetBounds.height - trim.height) / 2;
			break;
		case MinYEdge:
			x = targetBounds.x + (targetBounds.width - trim.width) / 2;
			y = targetBounds.y - trim.height;
			break;
		// MaxYEdge, below the target.
		default:
			x = targetBounds.x + (targetBounds.width - trim.width) / 2;
			y = targetBounds.y + targetBounds.height;
			break;
		}
		shell.setLocation(x, y);

		if (behavior != PopoverBehavior.PopoverBehaviorApplicationDefined) {
			shell.addListener(SWT.Deactivate, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Deferred so the active shell is read after the deactivation has been
					// handled.
					getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							// The popover may already be closed when the deferred check runs.
							if (isDisposed()) {
								return;
							}
							Shell active = getDisplay().getActiveShell();
							boolean keepOpen = behavior == PopoverBehavior.PopoverBehaviorSemitransient
									&& !target.isDisposed() && active == target.getShell();
							if (active != shell && !keepOpen) {
								close();
							}
						}
					});
				}
			});
		}

		// Focus is set only after opening, since a control in a hidden shell cannot take it.
		shell.open();
		if (firstResponder != null && !firstResponder.isDisposed()) {
			firstResponder.setFocus();
		}
	}

	/**
	 * Hides the holding shell and disposes the popover.
	 */
	public void close() {
		checkWidget();
		Shell shell = getShell();
		if (!shell.isDisposed()) {
			shell.setVisible(false);
		}
		// Only the popover is disposed, which fires SWT.Dispose for owners. The shell is hidden,
		// not disposed.
		dispose();
	}
}
