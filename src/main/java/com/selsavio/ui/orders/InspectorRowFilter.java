/*
 * A JFace viewer filter that keeps a row when its name or display value, or that of any
 * descendant, contains at least one space-separated word of the filter text, ignoring case. An
 * empty filter keeps every row. Each matched row is expanded one level, so the viewer must be a
 * TreeViewer and elements must be InspectorRowProviders.
 */
package com.selsavio.ui.orders;

import com.selsavio.cordage.util.inspector.InspectorRowProvider;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class InspectorRowFilter extends ViewerFilter {
    private final Text filterText;


    protected InspectorRowFilter(final Text aFilterText) {
        this.filterText = aFilterText;
    }


    @Override
    public boolean select(Viewer viewer, final Object parentElement, final Object element) {

        if (StringUtils.isNotEmpty(this.filterText.getText())) {
            boolean tmpMatched = false;
            final InspectorRowProvider source = (InspectorRowProvider) element;
            // Splitting "foo  bar" yields an empty word between the spaces; it is skipped, and the
            // first matching word ends the loop.
            for (String filterWord : this.filterText.getText().split(" ")) {
                filterWord = filterWord.trim();
                if (StringUtils.isNotEmpty(filterWord) && this.elementMatched(source, filterWord)) {
                    ((TreeViewer) viewer).expandToLevel(source, 1);
                    tmpMatched = true;
                    break;
                }
            }
            return tmpMatched;
        }
        return true;
    }


    /**
     * Depth-first: the row itself is tested first, then its children, stopping at the first match.
     * A null row never matches.
     */
    private boolean elementMatched(final @Nullable InspectorRowProvider parentRow, final String searchWord) {
        if (parentRow != null && (StringUtils.containsIgnoreCase(parentRow.getName(), searchWord) || (parentRow.getDisplayValue() != null && StringUtils.containsIgnoreCase(parentRow.getDisplayValue().toString(), searchWord)))) {
            return true;
        } else {
            boolean childrenMatched = false;
            if (parentRow != null && parentRow.hasChildren()) {
                for (InspectorRowProvider subChild : parentRow.getChildren()) {
                    if (this.elementMatched(subChild, searchWord)) {
                        childrenMatched = true;
                        break;
                    }
                }
            }
            return childrenMatched;
        }
    }
}
