/*
 * Lazily creates a single sidebar on the main shell that holds the outline tree inside a
 * vertically scrolling area and draws a separator line along its right edge. Each paint of the
 * outline tree resets the scroll area's minimum size to the outline's preferred size, so the
 * scroll range follows the expanded content. computeSize adds one pixel of width for the separator
 * column that doRepaint draws.
 */
package com.selsavio.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.util.gui.WheelScroll;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class SideBarComposite extends Composite {
    private static SideBarComposite instance;
    final RSOutlineViewController outlineViewController;

    /**
     * The instance is created on the first call. synchronized keeps concurrent first calls from
     * building two sidebars.
     */
    synchronized public static SideBarComposite getInstance() {
        if (instance == null) {
            instance = new SideBarComposite();
        }
        return instance;
    }

    public SideBarComposite() {
        super(MainFrame.getShell(), SWT.NONE);
        GridLayout gridLayout = new GridLayout(1, false);
        gridLayout.horizontalSpacing = 0;
        gridLayout.marginWidth = 0;
        // A negative left margin pulls the content 17 pixels past the composite's left edge.
        gridLayout.marginLeft = -17;
        gridLayout.marginRight = 1;
        gridLayout.marginHeight = 0;
        setLayout(gridLayout);

        setBackgroundMode(SWT.INHERIT_DEFAULT);
        setBackground(Colors.getInstance().OUTLINE_BACKGROUND);

        final ScrolledComposite scrollArea = new ScrolledComposite(this, SWT.V_SCROLL);
        scrollArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        scrollArea.setExpandHorizontal(true);
        scrollArea.setExpandVertical(true);
        scrollArea.getVerticalBar().setIncrement(10);
        scrollArea.getVerticalBar().setPageIncrement(40);
        outlineViewController = new RSOutlineViewController(scrollArea);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // This width hint sets the outline's preferred width to 200 pixels.
        layoutData.widthHint = 200;
        outlineViewController.getView().setLayoutData(layoutData);
        scrollArea.setContent(outlineViewController.getView());

        // the scroll area's minimum size follows the outline on every repaint of the tree
        outlineViewController.getView().getTree().addListener(SWT.Paint, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Without this the scroll area would keep a stale minimum size, and the scroll bar
                // would not match the tree as items expand or collapse.
                scrollArea.setMinSize(outlineViewController.getView().computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        });

        WheelScroll.addMouseWheelScroll(scrollArea);

        addListener (SWT.Paint, new Listener () {
            public void handleEvent (Event e) {
                doRepaint(e);
            }
        });

        addPaintListener(new HeaderShadowPainter());
    }

    @Override
    public Point computeSize(int hint, int hint2, boolean changed) {
        Point defSize = super.computeSize(hint, hint2, changed);
        // The extra pixel reserves the column in which doRepaint draws the separator.
        defSize.x += 1;
        return defSize;
    }

    protected void doRepaint(Event e) {
        if (isDisposed()) {
            return;
        }

        // The raw event is wrapped in a PaintEvent to reach its graphics context. The line goes in
        // the last pixel column, so a sidebar 201 pixels wide draws at x = 200.
        PaintEvent e2 = new PaintEvent(e);
        GC gc = e2.gc;
        int rightSide = getBounds().width - 1;
        gc.setForeground(Colors.getInstance().SEPARATOR_COLOR);
        gc.drawLine(rightSide, 0, rightSide, getBounds().height);
    }

    public RSOutlineViewController getOutlineViewController() {
        return outlineViewController;
    }
}
