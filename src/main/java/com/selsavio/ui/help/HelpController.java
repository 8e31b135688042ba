/*
 * Runs one lazily created controller for a help window that shows a topic title and an HTML body
 * in a browser shell. Callers go through the static showHelpText methods, which set the topic and
 * then the text; setHelpText turns plain text into paragraph HTML and stores it as the body.
 * setTopic and setHelpHtml push changes to the window at once only while it is visible. initView
 * builds the window and loads the stored topic and body into it, and destroyView disposes it and
 * clears the reference.
 */
package com.selsavio.ui.help;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class HelpController extends ShellController {

    /**
     * Single shared instance created on the first getInstance call; the method is synchronized, so
     * two threads calling first at the same moment still get one object.
     */
    private static HelpController instance;

    /**
     * Null before initView and again after destroyView; update reads it directly, so update is
     * reached here either right after the view is built or behind an isVisible check.
     */
    @Nullable
    private HelpShell view;

    private String topic = "";
    private String body = "<html>No help available.</html>";
    private Shell parentShell;

    // ---------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------
    private HelpController() {
        super(HelpController.class.getName());
    }

    public static synchronized HelpController getInstance() {
        if (instance == null) {
            instance = new HelpController();
        }
        return instance;
    }

    // ---------------------------------------------------------------
    // Class overrides -- ShellController
    // ---------------------------------------------------------------
    @Override
    protected void initView() {
        view = new HelpShell(parentShell, SWT.MODELESS
                | SWT.TITLE
                | SWT.CLOSE
                | SWT.RESIZE
                | SWT.MIN
                | SWT.MAX);
        view.getCloseButton().addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                close();
            }
        });
        // Loads the stored body and title into the new view before it is registered, so text set
        // while the window was closed appears when it opens.
        update();

        super.setView(view);
    }

    @Override
    protected void destroyView() {
        view.dispose();
        view = null;
        super.setView(view);
    }

    @Override
    public void setDefaultViewBounds() {
        // Falls back to the main frame shell when no parent was given, then sizes the window to
        // 505 by 517 and centers it on that parent.
        if (parentShell == null) {
			parentShell = MainFrame.getShell();
		}
        view.setSize(505, 517);
		SGuiUtil.centerShellRelative(view, parentShell);
    }

    // ---------------------------------------------------------------
    // Public access methods
    // ---------------------------------------------------------------
    public void setTopic(String topic) {
        this.topic = topic;
        if (isVisible()) {
            update();
        }
    }

    /**
     * Double line breaks must be replaced before single ones, or they would turn into two spaces.
     * Reads topic for the header, so the topic has to be set first. Example: topic "Labels" and
     * text "A\n\nB\nC" become "<html><h2>Labels</h2><p>A</p><p>B C</p></html>"; an empty topic
     * leaves out the h2.
     */
    public void setHelpText(String helpText) {
        // change double-linebreak sequences to paragraph breaks
        helpText = helpText.replaceAll("\n\n", "</p><p>");

        // change single-linebreak sequences to spaces
        helpText = helpText.replaceAll("\n", " ");

        String header = "";
        if (!topic.equals("")) {
			header = "<h2>" + topic + "</h2>";
		}

        setHelpHtml("<html>" + header + "<p>" + helpText + "</p></html>");
    }

    public void setHelpHtml(String helpHtml) {
        body = helpHtml;
        if (isVisible()) {
			update();
		}
    }

    // ---------------------------------------------------------------
    // Update view
    // ---------------------------------------------------------------
    private void update() {
        view.getBrowser().setText(body);
        view.setText("ReadyShipper Help - " + topic);
    }

    // ---------------------------------------------------------------
    // Internal access methods
    // ---------------------------------------------------------------
    private void setParentShell(Shell s) {
        this.parentShell = s;
    }

    // ---------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------
    public static void showHelpText(String topic, String helpText) {
        showHelpText(topic, helpText, MainFrame.getShell());
    }

    /**
     * Topic is set before the text because setHelpText builds its header from the current topic.
     * The parent is recorded before the window is made visible.
     */
    public static void showHelpText(String topic, String helpText, Shell parent) {
        getInstance().setTopic(topic);
        getInstance().setHelpText(helpText);
        getInstance().setParentShell(parent);
        getInstance().setVisible(true);
    }

}
