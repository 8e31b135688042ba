/*
 * Shows a two-level SWT tree in which root rows are category headers and child rows carry
 * OutlineItem data; the rows are drawn by hand through the EraseItem, MeasureItem and PaintItem
 * listeners. Mouse movement sets hover flags and hover text. Painting reads them to decide where
 * to draw a gear icon, and records the gear's x position for the click hit test. A gear click or a
 * right click opens the menu registered for the row's category, and a double click either toggles
 * a category or opens an editor for a saved search or a rule. Selecting a child passes its link to
 * linkHandler. Selecting a category row restores the last selected child. A change to an item's
 * badgeLabel property schedules a redraw.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.plugins.scripting.automation.SmartSearch;
import com.selsavio.plugins.scripting.automation.SmartSearchEditorController;
import com.selsavio.plugins.scripting.automation.SmartSearchManager;
import com.selsavio.plugins.scripting.automation.ui.CreateAutomationRuleShellController;
import com.selsavio.util.gui.SGuiUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OutlineView extends Composite {
    private static final Logger log = Logger.getLogger(OutlineView.class);
    /**
     * The gear is drawn as a 14x14 square whose left edge sits 25 pixels left of the client's
     * right edge, so the same numbers drive both painting and click hit testing.
     */
    private static final int GEAR_ICON_SIZE = 14;
    private static final int GEAR_ICON_LEFT_MARGIN = 25;
    // Category identifiers
    public static final String SMART_SEARCH = "SAVED SEARCHES";
    public static final String AUTOMATORS = "AUTOMATORS";

    /**
     * Rows are 19 pixels high on Mac and 20 elsewhere, and 160 or 185 pixels wide.
     */
    private static final int ITEM_HEIGHT = CoreUtil.isMac() ? 19 : 20;
    private static final int SOURCE_BADGE_RIGHT_MARGIN = 5;
    private static final int ITEM_WIDTH = CoreUtil.isMac() ? 160 : 185;
    /**
     * Static, so every OutlineView shares this width. On Windows the resize listener lowers it by
     * the scroll bar width while the parent shows a vertical scroll bar.
     */
    private static int itemWidth = ITEM_WIDTH;
    private static final int WINDOWS_VERTICAL_SCROLL_BAR_WIDTH = 21;

    @Nullable
    private Image backgroundActiveImage;

    private Tree tree;
    /**
     * Last child row that was selected. It is restored when a category row gets selected and
     * consulted when a category collapses.
     */
    private TreeItem prevSelectedItem;
    private boolean isCategoryHover;
    private boolean isSmartSearchHover;
    private boolean isAutomationRuleHover;

    /**
     * Hover key compared during painting: the row text for categories and automation rules, the
     * search name held in OutlineItem.data for saved searches, and an empty string for other
     * children.
     */
    private String currentHoverItemText;
    /**
     * Set by drawGearIcon on every gear paint and read by isOnGearIcon. It stays 0 until a gear
     * has been drawn once.
     */
    private int gearIconX = 0;

    /**
     * Keyed by exact category text. Categories with no entry fall back to defaultItemMenu.
     */
    @NotNull
    Map<String, OutlineItemMenu> customItemMenus = new HashMap<>();

    @NotNull
    OutlineItemMenu defaultItemMenu = new OutlineItemMenu(this);

    /**
     * Kept as one instance so that removePropertyChangeListener can detach the same object that
     * addItem attached. The redraw is deferred through SwtThread.asyncExec instead of running
     * inside the property change callback.
     */
    private final PropertyChangeListener numberChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            SwtThread.asyncExec(new Runnable() {
                public void run() {
                    refresh();
                }
            });
        }
    };

    public OutlineView(Composite parent, int style) {
        super(parent, style);
        init();
        createComponents();

        // Map keys must match the category row text exactly, because getMenuOfItem does a
        // case-sensitive map lookup.
        customItemMenus.put(SMART_SEARCH, new SmartSearchItemMenu(this));
        customItemMenus.put(AUTOMATORS, new AutomationRulesItemMenu(this));
    }

    public Tree getTree() {return tree;}

    private void init() {
        backgroundActiveImage = Images.imageWithName("/com/selsavio/images/outline-view-selection-highlighted.png");
    }

    private void createComponents() {
        setBackground(Colors.getInstance().OUTLINE_BACKGROUND);

		// set outlineView to fill parent
        setLayout(new FillLayout());

        // create the tree
        tree = new Tree(this, SWT.FULL_SELECTION | SWT.NO_SCROLL);

        tree.setBackground(Colors.getInstance().OUTLINE_BACKGROUND);
        tree.setFont(Fonts.getInstance().DEFAULT);
        tree.setFocus();

		// Give category items the outline background and paint the selection
        // of sub items with a background image instead of the default selection look
        tree.addListener(SWT.EraseItem, new Listener() {
            // Runs before each row is drawn. Clearing HOT stops the native hover highlight, and
            // clearing FOREGROUND leaves the text for handlePaintItem to draw.
            public void handleEvent(Event event) {
                TreeItem treeItem = (TreeItem)event.item;
                TreeItem parent = treeItem.getParentItem();
                if (parent == null) {
                    treeItem.setBackground(Colors.getInstance().OUTLINE_BACKGROUND);
                }
                event.detail &= ~SWT.HOT;
                event.detail &= ~SWT.FOREGROUND;
                // Unselected rows keep the background set earlier and get no selection image.
                if((event.detail & SWT.SELECTED) == 0) return;

                // Only child rows receive the highlight image. A selected category row just has
                // its SELECTED flag cleared below, so it shows no highlight.
                if (parent != null) {
                    Tree tree = parent.getParent();
                    // The whole image is stretched to the tree's full width, starting at the row's
                    // top edge.
                    event.gc.drawImage(backgroundActiveImage, 0, 0,
                            backgroundActiveImage.getBounds().width, backgroundActiveImage.getBounds().height,
                            0, event.y, tree.getBounds().width, tree.getBounds().height);
                }
                // Cleared so that SWT does not paint its own selection background over the image.
                event.detail &= ~SWT.SELECTED;
            }
        });

		if (CoreUtil.isWindows()) {
            getParent().addListener(SWT.Resize, new Listener() {
                public void handleEvent(Event event) {
                    // Starts again from the platform width on every resize, so the scroll bar
                    // width is subtracted at most once. For example 185 becomes 164 while the bar
                    // is shown.
                    itemWidth = ITEM_WIDTH;
                    if (isVerticalScrollBarVisible()) {
                        itemWidth -= WINDOWS_VERTICAL_SCROLL_BAR_WIDTH;
                    }
                }
            });
        }

        tree.addListener(SWT.MeasureItem, new Listener() {
            public void handleEvent(Event event) {
                // Every row reports the same fixed size, whatever its text, so text that is too
                // long is shortened with an ellipsis during painting rather than widening the row.
                event.width = itemWidth;
                event.height = ITEM_HEIGHT;
            }
        });

        tree.addListener(SWT.MouseExit, new Listener() {
            public void handleEvent(Event event) {
                // Redraws only if some hover flag was set, so leaving an already idle tree costs
                // nothing.
                if (isCategoryHover || isSmartSearchHover || isAutomationRuleHover) {
                    isCategoryHover = false;
                    isSmartSearchHover = false;
                    isAutomationRuleHover = false;
                    currentHoverItemText = null;
                    tree.redraw();
                }
            }
        });

        tree.addListener(SWT.MouseDown, new Listener() {
            public void handleEvent(Event event) {
                handleSingleClick(event);
            }
        });

        tree.addListener(SWT.MouseDoubleClick, new Listener() {
            public void handleEvent(Event event) {
                handleDoubleClick(event);
            }
        });

        tree.addListener(SWT.MouseMove, new Listener() {
            public void handleEvent(Event event) {
                // Rebuilds all hover state from the row under the pointer on every move.
                TreeItem item = tree.getItem(new Point(event.x, event.y));
                String prevHoverItemText = currentHoverItemText;
                if (item != null) {
                    boolean parentIsNull = (item.getParentItem() == null);
                    currentHoverItemText = parentIsNull ? item.getText() : "";
                    isCategoryHover = parentIsNull;
                    isSmartSearchHover = false;
                    isAutomationRuleHover = false;

                    if (!parentIsNull) {
                        OutlineItem itemData = (OutlineItem) item.getData();
                        String category = item.getParentItem().getText();
                        if (category.equalsIgnoreCase(SMART_SEARCH)) {
                            currentHoverItemText = (String) itemData.data;
                            isSmartSearchHover = true;
                        } else if (category.equalsIgnoreCase(AUTOMATORS)) {
                            currentHoverItemText = item.getText();
                            isAutomationRuleHover = true;
                        }
                    }
                } else {
                    isCategoryHover = false;
                    isSmartSearchHover = false;
                    isAutomationRuleHover = false;
                }

                // StringUtils.equals treats two nulls as equal, and the tree redraws only when the
                // hover key actually changes.
                if (!StringUtils.equals(prevHoverItemText, currentHoverItemText)) {
                    tree.redraw();
                }
            }
        });

        // navigate the list with key presses
        tree.addListener(SWT.KeyUp, new Listener() {
            // Runs on key release, after the tree's own arrow handling has moved the selection,
            // and corrects the cases where it landed on a category row.
            public void handleEvent(Event event) {
                TreeItem[] items = tree.getSelection();
                if (items == null || items.length == 0) return;

                TreeItem item = items[0];
                if (item == null) return;

                TreeItem parent = item.getParentItem();

                // from a category go down to its first item
                if (parent == null && event.keyCode == SWT.ARROW_DOWN) {
                    TreeItem[] subItems = item.getItems();
                    // An empty category has no sub item to move into, so the selection stays.
                    if (subItems.length > 0) tree.setSelection(subItems[0]);
                }

                // able to go to previous category to last item of
                // that category
                if (parent == null && tree.indexOf(item) != 0
                        && event.keyCode == SWT.ARROW_UP) {

                    // Up on a category other than the first one jumps to the last child of the
                    // category above. If that category has no children, the selection stays put.
                    int index = tree.indexOf(item);
                    TreeItem previousCategory = tree.getItem(index - 1);

                    if (previousCategory != null && previousCategory.getItemCount() > 0) {
                        TreeItem[] subItems = previousCategory.getItems();
                        tree.setSelection(subItems[subItems.length - 1]);
                    }
                }

                // able to go back into the first category's first item
                if (tree.indexOf(item) == 0 && event.keyCode == SWT.ARROW_UP
                        && item.getItemCount() > 0) {
                    // When the selection has reached the first category row, it goes back to that
                    // category's first child, so the top header row does not stay selected.
                    tree.setSelection(item.getItems()[0]);
                }
            }
        });

        tree.addListener(SWT.FocusIn, new Listener() {
            public void handleEvent(Event event) {
                // The brighter selection image is used while the tree has focus and the plain one
                // after focus leaves. EraseItem reads whichever image is current.
                backgroundActiveImage = Images.imageWithName("/com/selsavio/images/outline-view-selection-highlighted.png");
            }
        });

        tree.addListener(SWT.FocusOut, new Listener() {
            public void handleEvent(Event event) {
                backgroundActiveImage = Images.imageWithName("/com/selsavio/images/outline-view-selection.png");
            }
        });

        // Custom drawing of item images, texts, gear icons and badges
        tree.addListener(SWT.PaintItem, new Listener() {


            public void handleEvent(Event event) {

                handlePaintItem(event);
            }

        });
        tree.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doTreeSelected();
            }
        });

    }

    /**
     * Draws the icon, text, gear and badge for one row. Rows with OutlineItem data are items, and
     * rows without data are drawn as bold category headers.
     */
    private void handlePaintItem(Event event){
        TreeItem item = (TreeItem) event.item;
        int columnIndex = event.index;
        String text = item.getText(columnIndex);
        Image image = item.getImage(columnIndex);

        boolean isSelected = (event.detail & SWT.SELECTED) != 0;
        int imageWidth = 0;
        OutlineItem itemData = (OutlineItem) item.getData();
        boolean hasItemData = itemData != null;
        if(image != null){
            int imageHeight = image.getBounds().height;
            imageWidth = image.getBounds().width;
            Image disabledImage = null;
            // Disabled items get a greyed copy of their icon unless they are selected. The copy is
            // a new native image on each paint, so it is disposed right after drawing.
            if (!isSelected && hasItemData && !(itemData.isEnabled())) {
                disabledImage = new Image(getDisplay(), image, SWT.IMAGE_DISABLE);
            }
            event.gc.drawImage(disabledImage != null ? disabledImage : image,
                    event.x + 2, event.y + (event.height - imageHeight) / 2);
            if(disabledImage!=null) {
                disabledImage.dispose();
            }
        }

        int LEFT_MARGIN = 5;
        if (text != null) {
            int textHeight = event.gc.textExtent(text).y;
            Color foreground = isSelected ?
                    event.display.getSystemColor(SWT.COLOR_WHITE) :
                    event.display.getSystemColor(SWT.COLOR_BLACK);

            Color shadow = event.display.getSystemColor(SWT.COLOR_BLACK);
            // shadow only for the selected item
            int shadowAlpha = isSelected ? 127 : 0;

            TreeItem parent = item.getParentItem();
            // For child rows, outside automation hover, the gear is drawn only on the saved search
            // whose name matches the hover key. Category rows, and any row during automation
            // hover, get the gear by matching row text case-insensitively.
            if (parent != null && !isAutomationRuleHover) {
                if (isSmartSearchHover && parent.getText().equalsIgnoreCase(SMART_SEARCH)) {
                    OutlineItem idata = (OutlineItem) item.getData();
                    if (idata!=null && idata.data != null &&
                            ((String) idata.data).equalsIgnoreCase(currentHoverItemText)) {
                        drawGearIcon(event);
                    }
                }
            } else {
                if (text.equalsIgnoreCase(currentHoverItemText)) {
                    drawGearIcon(event);
                }
            }

            // system font for items, bold system font for categories
            event.gc.setFont(hasItemData?Fonts.systemFont():Fonts.boldSystemFont());

            // Example of the text space: 185 minus a 16 pixel icon, 5 and 25 gives 139 pixels, or
            // 149 on Mac after shortenItemTextIfNeeded.
            if(hasItemData){
                int spaceForText = itemWidth - imageWidth
                        - SOURCE_BADGE_RIGHT_MARGIN - GEAR_ICON_LEFT_MARGIN;
                String shortText = shortenItemTextIfNeeded(event, text, spaceForText,
                        itemData);
                // Disabled, unselected items draw their text with alpha 160 instead of 255.
                SGuiUtil.drawShadowedText(event.gc, shortText, event.x +
                                LEFT_MARGIN + imageWidth,
                        event.y + 1 + (event.height - textHeight) / 2, foreground,
                        (!(itemData.isEnabled()) && !isSelected) ? 160: 0xFF, shadow, shadowAlpha);
            }else{

                // Headers sit one pixel higher than items, and use the header colors unless the
                // row is selected and has a parent.
                SGuiUtil.drawShadowedText(event.gc, text, event.x + LEFT_MARGIN, event.y - 1 + (event.height - textHeight) / 2,
                        isSelected && parent!=null ? event.display.getSystemColor(SWT.COLOR_WHITE)
                                :  Colors.getInstance().OUTLINE_HEADER_TEXT_COLOR, 0xFF,
                                Colors.getInstance().OUTLINE_HEADER_TEXT_SHADOW_COLOR,
                                Colors.getInstance().OUTLINE_HEADER_TEXT_SHADOW_COLOR_ALPHA);

            }
        }

        // Only rows with OutlineItem data can show a badge. A null label means no badge is drawn.
        String badgeLabel = hasItemData ? itemData.getBadgeLabel() : null;

        if (badgeLabel != null) {
            SourceBadgeDraw sourceBadgeDraw = new SourceBadgeDraw(getDisplay(), event.gc);
            Point sourceBadgeSize = sourceBadgeDraw.computeSize(badgeLabel);
            // one extra pixel per character of the label
            int badgeX = getClientWidth() - SOURCE_BADGE_RIGHT_MARGIN - sourceBadgeSize.x
                - badgeLabel.length();
            int badgeY = event.y + (event.height - sourceBadgeDraw.getSideImageHeight()) / 2 + 1;
            // A badge whose badge-enabled flag is off is drawn with alpha 180. The drawer is
            // disposed after each use.
            sourceBadgeDraw.draw(badgeX, badgeY, badgeLabel, itemData.isBadgeEnabled()? 0xFF : 180,
                    isSelected);
            sourceBadgeDraw.dispose();
        }

    }

    private String shortenItemTextIfNeeded(Event event, String text, int spaceForText,
            OutlineItem itemData) {
        // Items with null data are returned unshortened.
        if (itemData.data == null) return text;

        if(CoreUtil.isMac()) {
            spaceForText += 10; // more space for text on Mac
        }
        return SGuiUtil.getTextWithEllipsis(event.gc, text, spaceForText);
    }

    private boolean isVerticalScrollBarVisible() {
        // Any gap between the parent's client width and its outer width is taken to mean a
        // vertical scroll bar.
        return getParent().getClientArea().width < getParent().getBounds().width;
    }

    private int getClientWidth() {
        int clientWidth = getParent().getBounds().width;
        if (CoreUtil.isWindows() && isVerticalScrollBarVisible()) {
            clientWidth -= WINDOWS_VERTICAL_SCROLL_BAR_WIDTH;
        }
        return clientWidth;
    }

    private void drawGearIcon(Event event) {
        Image gearImage = Images.imageWithName("/com/selsavio/images/icons/gear.png");
        int srcWidth = gearImage.getBounds().width;
        int srcHeight = gearImage.getBounds().height;
        // Depends only on the client width, so every row's gear shares this x, and the last one
        // painted decides the hit area.
        gearIconX = getClientWidth() - GEAR_ICON_LEFT_MARGIN;
        // (20 - 14) / 2 gives 3 on Windows and Linux. On Mac, (19 - 14) / 2 gives 2, and the extra
        // pixel makes it 3 as well.
        int destY = event.y + (ITEM_HEIGHT - GEAR_ICON_SIZE) / 2;
        if(CoreUtil.isMac()) destY++; // better position on Mac for the gear icon
        GC gc = event.gc;
        gc.drawImage(gearImage, 0, 0, srcWidth, srcHeight, gearIconX,
                destY, GEAR_ICON_SIZE, GEAR_ICON_SIZE);
    }

    private void handleSingleClick(final Event event) {
        // Button 3 is the right button. A right click opens the menu anywhere on a row, while a
        // left click opens it only inside the gear area.
        boolean rightClick = (event.button == 3);
        if (isOnGearIcon(event) || rightClick) {
            TreeItem treeItem = tree.getItem(new Point(event.x, event.y));
            if(treeItem == null) return;

            OutlineItemMenu menu = getMenuOfItem(treeItem);

            // Converts the point to display coordinates, which showAt receives for placing the
            // menu.
            Point location = toDisplay(event.x, event.y);
            menu.showAt(location, treeItem);
        }
    }

    private boolean isOnGearIcon(@NotNull Event event) {
        // Any category row counts, as do saved search and automation children. The x range
        // includes both gear edges.
        boolean hasGearIcon = isOnCategoryItem(event) || isOnSmartSearchItem(event) ||
                isOnAutomationItem(event);
        boolean insideGearIconArea = (gearIconX <= event.x) &&
                (event.x <= gearIconX + GEAR_ICON_SIZE);
        return hasGearIcon && insideGearIconArea;
    }

    private OutlineItemMenu getMenuOfItem(@NotNull TreeItem treeItem) {
        String category = getCategoryOfItem(treeItem);
        OutlineItemMenu menu = customItemMenus.get(category);
        // Rows whose category has no custom menu use defaultItemMenu.
        if(menu == null) menu = defaultItemMenu;
        return menu;
    }

    private boolean isOnCategoryItem(@NotNull Event event) {
        TreeItem item = tree.getItem(new Point(event.x, event.y));
        if (item == null) return false;

        return (item.getParentItem() == null);
    }

    private void handleDoubleClick(Event event) {
        // A double click on a category row only toggles it. The editors below are reached only for
        // child rows.
        boolean handledEvent = showHideCategory(event);
        if (handledEvent) return;

        if (isOnSmartSearchItem(event)) {
            //open the edit saved search dialog
            editSmartSearch(this.tree.getItem(new Point(event.x, event.y)));
        }

        if (isOnAutomationItem(event)) {
            //open the edit rule dialog
            editRule(this.tree.getItem(new Point(event.x, event.y)));
        }
    }

    public void editSmartSearch(@NotNull TreeItem searchTreeItem) {
        OutlineItem outlineItem = (OutlineItem) searchTreeItem.getData();
        // The search name is taken from OutlineItem.data, not from the displayed row text, and
        // looked up by that name.
        String searchName = (String) outlineItem.data;
        SmartSearch smartSearch = SmartSearchManager.getInstance().getSmartSearch(searchName);
        // Passes bounds widened to the gear's right edge as the popover anchor.
        SmartSearchEditorController.edit(smartSearch, getSmartSearchItemBoundsForPopover(searchTreeItem));
    }

    public void editRule(@NotNull TreeItem treeItem) {
        OutlineItem outlineItem = (OutlineItem) treeItem.getData();
        // The rule is opened by the name stored in data.
        String ruleName = (String) outlineItem.data;
        CreateAutomationRuleShellController.getInstance().openWindow(ruleName);
    }

    private boolean isOnSmartSearchItem(Event event) {
        return isOnSmartSearchItem(new Point(event.x, event.y));
    }

    private boolean isOnSmartSearchItem(Point location) {
        TreeItem item = tree.getItem(location);
        return isSmartSearchItem(item);
    }

    private boolean isSmartSearchItem(@Nullable TreeItem item) {
        if (item == null) return false;

        // A root row matches SMART_SEARCH exactly, and a child matches when its parent's text
        // equals it ignoring case.
        if(item.getParentItem() == null) {
            return item.getText().equals(SMART_SEARCH);
        }
        return item.getParentItem().getText().equalsIgnoreCase(SMART_SEARCH);
    }

    private boolean isOnAutomationItem(@NotNull Event event) {
        return isOnAutomationItem(new Point(event.x, event.y));
    }

    private boolean isOnAutomationItem(@NotNull Point location) {
        TreeItem item = tree.getItem(location);
        return isAutomationItem(item);
    }

    private boolean isAutomationItem(@Nullable TreeItem item) {
        if (item == null) {
            return false;
        }

        // Both root and child checks compare against AUTOMATORS case-sensitively.
        if(item.getParentItem() == null) {
            return item.getText().equals(AUTOMATORS);
        }
        return item.getParentItem().getText().equals(AUTOMATORS);
    }

    private boolean showHideCategory(@NotNull Event event) {
        // Focus is forced first, so a double click also switches to the focused highlight image.
        tree.forceFocus();
        TreeItem item = tree.getItem(new Point(event.x, event.y));
        boolean handledEvent = (item != null);
        if (handledEvent && item.getParentItem() == null) {
            showHideCategory(item);
            return true;
        }
        return false;
    }

    void showHideCategory(@NotNull TreeItem categoryItem) {
        boolean itemExpanded = categoryItem.getExpanded();
        // Collapsing the category that holds the current child selection moves the selection
        // elsewhere first, so it does not stay on a row about to be hidden.
        if (prevSelectedItem != null &&
                itemExpanded &&
                categoryItem.equals(prevSelectedItem.getParentItem())) {
            selectFirstOpenSubItem(categoryItem);
        }
        categoryItem.setExpanded(!itemExpanded);
        tree.redraw();
    }

    private void selectFirstOpenSubItem(TreeItem collapsedItem) {
        TreeItem itemToSelect = null;
        for (TreeItem treeItem : tree.getItems()) {
            // Picks the first child of the first other category that is expanded and has children.
            if (!treeItem.equals(collapsedItem) && treeItem.getExpanded() && (treeItem.getItemCount() > 0)) {
                itemToSelect = treeItem.getItem(0);
                break;
            }
        }
        if(itemToSelect == null &&
                tree.getItemCount() > 0 &&
                tree.getItem(0).getItemCount() > 0) {

            TreeItem firstRootItem = tree.getItem(0);
            // Fallback when no such category exists. If the first category itself is collapsing,
            // the previous child is kept, otherwise the first category's first child is taken.
            itemToSelect = collapsedItem.equals(firstRootItem) ? prevSelectedItem : firstRootItem.getItem(0);
        }

        if(itemToSelect != null) {
            tree.setSelection(itemToSelect);
            // Called directly because tree.setSelection raises no selection event, and this call
            // updates prevSelectedItem and notifies linkHandler.
            doTreeSelected();
        }
    }


    /**
     * Returns the icon image with the name passed as parameter. If the
     * name is null or empty, a null value will be returned.
     */
    private Image shipTunesImage(String name) {
        if(name == null || name.isEmpty()) return null;
        // Names are resolved under the icons folder.
        return Images.imageWithName("/com/selsavio/images/icons/" + name);
    }

    public void removeAll() {
        // Badge listeners are detached from every item before all rows are removed.
        for (TreeItem category : tree.getItems()) {
            for (TreeItem treeItem : category.getItems()) {
                OutlineItem item = (OutlineItem) treeItem.getData();
                if (item != null) item.removePropertyChangeListener("badgeLabel", numberChangeListener);
            }
        }
        tree.removeAll();
    }

    public void addItem(OutlineItem item) {
        addItem(item, -1);
    }

    /**
     * A categoryIndex of -1 appends the category. The index is used only when the category row
     * does not exist yet.
     */
    public void addItem(OutlineItem item, int categoryIndex) {
        TreeItem category = getOrCreateCategory(item, categoryIndex);
        TreeItem treeItem = new TreeItem(category, SWT.NONE);
        treeItem.setText(item.name);
        treeItem.setImage(shipTunesImage(item.image));
        treeItem.setData(item);

        // After this, any change to the item's badgeLabel schedules a redraw through
        // numberChangeListener.
        item.addPropertyChangeListener("badgeLabel", numberChangeListener);

        // A category is expanded again whenever an item is added to it.
        category.setExpanded(true);
    }

    public void removeItem(OutlineItem item) {
        TreeItem category = getOrCreateCategory(item);
        // Finds the row by equals on its data within the item's category.
        TreeItem treeItem = findTreeItemByItem(item, category);
        treeItem.dispose();
        item.removePropertyChangeListener("badgeLabel", numberChangeListener);
    }

    @Nullable
    public TreeItem findTreeItemByItem(@NotNull OutlineItem item) {
        // Creates an empty category row if the item's category is not present yet.
        TreeItem category = getOrCreateCategory(item);
        return findTreeItemByItem(item, category);
    }

    @Nullable
    private TreeItem findTreeItemByItem(@NotNull OutlineItem item, @NotNull TreeItem category) {
        for(TreeItem candidate : category.getItems()) {
            if (item.equals(candidate.getData())) {
                return candidate;
            }
        }
        return null;
    }

    @NotNull
    private String getCategoryOfItem(@NotNull TreeItem item) {
        if(item.getParentItem() == null) {
            return item.getText();
        }
        // For children the category comes from the OutlineItem, not from the parent row text. The
        // two agree because addItem places each item under the row named by its category.
        return ((OutlineItem) item.getData()).category;
    }

    private TreeItem getOrCreateCategory(OutlineItem item) {
        return getOrCreateCategory(item, -1);
    }

    public TreeItem getOrCreateCategory(OutlineItem item, int categoryIndex) {
        TreeItem category = null;
        // Matches category rows by exact text and returns an existing row no matter which index
        // was requested.
        for (TreeItem eachCategory : tree.getItems()) {
            if (item.category.equals(eachCategory.getText())) {
                category = eachCategory;
                return category;
            }
        }

        category = categoryIndex == -1 ? new TreeItem(tree, SWT.NONE) :
                    new TreeItem(tree, SWT.NONE, categoryIndex);
        category.setText(item.category);
        category.setExpanded(true);
        return category;
    }

    public void expandAllCategories() {
        for (TreeItem categoryItem : getTree().getItems()) {
            categoryItem.setExpanded(true);
        }
    }

    private void refresh() {
        // Skips the redraw during application shutdown.
        if (Application.inShutDownState()) return;

        // Don't bother refreshing the view if we're in the middle of a layout.
        if(isLayoutDeferred()) return;

        tree.redraw();
    }
    public OutlineItem getSelection() {
        TreeItem[] treeSelection = tree.getSelection();
        // Looks only at the first selected row. It returns null when nothing is selected or when
        // that row is a category header.
        if (treeSelection.length > 0) {
            TreeItem firstTreeItem = treeSelection[0];
            if (firstTreeItem.getData() != null) {
                return (OutlineItem) firstTreeItem.getData();
            }
        }
        return null;
    }
    public void setSelection(OutlineItem selection) {
        if (selection == null) return;
        // Does nothing when the item is already selected. Otherwise it records the row as
        // prevSelectedItem, but does not notify linkHandler.
        if (selection.equals(getSelection())) return;

        // A selection whose category is missing adds an empty category row.
        TreeItem category = getOrCreateCategory(selection);
        if (category == null) return;
        for (TreeItem subItem : category.getItems()) {
            if (selection.equals(subItem.getData())) {
                prevSelectedItem = subItem;
                tree.setSelection(subItem);
            }
        }
    }

    public void doTreeSelected() {
        // Ignores empty and multiple selections.
        if (tree.getSelection().length != 1) return;

        TreeItem selection = tree.getSelection()[0];
        if (selection.getParentItem() == null) {
            // A category row cannot stay selected. The selection goes back to the last child row
            // if that row still exists, and is cleared otherwise.
            if (prevSelectedItem == null || prevSelectedItem.isDisposed()) {
                tree.deselectAll();
            } else {
                tree.setSelection(prevSelectedItem);
            }
        } else {
            // Recorded before the link is passed on, and linkHandler is called only when one has
            // been set.
            prevSelectedItem = selection;
            if (selection.getData() != null) {
                OutlineItem item = (OutlineItem) selection.getData();
                if (linkHandler != null) {
                    linkHandler.handleLink(item.link);
                }
            }
        }
    }

    @NotNull
    public Rectangle getSmartSearchItemBoundsForPopover(@NotNull TreeItem treeItem) {
        Rectangle bounds = treeItem.getBounds();
        // expand the bounding rectangle up to the end of the gear icon
        bounds.width = itemWidth - GEAR_ICON_LEFT_MARGIN + GEAR_ICON_SIZE;
        return bounds;
    }

    public interface LinkHandler {
        void handleLink(Object link);
    }
    /**
     * Public and possibly null. doTreeSelected notifies it only when it is set.
     */
    public LinkHandler linkHandler;
}
