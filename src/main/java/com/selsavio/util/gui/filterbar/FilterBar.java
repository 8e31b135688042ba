/*
 * Draws a fixed-height horizontal strip of mutually exclusive labeled buttons on an image
 * background. setItems creates one RecessedButton per string and registers each with a
 * RecessedButtonGroupController. A click selects that button; the group controller deselects the
 * others and then calls handleButtonSelected, which re-fires the click as a Selection event from
 * this bar, with the button as the event item. setSelectedItem selects by text without firing that
 * event.
 */
package com.selsavio.util.gui.filterbar;

import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.util.gui.SColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterBar extends Composite {

    /**
     * Default height, before computeSize adds its extra pixel.
     */
    private static final int HEIGHT = 25;

	private SColor backgroundColor;
    private String[] items;
    private final List<RecessedButton> buttons = new ArrayList<RecessedButton>();
    private RecessedButtonGroupController recessedButtonGroupController;
    private int buttonWidth = 60;

    public FilterBar(Composite parent, int style) {
        super(parent, style);
        // initDefaults creates the group controller that setItems later relies on.
        initDefaults();
        createComponents();
        wireEvents();
    }

    private void createComponents() {
        RowLayout l = new RowLayout(SWT.HORIZONTAL);
        l.marginTop = 5;
        l.marginLeft = 12;
        l.marginRight = 1;
        l.spacing = 10;
        l.marginBottom = 2;
        setLayout(l);
    }

    public String[] getItems() {
        return items;
    }

    /**
     * Each call appends buttons without removing those from earlier calls, while items is
     * replaced.
     */
    public void setItems(@NotNull String[] items) {
        this.items = items;
        addButtonsForItems(items);
    }

    /**
     * Returns the text of the first selected button, or null when none is selected, as before any
     * click or setSelectedItem call.
     */
    @Nullable
    public String getSelectedItem() {
        for (RecessedButton button : buttons) {
            if (button.isSelected()) {
                return button.getText();
            }
        }
        return null;
    }

    private void addButtonsForItems(@NotNull String[] items) {
        for (String item : items) {
            addButtonForItem(item);
        }
    }

    private void addButtonForItem(String item) {
        RecessedButton button = new RecessedButton(this, SWT.NONE);
        button.setEnabled(true);
        {
            // Every button gets the same fixed width and 17 pixels of height, whatever its text
            // length.
            RowData d = new RowData(buttonWidth, 17);
            button.setLayoutData(d);
            button.setText(item);
        }
        buttons.add(button);
		recessedButtonGroupController.addButton(button);
	}

    private void wireEvents() {
		addListener(SWT.Paint, new Listener() {public void handleEvent(Event e) {handlePaint(e);}});
    }

    private void initDefaults() {
        backgroundColor = new SColor(new String[]{null, "/com/selsavio/images/filterbar-bezel-middle1.png", null}, false);
        buttonWidth = CoreUtil.isWindows() ? 70 : 70;
        Listener buttonSelectedCallback = new Listener() {public void handleEvent(@NotNull Event event) {handleButtonSelected(event);}};
		recessedButtonGroupController = new RecessedButtonGroupController(buttonSelectedCallback);
	}

    public void handleButtonSelected(@NotNull Event e) {
        // The event is the one the button fired, passed on by the group controller, so its widget
        // is the clicked RecessedButton.
        RecessedButton button = (RecessedButton) e.widget;
        Event newEvent = new Event();
        newEvent.widget = this;
        newEvent.item = button;
        notifyListeners(SWT.Selection, newEvent);
    }

    public void handlePaint(Event event) {
        PaintEvent e = new PaintEvent(event);
        Rectangle rect = ((Composite) e.widget).getBounds();
        // getBounds is in parent coordinates; zeroing the origin gives the bar's own area, and
        // painting is skipped when that area misses the damaged region.
        rect.x = 0;
        rect.y = 0;
        if (!rect.intersects(e.x, e.y, e.width, e.height)) {
            return;
        }
        e.gc.setAdvanced(true);
        backgroundColor.fillRect(e.gc, rect);
    }


    @Override
    @NotNull
    public Point computeSize(int wHint, int hHint, boolean changed) {
        int width = 200;
        int height = HEIGHT;
        width = wHint == SWT.DEFAULT ? width : wHint;
        height = hHint == SWT.DEFAULT ? height : hHint;
        return new Point(width + 1, height + 1);
    }

    public void setSelectedItem(String selectedItem) {
        // An item not in items gives index -1, which buttons.get rejects with
        // IndexOutOfBoundsException; no Selection event is fired either way.
        recessedButtonGroupController.setSelectedItemByIndex(Arrays.asList(items).indexOf(selectedItem));
    }
}
