/*
 * Splits the orders view vertically, with the toolbar and table pane above the order options pane.
 * A sash form keyed by a fixed string restores the saved sash position, and resetWeights restores
 * the default.
 */
package com.selsavio.ui.orders;

import com.selsavio.util.gui.SSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Order table with its tools above the order options, split by a sash.
 */
public class OrdersComposite extends Composite {
    protected OrderToolsAndTableComposite orderToolsAndTableComposite;
    protected OrderOptionsComposite orderOptionsComposite;   
    
    private SSashForm sashForm;
    
    public OrdersComposite(Composite parent, int style) {
        super(parent, style);
        GridLayout gridLayout_1 = new GridLayout();
        gridLayout_1.marginHeight = 0;
        gridLayout_1.marginWidth = 0;
        gridLayout_1.verticalSpacing = 0;
        setLayout(gridLayout_1);
        
        // The default split is 40 to 60. It is returned from getDefaultWeights and is applied
        // before restoreWeights, so any restored weights replace it.
        final int[] defaultWeights = new int[] {40, 60};
        sashForm = new SSashForm("com.selsavio.ui.orders.OrdersComposite.sashForm", this, SWT.VERTICAL) {
            @Override
            @NotNull
            protected int[] getDefaultWeights() {
                return defaultWeights;
            }
        };
        sashForm.setOrientation(SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Children of a sash form are ordered by creation, which places the table pane on top and
        // the options pane below.
        orderToolsAndTableComposite = new OrderToolsAndTableComposite(sashForm, SWT.NONE);
        orderOptionsComposite = new OrderOptionsComposite(sashForm, SWT.NONE);
        sashForm.setWeights(defaultWeights);
        sashForm.restoreWeights();
    }

    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }
    
    /**
     * Returns the sash to the default weights by calling resetWeights on the sash form.
     */
    protected void resetWeights() {
        sashForm.resetWeights();
    }

    @NotNull
    public OrderOptionsComposite getOrderOptionsComposite() {
        return orderOptionsComposite;
    }

}
