/*
 * Builds a single-column SWT panel with a title strip on top and a bordered wrapper below it,
 * which holds a filter bar above a two-column tree (Description and Field). The view holds no
 * data; the tree and filter bar are handed out through getters so another object can fill them and
 * listen to them. The tree's height is recomputed on every resize of the main shell. A dispose
 * listener on this view unregisters that shell listener, so the longer-lived shell stops calling
 * into a disposed view.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.MainFrame;
import com.selsavio.util.gui.filterbar.FilterBar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class IssuesView extends Composite {

    private Tree    tree;
    private FilterBar filterBar;
    private Composite titleWithSeparator;

    public IssuesView(final Composite parent, int style) {
        super(parent, style);
        createComponents();
    }

    private void createComponents() {
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        gridLayout.numColumns = 1;
        gridLayout.verticalSpacing = 0;
        gridLayout.horizontalSpacing = 0;
        setLayout(gridLayout);

        titleWithSeparator = OrderOptionsRightComposite.createTitleWithSeparator(this, "Order Issues");

        // The border belongs to the wrapper, so a single frame encloses both the filter bar and
        // the tree.
        Composite treeWrapper = new Composite(this, SWT.BORDER);
        GridData treeWrapperGridData = new GridData(SWT.FILL, SWT.TOP, true, false);
        treeWrapperGridData.verticalIndent = 5;
        treeWrapper.setLayoutData(treeWrapperGridData);

        GridLayout tableWrapperLayout = new GridLayout(1, false);
        tableWrapperLayout.marginWidth = 0;
        tableWrapperLayout.marginHeight = 0;
        tableWrapperLayout.verticalSpacing = 0;
        treeWrapper.setLayout(tableWrapperLayout);

        filterBar = new FilterBar(treeWrapper, SWT.TRANSPARENT);
        filterBar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));


        tree = new Tree (treeWrapper, SWT.H_SCROLL | SWT.V_SCROLL);
        tree.setHeaderVisible(true);
        GridData tree_gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        // The tree does not grab excess vertical space, so this hint alone sets its height until
        // handleResize replaces it.
        tree_gd.heightHint = 200;
        tree.setLayoutData(tree_gd);

        TreeColumn messageColumn = new TreeColumn(tree, SWT.FILL);
        messageColumn.setWidth(350);
        messageColumn.setText("Description");

        TreeColumn fieldColumn = new TreeColumn(tree, SWT.FILL);
        fieldColumn.setWidth(100);
        fieldColumn.setText("Field");

        // The listener goes on the shell rather than on this composite, so the tree is resized
        // whenever the whole window changes size.
        final Composite shell = MainFrame.getShell();
        final Listener resizeListener = new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleResize();
            }
        };
        shell.addListener(SWT.Resize, resizeListener);
        addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(Event e) {
                // During shutdown the shell can be disposed before this view, and calling
                // removeListener on a disposed widget throws in SWT.
                if (!shell.isDisposed()) {
                    shell.removeListener(SWT.Resize, resizeListener);
                }
            }
        });
    }

    /**
     * Uses two layout passes. Resetting the hint to 200 and laying out the parent first lets the
     * surrounding layout shrink, so the measured client area does not keep the height the tree had
     * at the previous, larger size. The second pass gives the tree what is left after the title,
     * the filter bar and a 30-pixel margin. For example, a parent 600 high with a 25-high title
     * and a 30-high filter bar gives 600 - 25 - 30 - 30 = 515.
     */
    private void handleResize() {
        // First set some small height for the tree - not too big, not too small.
        // and perform a layout of parent so the tree takes this space
        GridData treeData = (GridData) tree.getLayoutData();
        treeData.heightHint = 200;
        getParent().layout(true, true);

        // Now set the space for the tree that is not occupied by other components
        treeData.heightHint = (getParent().getClientArea().height
                - titleWithSeparator.getClientArea().height
                - filterBar.getClientArea().height - 30);
        layout(true, true);
    }

    public Tree getTree() {
        return tree;
    }

    public FilterBar getFilterBar() {
        return filterBar;
    }

}
