/*
 * Shows the "Order Rates" and "Box Rates" tables under titled separators, above a status row that
 * holds a feedback label and a reload link. While both tables are empty they keep a fixed height;
 * once either has rows, both take their natural height. The height is rechecked on every resize of
 * the main shell, and that listener is removed when this composite is disposed. Getters expose the
 * tables, label and link to the code that fills them and handles reloads.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.MainFrame;
import com.selsavio.util.gui.FeedbackLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Contains both order and box rates table with a reload link and a status label.
 */

public class RatesComposite extends Composite {

    /**
     * Height hint, in pixels, used for both tables while neither has any rows.
     */
    private static final int EMPTY_TABLE_HEIGHT = 100;

    @NotNull
    private final RatesTable orderRates;
    private final FeedbackLabel statusLabel;
    private final Link reloadLink;
    private final RatesTable boxRates;

    public RatesComposite(Composite parent, int style) {
        super(parent, style);

        GridLayout gl = new GridLayout(1, false);
        gl.horizontalSpacing = 0;
        gl.marginWidth = 0;
        gl.marginHeight = 0;
        setLayout(gl);


        Composite contentComposite = new Composite(this, SWT.NONE);
        contentComposite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    	GridLayout gLayout = new GridLayout(1, false);
        gLayout.marginWidth = 0;
        gLayout.marginHeight = 0;
        contentComposite.setLayout(gLayout);

        OrderOptionsRightComposite.createTitleWithSeparator(contentComposite, "Order Rates");
        // Keep both tables using the same style.
        orderRates = new RatesTable(contentComposite, SWT.BORDER | SWT.NO_SCROLL);
        // Each table fills the width of its cell but does not grab extra space; its height comes
        // from the hint that adjustHeight changes.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false);
        gd.heightHint = EMPTY_TABLE_HEIGHT;
        orderRates.setLayoutData(gd);

        OrderOptionsRightComposite.createTitleWithSeparator(contentComposite, "Box Rates");
        boxRates = new RatesTable(contentComposite, SWT.BORDER | SWT.NO_SCROLL);
        gd = new GridData(SWT.FILL, SWT.TOP, false, false);
        gd.heightHint = EMPTY_TABLE_HEIGHT;
        boxRates.setLayoutData(gd);

        // also contains statusLabel
        Composite statusWrapper = new Composite(contentComposite, SWT.NONE);
        statusWrapper.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
        GridLayout gridLayout = new GridLayout();
        // Two columns: the feedback label, which stretches, followed by the reload link.
        gridLayout.numColumns = 2;
        gridLayout.marginWidth = 0;
        statusWrapper.setLayout(gridLayout);

        statusLabel = new FeedbackLabel(statusWrapper, 80, 420);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        statusLabel.setFeedback("");

        reloadLink = new Link(statusWrapper, SWT.NONE);
        reloadLink.setText("<a>reload</a>");

        // The resize listener is placed on the main shell rather than on this composite. The
        // dispose listener removes it unless the shell is already disposed.
        final Control shell = MainFrame.getShell();
        final Listener resizeListener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                adjustHeight();
            }
        };
        shell.addListener(SWT.Resize, resizeListener);
        addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                if (!shell.isDisposed()) {
                    shell.removeListener(SWT.Resize, resizeListener);
                }
            }
        });
    }

    protected void adjustHeight() {
        // For example, 0 rows in both tables keeps each at 100 pixels and lays out only the
        // parent. If either table has 3 rows, both hints become SWT.DEFAULT and the layout is
        // flushed through every descendant so that the tables measure their new heights.
        boolean emptyTables = orderRates.getItemCount() == 0 && boxRates.getItemCount() == 0;

        ((GridData) orderRates.getLayoutData()).heightHint = emptyTables ? EMPTY_TABLE_HEIGHT : SWT.DEFAULT;
        ((GridData) boxRates.getLayoutData()).heightHint = emptyTables ? EMPTY_TABLE_HEIGHT : SWT.DEFAULT;

        if (emptyTables) {
            getParent().layout();
        } else {
            getParent().layout(true, true);
        }

    }

    /**
     * Calls update() so the new status is painted at once, even while the caller keeps the UI
     * thread busy.
     */
    protected void setStatusText(FeedbackLabel.FeedbackStatus status, String information) {
        statusLabel.setFeedback(status, information);
        update();
    }

    protected RatesTable getOrderRates() {
        return orderRates;
    }

    protected RatesTable getBoxRates() {
        return boxRates;
    }

    protected Control getReloadLink() {
        return reloadLink;
    }

    protected FeedbackLabel getStatusLabel() {
        return statusLabel;
    }
}
