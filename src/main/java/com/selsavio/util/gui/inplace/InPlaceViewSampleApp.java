package com.selsavio.util.gui.inplace;

import com.selsavio.base.SwtThread;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Sample app to show how In-Place views work.
 * <p/>
 * In-place views are a means of replacing a given control with another control in-place.  In other words,
 * the current control is removed from the layout and another one is displayed instead.
 */
public class InPlaceViewSampleApp {
    private SampleInPlaceView view;
    private InPlaceViewController inPlaceController;

    public void initView() {
        view = new SampleInPlaceView();

        wireEvents();
    }

    public static void main(String[] args) {
        InPlaceViewSampleApp.go();
    }

    private void wireEvents() {
        // Each In-Place controller is only responsible for 1 Composite that contains the sub-views.
        inPlaceController = new InPlaceViewController(view);

        view.getView1Button().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(@NotNull SelectionEvent e) {
                viewClicked(e);
            }
        });

        view.getView2Button().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(@NotNull SelectionEvent e) {
                viewClicked(e);
            }
        });

        view.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                quit();
            }
        });
    }

    public void viewClicked(@NotNull SelectionEvent e) {
        Button b = (Button) e.widget;
        // A radio button change fires two selection events, one for the button being deselected
        // and one for the button being selected, so deselection events are ignored.
        if (!b.getSelection()) {
            // Should get 2 notifications; 1 for when old button is deselected and one for when new button is selected.
            // We only act on the button that is being selected
            return;
        }

        // The button's text doubles as the view name and ends up in the new view's title label.
        String viewName = b.getText();
        System.out.println(viewName + " clicked");

        // Tell the in-place controller to show the specified view.
        inPlaceController.setView(createNewView(viewName, view));
    }

    @NotNull
    private SampleLittleView createNewView(String viewName, Composite parent) {
        SampleLittleView v = new SampleLittleView(viewName, parent, SWT.NONE);
        // Grabbing space in both directions lets the view fill the shell's area below the
        // selection group.
        v.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        return v;
    }

    public static void go() {
        // The sample shell is built and opened inside the runnable, so creation and opening happen
        // in whatever thread SwtThread gives it.
        SwtThread.launchInDebugEnvironment(new Runnable() {
            public void run() {
                InPlaceViewSampleApp c = new InPlaceViewSampleApp();
                c.initView();
                c.openView();
            }
        });
    }

    private void openView() {
        SGuiUtil.centerShellRelative(view, null);
        view.open();
    }

    public void quit() {
        // Closing the shell ends the whole process instead of only disposing the window.
        System.exit(0);
    }
}
