package com.selsavio.ui;

import com.selsavio.base.MainFrame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;

/**
 * Popup menu on the main shell with a single item that hides or shows the category of a clicked
 * tree item. showAt must be called before use. It records the target item, relabels the item from
 * the category's expanded state, then positions and opens the menu. Subclasses can add entries by
 * overriding initItems and using createItem.
 */
public class OutlineItemMenu extends Menu {
    @NotNull protected final OutlineView outlineView;
    /**
     * Stays null until the first showAt, so updateItems and getCategoryItem must not run before
     * then.
     */
    @NotNull protected TreeItem targetItem;
    @NotNull private MenuItem showHideCategory;
    
    public OutlineItemMenu(@NotNull OutlineView outlineView) {
	super(MainFrame.getShell(), SWT.POP_UP);
	this.outlineView = outlineView;
	initItems();
    }
    
    protected void initItems() {
	showHideCategory = createItem("Hide Category", new SelectionAdapter() {
	    @Override public void widgetSelected(SelectionEvent e) {
		outlineView.showHideCategory(getCategoryItem());
	    }
	});
    }
    
    @NotNull protected MenuItem createItem(@NotNull String text, @NotNull SelectionAdapter selectionListener)
    {
	MenuItem item = new MenuItem(this, SWT.PUSH);
	item.setText(text);
	item.addSelectionListener(selectionListener);
	return item;
    }
    
    public void showAt(@NotNull Point point, @NotNull TreeItem targetItem) {
	this.targetItem = targetItem;
	updateItems();
	setLocation(point);
	setVisible(true);
    }
    
    protected void updateItems() {
	boolean categoryExpanded = getCategoryItem().getExpanded();
	// An expanded category offers "Hide Category" and a collapsed one "Show Category".
	showHideCategory.setText(categoryExpanded ? "Hide Category" : "Show Category");
    }
    
    /**
     * A top-level item has no parent and is treated as its own category; a child item resolves to
     * its parent.
     */
    private @NotNull TreeItem getCategoryItem() {
	TreeItem categoryItem = targetItem.getParentItem();
	if (categoryItem == null) {
	    categoryItem = targetItem;
	}
	return categoryItem;
    }
    
    /**
     * SWT's default checkSubclass rejects subclasses of its widgets; this empty override is what
     * allows Menu to be extended here.
     */
    protected void checkSubclass() {}

}
