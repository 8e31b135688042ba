/*
 * Builds the text and spinner image of the status bar from the activities that
 * ActivityDisplayManager currently reports. getView creates the view once, and initView then
 * renders it and registers updateStatusBar as the manager's update callback, so later activity
 * changes re-render it. updateStatusBar counts shipping and printing activities, merges repeated
 * last messages into counted phrases, and hands the joined text to setText, which applies it
 * through SwtThread.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.util.ActivityDisplayManager;
import com.selsavio.cordage.util.ActivityHandle;
import com.selsavio.util.SUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public class ActivityStatusBarController {

    /**
     * Idle text; setText also compares against it to decide whether the spinner image is shown or
     * reset.
     */
    private static final String READY_TO_SHIP = "Ready to ship.";
    private StatusBarComposite view;
    private PNGAnimation image;

    /**
     * Synchronized so concurrent callers create only one view; once it exists, the parent and
     * style of later calls are ignored.
     */
    public synchronized StatusBarComposite getView(Composite parent, int style) {
        if ( view == null ) {
            initView(parent, style);
        }
        return view;
    }

    private void initView(Composite parent, int style) {
        view = new StatusBarComposite(parent, style);
        image = new PNGAnimation("/com/selsavio/images/16x16 Spinner Transparent.png");
        // The view and image must exist before this first render, since setText uses both.
        updateStatusBar();
        ActivityDisplayManager.getInstance().setUpdateCallback(new Runnable() {
            public void run() {
                updateStatusBar();
            }
        });
    }

    public void updateStatusBar() {
        if (Application.inShutDownState()) return;

        List<ActivityHandle> avts = ActivityDisplayManager.getInstance().getCurrentActivities();
        String status = READY_TO_SHIP;

        if (avts.size() >= 1) {
            int shippings = 0;
            int printings = 0;
            Map<String, Integer> printingMessages = new HashMap<String, Integer>();
            Map<String, Integer> otherMessages = new HashMap<String, Integer>();

            for (ActivityHandle activity : avts) {
                if (ActivityDisplayManager.ActivityType.PRINTING.equals(activity.getType())) {
                    printings++;
                    updateMessages(printingMessages, activity.getLastMessage());
                } else if (ActivityDisplayManager.ActivityType.SHIPPING.equals(activity.getType())) {
                    shippings++;
                } else {
                    // Activities of other types add their message only while unfinished; finished
                    // ones are left out entirely.
                    if (!activity.isFinished()) updateMessages(otherMessages, activity.getLastMessage());
                }
            }

            String printingMessage = combineMessages(printingMessages);
            // Collected printing messages replace the count: two printing activities with no
            // messages give "Printing 2 orders", while two whose last message is "Printing
            // labels." give "Printing labels (2)".
            String printStatus = printings > 0 ? (printingMessage.isEmpty() ?
                    String.format("Printing %d order%s", printings, printings > 1 ? "s" : "") : printingMessage) : "";
            String shipStatus = shippings > 0 ? String.format("Shipping %d order%s", shippings, shippings > 1 ? "s" : "") : "";

            // Parts join in the order shipping, printing, other, e.g. "Shipping 1 order, Printing
            // labels (2)...".
            status = SUtility.joinNonEmpty(Arrays.asList(shipStatus, printStatus, combineMessages(otherMessages)), ", ") + "...";
        }

        setText(status);
    }

    private void setText(final String text) {
        // SwtThread.syncExec carries the widget changes; the view may already be disposed by the
        // time the runnable runs, hence the check inside.
        SwtThread.syncExec(new Runnable() {

            @Override
            public void run() {
                if (view.isDisposed()) return;
                view.setText(text);
                if (READY_TO_SHIP.equalsIgnoreCase(text))
                    view.resetImage();
                else
                    view.setImage(image);
            }
        });
    }

    private static void updateMessages(Map<String, Integer> messages, @Nullable String message) {
        if (message == null || message.isEmpty()) return;
        // All trailing periods are stripped so "Saving." and "Saving..." count as one message; a
        // message made only of periods is then dropped.
        while (message.endsWith("."))
            message = message.substring(0, message.length() - 1);
        if (message.isEmpty()) return;
        messages.put(message, messages.containsKey(message) ? messages.get(message) + 1 : 1);
    }

    private static String combineMessages(Map<String, Integer> messages) {
        StringBuilder message = new StringBuilder();

        // Entries come out in HashMap order, so the order of messages is not fixed between
        // updates; counts above one are appended, e.g. "Saving (3)".
        for (String msg : messages.keySet()) {
            if (message.length() > 0) message.append(", ");
            message.append(msg);
            Integer msgCount = messages.get(msg);
            if (msgCount > 1) message.append(" (").append(msgCount).append(")");
        }
        return message.toString();
    }
}
