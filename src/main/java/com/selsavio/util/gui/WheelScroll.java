/*
 * Makes the mouse wheel scroll a ScrolledComposite even when the pointer is over nested tables or
 * trees. On Windows a display-wide wheel filter gives focus to the scrolled composite when the
 * pointer is inside it and no descendant holds focus; the filter is removed when the composite is
 * disposed. On Mac and Windows every resize walks the composite's descendants and attaches one
 * marker-typed wheel listener to each qualifying table or tree, which moves the outer origin when
 * that table or tree has too few rows to scroll itself.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.jetbrains.annotations.NotNull;

public class WheelScroll {
    public static void addMouseWheelScroll(@NotNull final ScrolledComposite scrolledComposite) {
        if (CoreUtil.isWindows()) {
            final Display display = scrolledComposite.getDisplay();
            final Listener filter = new Listener() {
                public void handleEvent(@NotNull Event event) {
                    if (scrolledComposite.isDisposed()) return;
                    ScrollBar scrollBar = scrolledComposite.getVerticalBar();
                    // getVerticalBar is null when the composite was created without a vertical
                    // bar, and a hidden bar means there is nothing to scroll.
                    if (scrollBar == null || !scrollBar.isVisible()) return;
                    // Event coordinates are relative to the widget that received it; a non-Control
                    // source is mapped from display coordinates.
                    Point cursorPos = display.map(event.widget instanceof Control ? (Control)event.widget : null, scrolledComposite, event.x, event.y);
                    // The test uses the composite's own coordinates, so only its size matters, not
                    // its position in the parent.
                    if (!new Rectangle(0, 0, scrolledComposite.getSize().x, scrolledComposite.getSize().y).contains(cursorPos)) return;
                    // Focus moves to the scrolled composite only when no descendant already has
                    // focus, so a focused child keeps it.
                    if (!isAnotherControlInFocus(scrolledComposite)) {
                        scrolledComposite.setFocus();
                    }
                }
            };
            display.addFilter(SWT.MouseWheel, filter);

            scrolledComposite.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    display.removeFilter(SWT.MouseWheel, filter);
                }
            });
        }

        // The walk runs again on every resize, so tables or trees created after this call are
        // picked up at the next resize; listenersAdded keeps the repeats from attaching
        // duplicates.
        if (CoreUtil.isMac() || CoreUtil.isWindows()) {
            scrolledComposite.addControlListener(new ControlAdapter() {
                public void controlResized(ControlEvent e) {
                    addTreeTableListeners(scrolledComposite, scrolledComposite);
                }
            });
        }
    }

    /**
     * Marker type that lets listenersAdded tell this class's wheel listeners apart from any others
     * on the same widget.
     */
    private interface WheelScrollListener extends Listener {

    }

    private static void addTreeTableListeners(@NotNull final ScrolledComposite scrolledComposite, @NotNull final Composite composite) {
        if (shouldAddListener(composite)) {
            composite.addListener(SWT.MouseWheel, new WheelScrollListener() {
                public void handleEvent(@NotNull Event e) {
                    // When the table or tree can scroll itself, the event is left to it.
                    if (hasScroll(composite)) return;

                    ScrollBar bar = scrolledComposite.getVerticalBar();
                    Point origin = scrolledComposite.getOrigin();
                    // Moves the origin up by increment times count and clamps at the top; for
                    // example origin 50, increment 10, count 3 gives 20, while origin 10 gives
                    // max(0, -20) = 0.
                    int originY = Math.max(0, origin.y - bar.getIncrement()*e.count);
                    scrolledComposite.setOrigin(origin.x, originY);
                }
            });
        }

        // Tables and trees are Composites too, so the recursion also visits them and their
        // children.
        for(Control child : composite.getChildren()) {
            if (child instanceof Composite) {
                addTreeTableListeners(scrolledComposite, (Composite)child);
            }
        }
    }

    private static boolean shouldAddListener(Composite composite) {
        // On Windows only widgets with the NO_SCROLL style qualify; on Mac every table and tree does.
        return (composite instanceof Table || composite instanceof Tree) &&
                !listenersAdded(composite, SWT.MouseWheel) &&
                (CoreUtil.isMac() || CoreUtil.isWindows() && (composite.getStyle() & SWT.NO_SCROLL) == SWT.NO_SCROLL);
    }

    private static boolean hasScroll(Composite tableOrTree) {
        Table table = null;
        Tree tree = null;
        if (tableOrTree instanceof Table) {
            table = (Table)tableOrTree;
        } else if (tableOrTree instanceof Tree) {
            tree = (Tree)tableOrTree;
        }

        if (table != null) {
            int itemHeight = table.getItemHeight();
            // Rounds up the rows that fit below the header; for example client height 100, header
            // 20 and item height 18 give (80 + 17) / 18 = 5, so 5 or more items count as scrolling
            // and 4 do not.
            int visibleCount = (table.getClientArea().height - table.getHeaderHeight() + itemHeight - 1) / itemHeight;
            return table.getItemCount() >= visibleCount;
        } else if (tree != null) {
            int itemHeight = tree.getItemHeight();
            int visibleCount = (tree.getClientArea().height - tree.getHeaderHeight() + itemHeight - 1) / itemHeight;
            return tree.getItemCount() >= visibleCount;
        } else {
            // Anything other than a Table or Tree counts as not scrolling.
            return false;
        }
    }

    private static boolean listenersAdded(@NotNull Composite composite, int type) {
        // Only listeners of the given event type are examined.
        Listener[] listeners = composite.getListeners(type);
        boolean listenerAdded = false;
        for(Listener l : listeners) {
            if (l instanceof WheelScrollListener) {
                listenerAdded = true;
                break;
            }
        }
        return listenerAdded;
    }

    /**
     * Searches the children recursively, composite children's own focus included; the given
     * composite's own focus is not checked.
     */
    private static boolean isAnotherControlInFocus(@NotNull Composite composite) {
        for (Control control : composite.getChildren()) {
            if (control instanceof  Composite) {
                if (control.isFocusControl() || isAnotherControlInFocus((Composite) control)) {
                    return true;
                } else {
                    continue;
                }
            }
            // A control that is not a Composite only needs its own focus checked.
            if (control.isFocusControl()) return true;
        }
        return false;
    }
}
