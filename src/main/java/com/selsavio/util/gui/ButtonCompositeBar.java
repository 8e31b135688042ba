/*
 * Horizontal bar holding a flat plus button and a flat minus button, laid out edge to edge, with
 * its whole area filled from a bezel image. The constructor builds the layout and the buttons,
 * then registers a paint listener that repaints the background. Callers reach the two CustomButton
 * instances through the getters to attach selection listeners or enable them.
 */
package com.selsavio.util.gui;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class ButtonCompositeBar extends Composite {

    private CustomButton addButton;
    private CustomButton removeButton;

    public ButtonCompositeBar(Composite parent, int style) {
        super(parent, style);
        // Every margin and the spacing are zeroed, so the two 25x21 buttons sit flush against each
        // other and against the bar edges.
        RowLayout rowLayout = new RowLayout();
        rowLayout.marginWidth = 0;
        rowLayout.marginHeight = 0;
        rowLayout.marginTop = 0;
        rowLayout.marginBottom = 0;
        rowLayout.marginLeft = 0;
        rowLayout.marginRight = 0;
        rowLayout.spacing = 0;
        setLayout(rowLayout);
        createButtons();
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(@NotNull PaintEvent paintEvent) {
                handlePaint(paintEvent);
            }
        });
    }

    private void createButtons() {
        addButton = new CustomButton(this, SWT.FLAT);
        addButton.setImage("/com/selsavio/images/icons/plus-icon.png");
        addButton.doPadding(1, CustomButton.TOP);
        addButton.setLayoutData(new RowData(25, 21));

        removeButton = new CustomButton(this, SWT.FLAT);
        removeButton.setImage("/com/selsavio/images/icons/minus-icon.png");
        removeButton.doPadding(1, CustomButton.TOP);
        // The minus button also gets 2 pixels of right padding, which narrows its image's drawn
        // width.
        removeButton.doPadding(2, CustomButton.RIGHT);
        removeButton.setLayoutData(new RowData(25, 21));
    }

    /**
     * @return the addButton
     */
    public CustomButton getAddButton() {
        return addButton;
    }

    /**
     * @return the removeButton
     */
    public CustomButton getRemoveButton() {
        return removeButton;
    }

    private void handlePaint(@NotNull PaintEvent pe) {
        if (isDisposed()) {
            return;
        }
        // getBounds is relative to the parent, while the GC paints in local coordinates, so x and
        // y are reset to 0 to fill the bar from its own origin.
        Rectangle rect = ((Composite) pe.widget).getBounds();
        rect.y = 0;
        rect.x = 0;
        // SWT needs advanced graphics for Pattern fills.
        pe.gc.setAdvanced(true);
        Image image = Images.imageWithName("/com/selsavio/images/buttonbar-button-bezel-middle1.png");
        // The Pattern holds a native resource, so it is created on each paint and disposed in
        // finally even if the fill throws.
        Pattern backgroundPattern = new Pattern(pe.display, image);
        try {
            pe.gc.setBackgroundPattern(backgroundPattern);
            pe.gc.fillRectangle(rect);
        } finally {
            backgroundPattern.dispose();
        }
    }
}
