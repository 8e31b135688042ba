/*
 * Links the inspector's search field to the tree filter. Each text change asks a CallDelayer to
 * run the search soon, so bursts of typing lead to fewer searches. The search runs through
 * SwtThread.syncExec. It saves the inspector's state when a search starts from blank. Non-empty
 * text adds the filter; clearing the text removes it and restores the saved state. The tree is
 * then refreshed.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.CallDelayer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class InspectorFilterController {

    private final static org.apache.log4j.Logger trace = org.apache.log4j.Logger.getLogger( "trace" );

    private static final int SEARCH_TYPE_MAX_DELAY = 1000;
    private static final int SEARCH_TYPE_DELAY = 70;

    private final Text searchView;
    private final OrderInspectorShell inspectorShell;
    private final OrderInspector orderInspector;
    /**
     * The last applied query, trimmed; starting empty makes the first real search count as leaving
     * a blank state.
     */
    private String searchText = "";

    /**
     * Constructor
     * @param aSearchView search toolbar view
     * @param anInspectorShell - the inspector dialog
     * @param anOrderInspector - the order inspector whose state is saved and restored
     */
    public InspectorFilterController(Text aSearchView, OrderInspectorShell anInspectorShell,
                                     OrderInspector anOrderInspector) {
        searchView = aSearchView;
        inspectorShell = anInspectorShell;
        orderInspector = anOrderInspector;
        wireEvents();
    }

    private void wireEvents() {
        CallDelayer searchDelayer = new CallDelayer("Inspector Search", new Runnable() {

            @Override
            public void run() {
                handleSearch();
            }
        }, SEARCH_TYPE_DELAY, SEARCH_TYPE_MAX_DELAY);

        searchView.addListener(SWT.Modify, new Listener() {

            @Override
            public void handleEvent(Event e) {
                // Modify fires on every keystroke; callSoon hands the work to the delayer instead
                // of searching each time.
                searchDelayer.callSoon();
            }

        });
    }

    private void handleSearch() {
        // Widget reads and viewer refreshes go through SwtThread.syncExec because SWT widgets may
        // only be used on their UI thread.
        SwtThread.syncExec(new Runnable() {

            @Override
            public void run() {
                String oldSearch = searchText;

                // State is saved only when moving away from a blank query, so typing "a", then
                // "ab", then "abc" keeps the state from before "a".
                if (StringUtils.isBlank(oldSearch)) {
                    orderInspector.saveState();
                }

                searchText = searchView.getText().trim();

                trace.info("I was in Search for: " + searchText);

                // Queries equal after trimming cause no work; for example "abc" followed by "abc "
                // does not refresh.
                if (searchText.equals(oldSearch)) {
                    return;
                }

                // Clearing the search restores the inspector to the state saved when the search
                // began.
                if (StringUtils.isEmpty(searchText)) {
                    inspectorShell.removeFilter();
                    orderInspector.restoreToPreviousSearch(inspectorShell.getTreeViewer());
                } else {
                    inspectorShell.addFilter();
                }

                inspectorShell.getTreeViewer().refresh();
            }
        });
    }

}
