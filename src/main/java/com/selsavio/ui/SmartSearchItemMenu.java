/*
 * Context menu for saved-search entries in the outline view. initItems adds New, Edit, Duplicate
 * and Remove ahead of the items the superclass adds. updateItems enables the last three only when
 * the targeted tree item has a parent item. Duplicate and Remove find their search by the name
 * stored as the target OutlineItem's data.
 */
package com.selsavio.ui;

import com.google.common.base.Preconditions;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;

public class SmartSearchItemMenu extends OutlineItemMenu {

    @NotNull MenuItem editItem;
    @NotNull MenuItem duplicateItem;
    @NotNull MenuItem removeItem;

    public SmartSearchItemMenu(@NotNull OutlineView outlineView) {
        super(outlineView);
    }

    @Override
    protected void initItems() {
        createItem("New", new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                // A new search gets a fixed default name and expression and is handed to
                // SmartSearchManager.
                SmartSearch search = new SmartSearch("New Saved Search", "shipped == 'false'");
                SmartSearchManager.getInstance().addSmartSearch(search);
            }
        });

        new MenuItem(this, SWT.SEPARATOR);
        editItem = createItem("Edit", new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Editing is delegated to the outline view together with the targeted tree item.
                outlineView.editSmartSearch(targetItem);
            }
        });
        duplicateItem = createItem("Duplicate", new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                SmartSearchManager.getInstance().duplicateSmartSearch(getSearchName());
            }
        });
        removeItem = createItem("Remove", new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                SmartSearchManager.getInstance().removeSmartSearch(getSearchName());
            }
        });

        new MenuItem(this, SWT.SEPARATOR);

        // The superclass items come after the second separator.
        super.initItems();
    }

    @NotNull
    private String getSearchName() {
        // The target's data must be an OutlineItem whose data is a String. A null name makes
        // checkNotNull throw NullPointerException.
        OutlineItem outlineItem = (OutlineItem) targetItem.getData();
        String searchName = (String) outlineItem.data;
        return Preconditions.checkNotNull(searchName);
    }

    @Override
    protected void updateItems() {
        super.updateItems();
        // A top-level tree item has no parent item, so Edit, Duplicate and Remove are disabled for
        // it.
        enableItemSpecificItems(targetItem.getParentItem() != null);
    }

    private void enableItemSpecificItems(boolean enabled) {
        editItem.setEnabled(enabled);
        duplicateItem.setEnabled(enabled);
        removeItem.setEnabled(enabled);
    }
}
