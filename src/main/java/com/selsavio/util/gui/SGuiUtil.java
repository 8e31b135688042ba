/*
 * Static SWT helpers: derived fonts, remembered widget state, shadowed and ellipsized text, shell
 * centering and menu items. Combo selection indexes, table and tree column widths, and shell
 * bounds are stored in preference maps keyed by a caller-chosen name. Each remember method first
 * restores any stored value, then adds a listener that writes the current value back on every
 * change. Text width measurements are kept in a shared bounded cache so repeated ellipsis trimming
 * does not measure the same string twice.
 */
package com.selsavio.util.gui;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.plugins.automation.Action;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.Images;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.Native;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility methods for GUI users
 */
public class SGuiUtil {
	/**
	 * Keyed by font description plus text and holding widths in pixels; at most 1024 entries are
	 * kept, with a concurrency level of 1.
	 */
	private static final Cache<String, Integer> TEXT_EXTENT_CACHE =
			CacheBuilder
					.newBuilder()
					.concurrencyLevel(1)
					.maximumSize(1024)
					.build();
	/**
	 * Widget data key: a column whose data under this key is Boolean.TRUE has its resizes left
	 * unsaved.
	 */
	public static final String TEMP_FORGET_COLUMNS_PROP = "SGuiUtil.TEMP_FORGET_COLUMNS_PROP";

	@NotNull
	public static Font deriveScaledFont(@NotNull Font font, int difference) {
		FontData[] fontData = font.getFontData();
		for (FontData aFontData : fontData) {
			// Adds the difference to each point size, e.g. height 9 with difference 2 gives 11; a
			// negative difference shrinks the font.
			aFontData.setHeight(aFontData.getHeight() + difference);
		}
		// The caller owns the returned Font and must dispose it, as with any SWT resource it
		// creates.
		return new Font(font.getDevice(), fontData);
	}

	@NotNull
	public static Font deriveStyledFont(@NotNull Font font, int style) {
		FontData[] fontData = font.getFontData();
		for (FontData aFontData : fontData) {
			// Replaces the style rather than adding to it, so SWT.BOLD applied to an italic font
			// yields bold only.
			aFontData.setStyle(style);
		}
		return new Font(font.getDevice(), fontData);
	}

	/**
	 * Remembers given combo and keeps synchronized with preferences
	 *
	 * @param combo combo box to remember
	 */
	@SuppressWarnings("unchecked")
	public synchronized static void remember(final String name, @NotNull final Combo combo) {
		Object put = Preferences.getInstance().getValue(RegistryKey.COMBO_MEMORY);
		// The preference value must be a HashMap from name to selection index.
		final HashMap<String, Integer> comboMap = (HashMap<String, Integer>) put;
		// select combo
		if (comboMap.containsKey(name)) {
			int i = comboMap.get(name);
			// A stored index that is out of range, e.g. after the item list changed, is ignored
			// and the current selection stays.
			if (i >= 0 && i < combo.getItemCount()) {
				combo.select(i);
			}
		}
		// tie listener
		combo.addSelectionListener(new SelectionAdapter() {
			// bind listener
			@Override
			public void widgetSelected(@NotNull SelectionEvent event) {
				@SuppressWarnings("unchecked")
				HashMap<String, Integer> comboMap =
						(HashMap<String, Integer>) Preferences.getInstance().getValue(RegistryKey.COMBO_MEMORY);
				// Rereads the map on each event so it does not overwrite changes made since
				// registration; getSelectionIndex yields -1 when nothing is selected.
				comboMap.put(name, ((Combo) event.getSource()).getSelectionIndex());
				Preferences.getInstance().setValue(RegistryKey.COMBO_MEMORY, comboMap);
			}
		});
	}

	public static void remember(@NotNull Class<?> clientClass, @NotNull TableColumn column) {
		// Key is "class name [header text]", e.g. "com.x.Foo [Price]", so two columns with the
		// same header in one class share one width.
		remember(String.format("%s [%s]", clientClass.getName(), column.getText()), column, TableColumn.class);
	}

	public static void remember(String name, TableColumn column) {
		remember(name, column, TableColumn.class);
	}

	public static void remember(@NotNull Class<?> clientClass, @NotNull TreeColumn column) {
		remember(String.format("%s [%s]", clientClass.getName(), column.getText()), column, TreeColumn.class);
	}

	public static void remember(String name, TreeColumn column) {
		remember(name, column, TreeColumn.class);
	}

	/**
	 * Shared by the public overloads; columnType is not read, and the instanceof checks choose
	 * between the Table and Tree cases.
	 */
	private static void remember(final String name, Item column, Class<? extends Item> columnType) {
		@SuppressWarnings("unchecked")
		final HashMap<String, Integer> columnMap =
				(HashMap<String, Integer>) Preferences.getInstance().getValue(RegistryKey.COLUMN_MEMORY);
		// restore the remembered width
		if (columnMap.containsKey(name)) {
			int width = columnMap.get(name);
			// Only widths from 1 to 999 are restored; 0 or 1000 and above leave the column at its
			// current width.
			if (width > 0 && width < 1000) {
				if (column instanceof TableColumn) {
					((TableColumn) column).setWidth(width);
				} else if (column instanceof TreeColumn) {
					((TreeColumn) column).setWidth(width);
				}
			}
		}
		// start listening to column size changes
		ControlListener resizeListener = new ControlAdapter() {
			@SuppressWarnings("unchecked")
			public void controlResized(@NotNull ControlEvent event) {

				HashMap<String, Integer> columnMap =
						(HashMap<String, Integer>) Preferences.getInstance().getValue(RegistryKey.COLUMN_MEMORY);
				Widget column = event.widget;
				// Returns without saving while the column carries the TEMP_FORGET_COLUMNS_PROP
				// flag.
				if (column.getData(TEMP_FORGET_COLUMNS_PROP) != null
						&& column.getData(TEMP_FORGET_COLUMNS_PROP) instanceof Boolean
						&& ((Boolean) column.getData(TEMP_FORGET_COLUMNS_PROP))) {
					return;
				}
				if (column instanceof TableColumn) {
					columnMap.put(name, ((TableColumn) column).getWidth());
				} else if (column instanceof TreeColumn) {
					columnMap.put(name, ((TreeColumn) column).getWidth());
				}
				// Writes the whole map back after each resize.
				Preferences.getInstance().setValue(RegistryKey.COLUMN_MEMORY, columnMap);
			}
		};
		// The listener is attached only after the width is restored, so the setWidth above does
		// not write a save.
		if (column instanceof TableColumn) {
			((TableColumn) column).addControlListener(resizeListener);
		} else if (column instanceof TreeColumn) {
			((TreeColumn) column).addControlListener(resizeListener);
		}
	}

	@SuppressWarnings("unchecked")
	public static void forgetColumn(String name) {
		HashMap<String, Integer> columnMap = (HashMap<String, Integer>) Preferences.getInstance().getValue(
				RegistryKey.COLUMN_MEMORY);
		// Drops the entry so the next remember() call leaves the column at its default width.
		columnMap.remove(name);
		Preferences.put(RegistryKey.COLUMN_MEMORY, columnMap);
	}

	/**
	 * Restores remembered shell bounds (negative coordinates are clamped to 0) if they fit on the display:
	 * resizable shells get location and size, others only the location.
	 * Afterwards keeps the remembered bounds in sync with the shell.
	 *
	 * @param name uniquely identifies shell location/size
	 */
	@SuppressWarnings("unchecked")
	public static void remember(final String name, @NotNull final Shell shell) {
		final Object put = Preferences.getInstance().getValue(RegistryKey.WINDOW_MEMORY);
		HashMap<String, ImmutableList<Integer>> windowMap =
				Maps.newHashMap((ImmutableMap<String, ImmutableList<Integer>>) put);
		if (windowMap.containsKey(name)) {
			ImmutableList<Integer> integers = windowMap.get(name);
			// Entries hold x, y, width and height in their first four positions.
			Integer[] i = integers.toArray(new Integer[integers.size()]);

			boolean change = ((i[0] < 0) | (i[1] < 0));
			if (change) {
				i[0] = i[0] < 0 ? 0 : i[0];
				i[1] = i[1] < 0 ? 0 : i[1];
				// E.g. stored (-8, -8, 800, 600) becomes (0, 0, 800, 600) and is persisted before
				// use.
				windowMap.put(name, ImmutableList.copyOf((i)));
				Preferences.put(RegistryKey.WINDOW_MEMORY, ImmutableMap.copyOf(windowMap));
			}
			// Right and bottom edges are checked against the display bounds, e.g. x 1500 plus
			// width 600 is 2100, which exceeds a 1920-wide display, so nothing is restored.
			if (
					i[0] + i[2] <= shell.getDisplay().getBounds().width &&
							i[1] + i[3] <= shell.getDisplay().getBounds().height) {
				if ((shell.getStyle() & SWT.RESIZE) != 0) {
					shell.setBounds(i[0], i[1], i[2], i[3]);
				} else {
					shell.setLocation(i[0], i[1]);
				}
			}
		}
		// start listening to location and size changes
		shell.addControlListener(new ControlAdapter() {
			// Both moves and resizes save the full bounds.
			public void controlMoved(ControlEvent e) {
				handleBoundsChanged();
			}

			public void controlResized(ControlEvent event) {
				handleBoundsChanged();
			}

			@SuppressWarnings("unchecked")
			private void handleBoundsChanged() {
				HashMap<String, ImmutableList<Integer>> windowMap =
						Maps.newHashMap((ImmutableMap<String, ImmutableList<Integer>>)
								Preferences.getInstance().getValue(RegistryKey.WINDOW_MEMORY));
				Rectangle bounds = shell.getBounds();
				// Saves x, y, width and height followed by a fifth element 0.
				windowMap.put(name, ImmutableList.of(bounds.x, bounds.y, bounds.width, bounds.height, 0));
				Preferences.put(RegistryKey.WINDOW_MEMORY, ImmutableMap.copyOf(windowMap));
			}
		});
	}

	/**
	 * Removes location and size from notes
	 *
	 * @param name string from name param of remember()
	 */
	public static void forgetShell(String name) {
		ImmutableMap.of("window 1", ImmutableList.of(2, 5));
		final @SuppressWarnings("unchecked")
		HashMap<String, ImmutableList<Integer>> windowMap =
				Maps.newHashMap((ImmutableMap<String, ImmutableList<Integer>>)
						Preferences.getInstance().getValue(RegistryKey.WINDOW_MEMORY));
		// With no entry, the next remember() call leaves the shell where it is.
		windowMap.remove(name);
		Preferences.put(RegistryKey.WINDOW_MEMORY, ImmutableMap.copyOf(windowMap));
	}

	/**
	 * Gets the proper icon for use constructed <code>Shell</code>'s icon on all platforms.
	 *
	 * @return image suitable as shell icon
	 */
	@Nullable
	@SuppressWarnings("UnusedDeclaration")
	public static Image getIconForShell() {
		if (CoreUtil.isMac()) {
			// on Mac OS there is a global menu - shells don't have icons
			return null;
		} else {
			// Requests a 64-pixel icon on Windows Vista and later and a 16-pixel one elsewhere.
			return Images.imageWithName(Application.getSharedApplication()
					.getIconPath(Native.isWindowsVistaOrAbove() ? 64 : 16));
		}
	}

	public static void select(@NotNull Combo combo, String choice) {
		select(combo, choice, false);
	}

	public static void select(@NotNull Combo combo, String choice, boolean selectFirst) {
		if (selectFirst) {
			// select the first item unless a matching one is found below
			combo.select(0);
		}
		// Matching ignores case and stops at the first hit; with no hit and selectFirst false the
		// selection is left unchanged.
		for (int i = 0; i < combo.getItemCount(); i++) {
			if (combo.getItem(i).equalsIgnoreCase(choice)) {
				combo.select(i);
				break;
			}
		}
	}

	public static Date getDate(@NotNull DateTime date) {
		// DateTime months are zero-based, as GregorianCalendar expects; the time is midnight in
		// the default time zone.
		return new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay()).getTime();
	}

	public static void drawShadowedText(@NotNull GC gc, String text,
																			int x, int y,
																			Color textColor, int textColorAlpha,
																			Color shadowColor, int shadowColorAlpha) {
		drawShadowedText(gc, text, SWT.NONE, x, y, textColor, textColorAlpha, shadowColor, shadowColorAlpha);
	}

	public static void drawShadowedText(@NotNull GC gc, String text,
																			int style,
																			int x, int y,
																			Color textColor, int textColorAlpha,
																			Color shadowColor, int shadowColorAlpha) {
		// The shadow is drawn first, one pixel lower, so the text is painted over it.
		gc.setForeground(shadowColor);
		gc.setAlpha(shadowColorAlpha);
		gc.drawText(text, x, y + 1, SWT.DRAW_TRANSPARENT | style);
		gc.setForeground(textColor);
		// The GC is left with the text color and alpha after the call.
		gc.setAlpha(textColorAlpha);
		gc.drawText(text, x, y, SWT.DRAW_TRANSPARENT | style);
	}

	public static void drawShadowedText(@NotNull GC gc, String text,
																			int x, int y,
																			Color textColor, double textAlpha,
																			Color shadowColor, double shadowAlpha) {
		// Fractions from 0.0 to 1.0 are scaled to 0 to 255 and truncated, e.g. 0.5 gives 127.
		drawShadowedText(gc, text, x, y, textColor, (int) (255 * textAlpha), shadowColor, (int) (255 * shadowAlpha));
	}

	@NotNull
	public static String getTextWithEllipsis(@NotNull GC gc, @NotNull String text, int spaceForText) {
		String ellipsis = "...";
		String textWithoutEllipsis = text;
		// stop once nothing is left to cut, even if the ellipsis alone does not fit
		while (getCachedTextExtentWidth(gc, text) > spaceForText && !textWithoutEllipsis.isEmpty()) {
			textWithoutEllipsis = textWithoutEllipsis.substring(0, textWithoutEllipsis.length() - 1);
			// strip additional dots
			textWithoutEllipsis = StringUtils.stripEnd(textWithoutEllipsis, ".");
			text = textWithoutEllipsis + ellipsis;
		}
		return text;
	}

	private static int getCachedTextExtentWidth(final @NotNull GC gc, final @NotNull String text) {
		// Only the first FontData entry and the text form the key, so the same string in another
		// font is measured separately.
		String cacheKey = gc.getFont().getFontData()[0].toString() + text;

		Integer widthFromCache = TEXT_EXTENT_CACHE.getIfPresent(cacheKey);
		if (widthFromCache != null) {
			return widthFromCache;
		}

		// On a cache miss the GC measures the text, and the horizontal extent is the value cached.
		Point textExtent = gc.textExtent(text);
		TEXT_EXTENT_CACHE.put(cacheKey, textExtent.x);
		return textExtent.x;
	}

	public static MenuItem addMenuItem(Menu menu,
																		 int style,
																		 String label,
																		 boolean enabled,
																		 boolean addSeparator,
																		 SelectionAdapter selectionAdapter) {
		MenuItem item = new MenuItem(menu, style);
		item.setText(label);
		item.setEnabled(enabled);
		item.addSelectionListener(selectionAdapter);
		if (addSeparator) {
			// The separator goes after the new item, and the item itself, not the separator, is
			// returned.
			new MenuItem(menu, SWT.SEPARATOR);
		}
		return item;
	}

	public static MenuItem addMenuItem(Menu menu,
																		 String label,
																		 boolean enabled,
																		 boolean addSeparator,
																		 SelectionAdapter selectionAdapter) {
		// Uses SWT.PUSH as the item style.
		return addMenuItem(menu, SWT.PUSH, label, enabled, addSeparator, selectionAdapter);
	}

	/**
	 * Checks if any of given widgets is null or is disposed
	 *
	 * @param widgets widgets to check
	 * @return true of any of the given widgets is null or is disposed, false otherwise
	 */
	public static boolean checkNullOrDisposed(Widget... widgets) {
		// An empty argument list yields false.
		for (Widget widget : widgets) {
			if (widget == null || widget.isDisposed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Centers the shell over the given parent, or on the primary monitor when the parent is null or disposed
	 *
	 * @param shell  shell to center
	 * @param parent parent to center against
	 */
	public static void centerShellRelative(@NotNull Shell shell, @Nullable Shell parent) {
		if (parent != null && parent.isDisposed()) {
			// A disposed parent is treated like no parent, which centers on the primary monitor.
			parent = null;
		}
		Point location = getCenterShellRelativeLocation(shell, parent);
		shell.setLocation(location.x, location.y);
	}

	@NotNull
	public static Point getCenterShellRelativeLocation(@NotNull Shell shell, Shell parent) {
		return getCenterShellRelativeLocation(parent, shell.getBounds());
	}

	@NotNull
	public static Point getCenterShellRelativeLocation(@Nullable Shell parent, @NotNull Rectangle shellBounds) {
		if (parent == null) {
			Rectangle screenBounds = SwtThread.getDisplay().getPrimaryMonitor().getBounds();
			int x = screenBounds.width / 2 - shellBounds.width / 2;
			final int ADJUST_BOTTOM = CoreUtil.isWindows() ? 30 : 0;
			// E.g. a 1920x1080 screen and an 800x600 shell on Windows give x = 960 - 400 = 560 and
			// y = 1050 / 2 - 300 = 225; these values are not clamped.
			int y = (screenBounds.height - ADJUST_BOTTOM) / 2 - shellBounds.height / 2;
			return new Point(x, y);
		} else {
			Rectangle parentBounds = parent.getBounds();
			// E.g. parent (100, 100, 400, 300) and shell 600x400 give x = 100 - 100 = 0 and y =
			// 100 - 50 = 50.
			int x = parentBounds.x + (parentBounds.width - shellBounds.width) / 2;
			int y = parentBounds.y + (parentBounds.height - shellBounds.height) / 2;
			// Negative results are clamped to 0 so the shell does not start off the left or top
			// screen edge.
			int resultX = x < 0 ? 0 : x;
			int resultY = y < 0 ? 0 : y;
			return new Point(resultX, resultY);
		}
	}

	public static Menu buildMenu(Menu parent, final Action action) {

		// Adds one CASCADE item labelled with the action's name to the given menu and returns that
		// same menu.
		MenuItem actionItem = new MenuItem(parent, SWT.CASCADE);
		actionItem.setText(action.getName());

		actionItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// On selection the action starts with the primary keys of the shipped orders
				// currently selected in OrdersController.
				action.startManually(OrdersController.getInstance().getSelectedShippedOrderPKs());
			}
		});


		return parent;
	}
}
