/*
 * Paints a clickable labeled button on a canvas, with one image background when unselected and
 * another layered on top when selected. A mouse press marks the button selected, repaints it and
 * fires a Selection event. Deselecting is left to whoever listens, such as
 * RecessedButtonGroupController. The label is drawn centered with a shadow, and its two colours
 * swap with the selection state.
 */
package com.selsavio.util.gui.filterbar;

import com.selsavio.ui.Fonts;
import com.selsavio.util.gui.SColor;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

public class RecessedButton extends Canvas {

	private SColor backgroundColorNotSelected;
	private SColor backgroundColorSelected;
    private boolean isSelected = false;
    private String text;

    public RecessedButton(Composite parent, int style) {
        super(parent, style | SWT.TRANSPARENT);
        setFont(Fonts.boldSystemFont());
        initDefaults();
        wireEvents();
    }

    private void initDefaults() {
        backgroundColorNotSelected = new SColor(new String[]{null, "/com/selsavio/images/filterbar-bezel-middle2.png", null}, false);
        backgroundColorSelected = new SColor(new String[]{"/com/selsavio/images/filterbar-button-bezel-highlighted-left.png", "/com/selsavio/images/filterbar-button-bezel-highlighted-middle.png", "/com/selsavio/images/filterbar-button-bezel-highlighted-right.png"},
                false);
    }

    private void wireEvents() {
        addListener(SWT.Paint, new Listener() {public void handleEvent(@NotNull Event e) {handlePaint(e);}});
        addListener(SWT.MouseDown, new Listener() {public void handleEvent(@NotNull Event e) {handleMouseDown(e);}});
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
        // Redraws immediately so the bezel and text colours follow the new state.
        redraw();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void handlePaint(@NotNull Event event) {
        PaintEvent e = new PaintEvent(event);
        Rectangle rect = ((Canvas) e.widget).getBounds();
        rect.x = 0;
        rect.y = 0;
        // Skips painting when the damaged area lies outside the button's own zero-origin bounds.
        if (!rect.intersects(event.x, event.y, event.width, event.height)) {
            return;
        }

		e.gc.setAdvanced(true);

        // the unselected bezel is always painted underneath the current state's bezel
        SColor backgroundColor = isSelected ? backgroundColorSelected : backgroundColorNotSelected;
		backgroundColorNotSelected.fillRect(e.gc, rect);
		if (backgroundColor != null) {
			backgroundColor.fillRect(e.gc, rect);
		}

            if (text != null) {
                Point ext = e.gc.textExtent(text);
                // Centers the label: a 70 by 17 button with 40 by 13 text puts it at 15, 2.
                Rectangle textRect = new Rectangle((rect.width - ext.x) / 2, (rect.height - ext.y) / 2, ext.x, ext.y);
                // The text is only redrawn when its box overlaps the damaged area.
                if (textRect.intersects(event.x, event.y, event.width, event.height)) {
                    e.gc.setFont(getFont());
                    // Selected buttons get white text with black as the second colour, unselected
                    // ones the reverse, passed with the values 255 and 128.
                    SGuiUtil.drawShadowedText(e.gc, text, textRect.x, textRect.y,
                            getDisplay().getSystemColor(isSelected ? SWT.COLOR_WHITE : SWT.COLOR_BLACK), 255,
                            isSelected ? getDisplay().getSystemColor(SWT.COLOR_BLACK) : getDisplay().getSystemColor(SWT.COLOR_WHITE), 128);
                }
            }
    }

    /**
     * Selection is set on every press, even if the button is already selected, and a Selection
     * event fires each time, carrying this button as item and the press position.
     */
    public void handleMouseDown(@NotNull Event event) {
        setSelected(true);
        Event e = new Event();
        e.item = this;
        e.display = getDisplay();
        e.x = event.x;
        e.y = event.y;
        notifyListeners(SWT.Selection, e);
    }

}
