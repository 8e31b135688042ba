/*
 * Canvas-drawn button that paints a bezel background and an image, and fires SWT.Selection when a
 * press is released inside it. Mouse down, move and up handlers keep the hit and mouse fields in
 * step and call redraw, and the paint handler picks the normal or highlighted background from
 * mouse. The two backgrounds are static and built by the first instance. A new button starts
 * disabled, ignores the mouse and draws its image at half alpha until setEnabled(true) is called.
 */
package com.selsavio.util.gui;

import com.selsavio.ui.Images;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CustomButton extends Canvas {
    private int mouse = 0;// 1==released over the button; 2==mousePressed
    private boolean hit = false; // button is being pressed
    private SColor backgroundColor;
    /**
     * Starts true, so every new button is disabled until setEnabled(true).
     */
    private boolean isDisabled = true;
    @Nullable private Image image;
    /**
     * Side selectors passed to doPadding.
     */
    public static int TOP = 0;
    public static int RIGHT = 1;
    public static int BOTTOM = 2;
    public static int LEFT = 3;

    private int topPadding = 0;
    private int bottomPadding = 0;
    private int leftPadding = 0;
    private int rightPadding = 0;
    /**
     * Shared by all instances and built only once, by the first constructor call.
     */
    private static SColor defaultStateBackground;
    private static SColor highlightedBackground;

    public CustomButton(Composite parent, int style) {
        super(parent, style);
        initImages();
        addPaintListener(new PaintListener() {

            @Override
            public void paintControl(@NotNull PaintEvent paintEvent) {
                handlePaint(paintEvent);
            }
        });
        addListener(SWT.MouseMove, new Listener() {

            public void handleEvent(Event e) {
                handleMouseMove(e);
            }

        });
        addListener(SWT.MouseDown, new Listener() {

            public void handleEvent(Event e) {
                handleMouseDown();
            }

        });
        addListener(SWT.MouseUp, new Listener() {

            public void handleEvent(Event e) {
                handleMouseUp(e);
            }
        });
    }

    private void initImages() {
        if (defaultStateBackground != null) {
            return;
        }
        defaultStateBackground = new SColor(new String[] {
            null,
            "/com/selsavio/images/buttonbar-button-bezel-middle1.png",
            "/com/selsavio/images/buttonbar-button-bezel-right.png",
        }, false);

        highlightedBackground = new SColor(new String[] {
            null,
            "/com/selsavio/images/buttonbar-button-bezel-highlighted-middle.png",
            "/com/selsavio/images/buttonbar-button-bezel-highlighted-right.png",
            }, false);
    }
    
    public void handlePaint(@NotNull PaintEvent e) {
        // hlFlag is read before a disabled button resets mouse, so that reset only affects the
        // next paint.
        boolean hlFlag = (mouse == 2); //Determine if the button is highlighted

        if(isDisabled){
            mouse = 0;
        }
        switch (hlFlag ? 1 : 0) {
            case 0: // normal
                backgroundColor = defaultStateBackground;
                break;
            case 1: // highlighted
                backgroundColor = highlightedBackground;
                break;
        }

        // Bounds are moved to the origin because the GC draws in the canvas's own coordinates.
        Rectangle rect = ((Canvas) e.widget).getBounds();

        rect.x = 0;
        rect.y = 0;
        e.gc.setAdvanced(true);
        backgroundColor.fillRect(e.gc, rect);

        // setImage must have been called before the first paint, since image is used directly
        // here.
        Rectangle imgBound = image.getBounds();
       
        /*
         * This image will auto rescale the image to fit the button
         * if the image is larger then padding needs to change. 
         */
        if(isDisabled){
            e.gc.setAlpha(128);
            // The target size is the bounds minus only the right and bottom padding; for the minus
            // button, 25x21 with top 1 and right 2 draws the image at (0,1) sized 23x21. Alpha 128
            // makes it half transparent.
            e.gc.drawImage(image, 
                            0, 0, 
                            imgBound.width, imgBound.height, 
                            leftPadding, topPadding, 
                            rect.width - rightPadding, rect.height - bottomPadding);
        }else{
            e.gc.drawImage(image, 
                            0, 0, 
                            imgBound.width, imgBound.height, 
                            leftPadding, topPadding, 
                            rect.width - rightPadding, rect.height - bottomPadding);
        }
    }

    /**
     * Only acts while a press is in progress: the state becomes 2 inside the bounds and 0 once the
     * pointer is dragged outside, and repaints happen only on a change.
     */
    public void handleMouseMove(Event event) {
        MouseEvent e = new MouseEvent(event);
        if (!hit || isDisabled) {
            return;
        }
        int flag = 2;

        if (e.x < 0 || e.y < 0 || e.x > getBounds().width || e.y > getBounds().height) {
            flag = 0;
        }
        if (flag != mouse) {
            mouse = flag;
            redraw();
        }
    }

    public void handleMouseDown() {
        if (isDisabled) {
            return;
        }
        hit = true;
        mouse = 2;
        redraw();
    }

    /**
     * Releasing inside sets mouse to 1, which both clears the highlight and marks a click;
     * releasing outside sets 0 and fires nothing.
     */
    public void handleMouseUp(Event event) {
        MouseEvent e = new MouseEvent(event);
        if (isDisabled) {
            return;
        }
        hit = false;
        int flag = 1;

        if (e.x < 0 || e.y < 0 || e.x > getBounds().width || e.y > getBounds().height) {
            flag = 0;
        }
        if (flag != mouse) {
            mouse = flag;
            redraw();
        }
        if (mouse == 1 && !isDisabled) {
            notifyListeners(SWT.Selection, new Event());
        }
    }

    @Override
    public void setEnabled(boolean val) {
        // Unchanged values return early. super.setEnabled is not called, so SWT keeps delivering
        // mouse events and the handlers check isDisabled themselves.
        if (isDisabled == !val) {
            return;
        }
        isDisabled = !val;
        mouse = 0;
        redraw();
    }

    public void setImage(String image) {
        this.image = Images.imageWithName(image);
    }

    /**
     * A side that matches none of the four constants is ignored.
     */
    public void doPadding(int padSize, int side) {
        if (side == TOP) {
            topPadding = padSize;
        } else if (side == RIGHT) {
            rightPadding = padSize;
        } else if (side == LEFT) {
            leftPadding = padSize;
        } else if (side == BOTTOM) {
            bottomPadding = padSize;
        }
    }
}
