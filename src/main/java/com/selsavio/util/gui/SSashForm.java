/*
 * Provides a SashForm whose sashes are painted as one-pixel lines and whose split weights are
 * saved in preferences under a per-instance identifier. The overridden getChildren attaches a
 * paint listener and a selection listener to each sash it has not seen before, so sashes are
 * hooked whenever children are queried. Dragging a sash calls memorize, which stores getWeights in
 * a map held under SASH_FORM_MEMORY and keyed by identifier. restoreWeights reads that entry back,
 * and resetWeights deletes it and applies getDefaultWeights. All three skip any work when
 * identifier is null or during early startup.
 */
package com.selsavio.util.gui;

import com.selsavio.base.Application;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.ui.Colors;
import com.selsavio.ui.orders.OrderToolsAndTableComposite;
import com.selsavio.ui.settings.SettingsContainersTabView;
import com.selsavio.util.Native;
import com.selsavio.util.SUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.jetbrains.annotations.NotNull;

public class SSashForm extends SashForm {
	/**
	 * Two equal panes; SashForm.setWeights expects one weight per pane, so forms with a different
	 * pane count need to override getDefaultWeights.
	 */
	private static final int[] DEFAULT_SSASH_FORM_WEIGHTS = { 1, 1 };

	@NotNull
	private final Listener sashPaintCallback;

	@NotNull
	private ArrayList<Sash> hookedSashes;

	private final String identifier;

	@NotNull
	private final Listener memorizeCallback;

	private boolean sashDrawn;

	/**
	 * Note: {@code identifier} must be unique for every instance or the width
	 * memory won't work right.
	 */
	public SSashForm(String identifier, Composite parent, int style) {
		super(parent, style);
		hookedSashes = new ArrayList<Sash>(); // Must come before addListener()
												// below
		sashDrawn = false;
		this.identifier = identifier;
		// SASH_WIDTH is the inherited sash thickness; one pixel leaves room only for the line that
		// doSashRepaint fills.
		SASH_WIDTH = 1;
		sashPaintCallback = new Listener() {
			public void handleEvent(@NotNull Event event) {
				doSashRepaint(event);
			}
		};
		memorizeCallback = new Listener() {
			public void handleEvent(Event event) {
				memorize();
			}
		};
		// Until a sash has been found, each paint of the form queries children, which hooks any
		// new sashes, and redraws them so their custom paint runs; after that the listener returns
		// at once.
		addListener(SWT.Paint, new Listener() {
			public void handleEvent(Event event) {
				if (sashDrawn) {
					return;
				}
				for (Control c : getChildren()) {
					if (c instanceof Sash) {
						c.redraw();
						sashDrawn = true;
					}
				}
			}
		});
	}

	private void memorize() {
		if (identifier == null) {
			return;
		}
		if (Application.getRunStage() == Application.Stage.EARLY_STARTUP) {
			return;
		}
		// One map is shared by all instances and is changed in place before being written back, so
		// other identifiers' entries survive; weights of 300 and 700 are stored as the list [300,
		// 700].
		HashMap<String, ArrayList<Integer>> weightsMap = (HashMap<String, ArrayList<Integer>>) Preferences
				.getInstance().getValue(RegistryKey.SASH_FORM_MEMORY);
		ArrayList<Integer> storeWeights = new ArrayList<Integer>(
				Arrays.asList(SUtility.toIntegerArray(getWeights())));
		weightsMap.put(identifier, storeWeights);
		Preferences.put(RegistryKey.SASH_FORM_MEMORY, weightsMap);
	}

	public void restoreWeights() {
		if (identifier == null) {
			return;
		}
		if (Application.getRunStage() == Application.Stage.EARLY_STARTUP) {
			return;
		}
		HashMap<String, ArrayList<Integer>> weightsMap = (HashMap<String, ArrayList<Integer>>) Preferences
				.getInstance().getValue(RegistryKey.SASH_FORM_MEMORY);
		// With no stored entry the current weights stay as they are.
		ArrayList<Integer> weights = weightsMap.get(identifier);
		if (weights != null) {
			setWeights(SUtility.toIntArray(weights.toArray(new Integer[0])));
		}
	}

	public void resetWeights() {
		if (identifier == null) {
			return;
		}
		if (Application.getRunStage() == Application.Stage.EARLY_STARTUP) {
			return;
		}
		HashMap<String, ArrayList<Integer>> weightsMap = (HashMap<String, ArrayList<Integer>>) Preferences
				.getInstance().getValue(RegistryKey.SASH_FORM_MEMORY);
		weightsMap.remove(identifier);
		Preferences.put(RegistryKey.SASH_FORM_MEMORY, weightsMap);

		setWeights(getDefaultWeights());
	}

	@NotNull
	protected int[] getDefaultWeights() {
		return DEFAULT_SSASH_FORM_WEIGHTS;
	}

	boolean firstSash = false;

	/**
	 * Fills the whole sash with SASH_COLOR, or with SHELL_BACKGROUND to hide it; nothing is
	 * painted while the first child is hidden, and two identifiers hide the line whenever a table
	 * inside can scroll horizontally.
	 */
	private void doSashRepaint(@NotNull Event e) {
		if (isDisposed()) {
			return;
		}
		PaintEvent pe = new PaintEvent(e);
		Sash sash = (Sash) e.widget;
		if (!super.getChildren()[0].isVisible()) {
			return;
		}
		boolean visible = sash.isVisible();
		if (identifier != null && identifier.equalsIgnoreCase(
				SettingsContainersTabView.class + ".packageSizeTable.table")) {
			visible = !hasTableWhichDrawsALineOnTheBottom(super.getChildren());
		} else if (identifier != null && identifier
				.equalsIgnoreCase("com.selsavio.ui.orders.OrdersComposite.sashForm")) {
			// Order list
			visible = !hasTableWhichDrawsALineOnTheBottom(
					((OrderToolsAndTableComposite) super.getChildren()[0])
							.getChildren());
		}
		GC gc = pe.gc;
		gc.setAdvanced(true);
		Rectangle bounds = sash.getBounds();
		// Sash bounds are relative to the form, but the GC paints in the sash's own coordinates,
		// so the origin is reset to zero.
		bounds.x = 0;
		bounds.y = 0;
		if (!visible) {
			gc.setBackground(Colors.getInstance().SHELL_BACKGROUND);
		} else {
			gc.setBackground(Colors.getInstance().SASH_COLOR);
		}
		gc.fillRectangle(bounds);
	}

	@Override
	public Control[] getChildren() {
		Control[] children = super.getChildren();

		// The list is rebuilt on every call, so sashes that are gone are dropped; the contains
		// check must run against the old field before it is replaced.
		ArrayList<Sash> hookedSashes = new ArrayList<Sash>();
		for (Control child : children) {
			if (child instanceof Sash) {
				hookedSashes.add((Sash) child);
				if (!this.hookedSashes.contains(child)) {
					child.addListener(SWT.Paint, sashPaintCallback);
					// Selection fires when the user moves the sash, so every drag saves the new
					// weights.
					child.addListener(SWT.Selection, memorizeCallback);
				}
			}
		}

		this.hookedSashes = hookedSashes;

		return children;
	}

	@Override
	protected void checkSubclass() {
		// Allow subclassing of external classes
	}

	/**
	 * Returns false on Native.isLionOrAbove; otherwise true if any child SwtTable has a horizontal
	 * bar with room to scroll, for example maximum 500 minus thumb 400 gives 100, which is above
	 * 0.
	 */
	private boolean hasTableWhichDrawsALineOnTheBottom(
			@NotNull Control[] children) {
		if (Native.isLionOrAbove()) {
			return false;
		}
		firstSash = !firstSash;
		for (Control control : children) {
			try {
				// A child that is not an SwtTable throws ClassCastException here, which the catch
				// below ignores.
				Table table = (SwtTable) control;
				ScrollBar horizontalBar = table.getHorizontalBar();
				if (horizontalBar == null) {
					continue;
				}
				if ((horizontalBar.getMaximum() - horizontalBar.getThumb()) > 0) {
					return true;
				}
			} catch (Exception e) {
				// Not a usable table, skip it
			}
		}
		return false;
	}

	/**
	 * @return The Sashes in this SSashForm. Note that this is only available
	 *         after a call to getChildren.
	 */
	@NotNull
	public ArrayList<Sash> getHookedSashes() {
		// Holds whatever the most recent getChildren call found, and is empty before the first
		// call.
		return hookedSashes;
	}
}
