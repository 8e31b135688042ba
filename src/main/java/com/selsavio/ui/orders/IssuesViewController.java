/*
 * Connects an IssuesView to an IssuesCollectTask. setOrders clears the tree, cancels the previous
 * task and creates a new task for the given order ids. The new task starts at once only if the
 * view's parent is visible; otherwise it starts on the parent's next Show event. When the task
 * finishes, its result is rendered on the SWT thread either grouped by order (the order node with
 * box and item nodes under it) or grouped by tag-stripped message text, depending on the filter
 * bar selection. Changing the filter re-renders the finished result without collecting again.
 * Double-clicking an issue row opens an inspector link built from its field, or the first link
 * found in its message.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.cordage.data.InspectorLink;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.OrderIssue;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.SImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeItem;
import org.jetbrains.annotations.Nullable;

public class IssuesViewController {

    private static final String FILTER_BY_ORDER = "By Order";
    private static final String FILTER_BY_TYPE  = "By Type";

    private final IssuesView view;

    /**
     * Mirrors the filter bar selection. If the bar reports null, FILTER_BY_ORDER.equals(filter) is
     * false and rendering falls through to the by-type branch.
     */
    @Nullable
    private String filter = FILTER_BY_ORDER;

    /**
     * Stays null until setOrders receives at least one id. An empty id list leaves the previous,
     * already cancelled task in place.
     */
    private IssuesCollectTask issuesCollect;

    public IssuesViewController(IssuesView view) {
        this.view = view;
        initView();
        wireEvents();
    }

    private void initView() {
        view.getFilterBar().setItems(new String[] {
                FILTER_BY_ORDER, FILTER_BY_TYPE
        });

        view.getFilterBar().setSelectedItem(filter);
    }

    private void wireEvents() {
        // Show and Hide both go to handleVisibilityChange, but only Show does anything there.
        view.getParent().addListener(SWT.Show, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleVisibilityChange(e);
            }
        });

        view.getParent().addListener(SWT.Hide, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleVisibilityChange(e);
            }
        });

        // DefaultSelection is SWT's event for a double-click or Enter on an item, not for a plain
        // selection.
        view.getTree().addListener(SWT.DefaultSelection, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleItemSelection(e);
            }
        });

        view.getFilterBar().addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                handleFilterSelection();
            }
        });
    }

    /**
     * ensureStarted is called on every Show, so a task that setOrders created while the parent was
     * hidden begins on its first display.
     */
    private void handleVisibilityChange(Event event) {
        if (event.type == SWT.Show && issuesCollect != null) {
            issuesCollect.ensureStarted();
        }
    }

    private void handleFilterSelection() {
        filter = view.getFilterBar().getSelectedItem();
        showIssues();
    }

    private void handleItemSelection(Event e) {
        TreeItem treeItem = (TreeItem) e.item;
        // Only issue rows carry an OrderIssue as data. Subject nodes (order, box, item, type
        // group) have none, so activating them does nothing.
        if (treeItem.getData() == null) {
            return;
        }

        OrderIssue issue = (OrderIssue) treeItem.getData();
        String link = null;
        // An issue bound to a field links to that field's inspector path on its subject. Otherwise
        // the first anchor in the message is used.
        if (issue.field != null) {
            link = InspectorLink.create(issue.field, issue.subject, issue.subject).getPath();
        } else {
            link = findFirstLink(issue.getMessage());
        }

        if (link != null) {
            new LinkHandler().handleLink(link);
        }
    }

    @Nullable
    private String findFirstLink(String message) {
        // The non-greedy group stops at the first '>'. For example, <a href="orders/7">x</a>
        // captures "orders/7" with its quotes.
        String linkPattern = "<a href=(.*?)>";
        Pattern r = Pattern.compile(linkPattern);

        Matcher m = r.matcher(message);
        if (m.find()) {
                return extractLink(m.group(1));
        }

        return null;
    }
    @Nullable
    private String extractLink(String stringifiedLink) {
        // Drops the first and last character, which removes the surrounding quotes: "orders/7"
        // becomes orders/7. A value of one character or fewer gives null, and a two-character
        // value gives an empty string.
        if (stringifiedLink != null && stringifiedLink.length() > 1) {
            return stringifiedLink.substring(1, stringifiedLink.length() - 1);
        }

        return null;
    }

    /**
     * The tree is cleared first so issues from the previous selection are never shown while the
     * new task runs.
     */
    public void setOrders(long[] trueids) {
        //Before any issues are collected, show none.
        showNoIssues();

        // After this call the old task's finish callback reads the field, which now holds the new
        // task. The old callback therefore publishes nothing unless the new task is already done.
        if (issuesCollect != null && !issuesCollect.wasCancelled()) {
            issuesCollect.cancel();
        }

        if (trueids == null || trueids.length == 0) {
            return;
        }

        issuesCollect = new IssuesCollectTask(trueids);
        issuesCollect.setOnFinishCallback(new Runnable() {
            @Override
            public void run() {
                handleIssuesCollected();
            }
        });

        // Start collecting issues only if the parent view is shown; otherwise it starts when it is shown.
        if (view.getParent().isVisible()) {
            issuesCollect.start();
        }
    }

    /**
     * All widget work is queued through SwtThread.asyncExec because the finish callback may arrive
     * off the SWT thread. The isDone and wasCancelled checks discard callbacks that do not belong
     * to a finished, current task.
     */
    private void handleIssuesCollected() {
        if (issuesCollect == null) {
            return;
        }

        // Skip the collected issues if the task is not yet finished.
        if (!issuesCollect.isDone()) {
            return;
        }

        // Ignore results of a cancelled task.
        if (issuesCollect.wasCancelled()) {
            return;
        }

        final Map<Order, List<OrderIssue>> issuesPerOrders = issuesCollect.getIssuesPerOrders();
        if (issuesPerOrders.isEmpty()) {
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    showNoIssues();
                }
            });
        } else {
            SwtThread.asyncExec(new Runnable() {
                @Override
                public void run() {
                    showIssues(issuesPerOrders);
                }
            });
        }
    }

    /**
     * An empty map reaches the early return in showIssues right after removeAll, which leaves the
     * tree blank.
     */
    private void showNoIssues() {
        showIssues(new HashMap<Order, List<OrderIssue>>());
    }

    /**
     * Does nothing while no task exists or the task is still running; its finish callback renders
     * the result later.
     */
    private void showIssues() {
        if (issuesCollect == null || !issuesCollect.isDone()) {
            return;
        }

        showIssues(issuesCollect.getIssuesPerOrders());
    }

    /**
     * Every call rebuilds the whole tree from scratch, then expands every node.
     */
    private void showIssues(Map<Order, List<OrderIssue>> issuesPerOrders) {
        view.getTree().removeAll();

        if (issuesPerOrders == null || issuesPerOrders.size() == 0) {
            return;
        }

        if (FILTER_BY_ORDER.equals(filter)) {
            fillIssuesByOrders(issuesPerOrders);
        } else {
            fillIssuesByType(issuesPerOrders);
        }

        expandAllTreeItems(null);
    }

    private void fillIssuesByOrders(Map<Order, List<OrderIssue>> issuesPerOrders) {
        // Node order follows the iteration order of whatever map the task returned.
        for (Order order : issuesPerOrders.keySet()) {
            List<OrderIssue> issues = issuesPerOrders.get(order);
            if (issues == null || issues.isEmpty()) {
                // Orders without issues get no node.
                continue;
            }

            fillIssuesByOrder(order, issues);
        }
    }

    /**
     * Issues from all orders whose messages match after tag stripping share one top-level node.
     * For example, "Missing <b>width</b>" and "Missing <i>width</i>" both become "Missing width".
     * The LinkedHashMap keeps groups in first-seen order.
     */
    private void fillIssuesByType(Map<Order, List<OrderIssue>> issuesPerOrders) {
        Map<String, List<OrderIssue>> perTypeIssues = new LinkedHashMap<String, List<OrderIssue>>();
        for (OrderIssue issue : getAllIssues(issuesPerOrders)) {
            String typeKey = issue.getMessage().replaceAll("<.*?>", "");
            List<OrderIssue> issuesOfThisType =
                    perTypeIssues.containsKey(typeKey) ?
                            perTypeIssues.get(typeKey) : new ArrayList<OrderIssue>();

            issuesOfThisType.add(issue);
            // Writing the list back is what stores a newly created list; for an existing key it
            // rewrites the same list.
            perTypeIssues.put(typeKey, issuesOfThisType);
        }

        for (String issueType : perTypeIssues.keySet()) {
            createSubjectTree(issueType, null, perTypeIssues.get(issueType), false);
        }
    }

    private List<OrderIssue> getAllIssues(Map<Order, List<OrderIssue>> issuesPerOrders) {
        ArrayList<OrderIssue> allIssues = new ArrayList<OrderIssue>();

        for (List<OrderIssue> list : issuesPerOrders.values()) {
            allIssues.addAll(list);
        }

        return allIssues;
    }

    /**
     * Builds the by-order branch: the order node on top level, then a child node for each box or
     * item that has issues. Subjects are keyed by identity, and a subject equal to one already
     * seen is skipped. All issues matching either one therefore land under the first instance. An
     * issue whose subject matches none of the order, its boxes or its items is not shown in this
     * view.
     */
    private void fillIssuesByOrder(Order order, List<OrderIssue> issues) {
        // The order comes first in the list, then boxes, then items, which fixes the display order
        // of the nodes.
        Map<Object, List<OrderIssue>> perSubjectIssues = new IdentityHashMap<Object, List<OrderIssue>>();
        ArrayList<Object> subjectsToFill = new ArrayList<Object>();

        List<Object> possibleSubjects = new ArrayList<Object>();
        possibleSubjects.add(order);
        possibleSubjects.addAll(order.getBoxesBag());
        possibleSubjects.addAll(order.getItemsBag());

        for (Object subject : possibleSubjects) {
            // Items that are equal but sit in different boxes count as distinct subjects here, so
            // they get separate nodes.
            if (containsEqualSubject(subjectsToFill, subject)) {
                continue;
            }
            ArrayList<OrderIssue> subjectIssues = new ArrayList<OrderIssue>();

            for (OrderIssue issue : issues) {
                if (subjectsAreEqual(issue.subject, subject)) {
                    subjectIssues.add(issue);
                }
            }

            perSubjectIssues.put(subject, subjectIssues);
            subjectsToFill.add(subject);
        }

        // Fill Order issues first.
        TreeItem orderNode = createSubjectTree(order, null, perSubjectIssues.get(order), true);
        // The order sits at index 0, so remove drops it and leaves boxes first, then items, in
        // that order.
        subjectsToFill.remove(order);

        // Fill all other subjects in the order's branch
        for (Object subject : subjectsToFill) {
            createSubjectTree(subject, orderNode, perSubjectIssues.get(subject), false);
        }
    }

    private static boolean containsEqualSubject(List<Object> subjects, Object subject) {
        for (Object known : subjects) {
            if (subjectsAreEqual(known, subject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * firstSubject must be non-null. At the call in fillIssuesByOrder this is issue.subject.
     */
    private static boolean subjectsAreEqual(Object firstSubject, Object secondSubject) {
        if (firstSubject.equals(secondSubject)) {
            // equal items additionally have to be in the same box
            if (firstSubject instanceof OrderItem && secondSubject instanceof OrderItem) {
                return ((OrderItem) firstSubject).inTheSameBox((OrderItem) secondSubject);
            }
            return true;
        }

        return false;
    }

    /**
     * Returns null when no node is created, so a caller must not use the result as a parent unless
     * createWithNoIssues is true.
     */
    private TreeItem createSubjectTree(Object subject, TreeItem parent, List<OrderIssue> issues,
            boolean createWithNoIssues) {

        // When a subject has no issues, don't create nodes.
        if (issues.size() == 0 && !createWithNoIssues) {
            return null;
        }

        TreeItem root = createNodeForSubject(subject, parent);

        for (OrderIssue issue : issues) {
            TreeItem issueItem = new TreeItem(root, SWT.NULL);
            issueItem.setText(0, getTextForIssue(issue));
            issueItem.setText(1, issue.field != null ? issue.field.getDisplayName() : "");
            issueItem.setImage(SImageUtil.getImageForIssue(issue.severity));
            issueItem.setData(issue);
        }

        return root;
    }

    private void expandAllTreeItems(TreeItem[] items) {
        TreeItem[] treeItems = items == null ? view.getTree().getItems() : items;
        if (treeItems != null) {
            for (TreeItem treeItem : treeItems) {
                treeItem.setExpanded(true);
                if (treeItem.getItemCount() > 0) {
                    expandAllTreeItems(treeItem.getItems());
                }
            }
        }
    }

    /**
     * In by-order view a row shows its stripped message. In by-type view the group node already
     * shows the message, so rows show where the issue is located instead.
     */
    private String getTextForIssue(OrderIssue issue) {
        return FILTER_BY_ORDER.equals(filter) ? issue.getMessage().replaceAll("<.*?>", "") :
            "In " + issue.getReferenceLocation();
    }

    private TreeItem createNodeForSubject(Object subject, TreeItem parent) {
        TreeItem root;
        if (parent == null) {
            root = new TreeItem(view.getTree(), SWT.NULL);
        } else {
            root = new TreeItem(parent, SWT.NULL);
        }

        root.setText(0, getSubjectsName(subject));

        return root;
    }

    /**
     * Type-group strings and any non-order, non-item subject, such as a box, fall through to
     * toString.
     */
    private String getSubjectsName(Object subject) {
        if (subject instanceof Order) {
            return ((Order)subject).getDisplayName();
        } else if (subject instanceof OrderItem) {
            return "Item " + ((OrderItem)subject).getPartNumber();
        } else {
            return subject.toString();
        }
    }
}
