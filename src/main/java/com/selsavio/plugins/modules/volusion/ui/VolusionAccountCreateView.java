/*
 * Sign-up form for a new Volusion account that adds one column to the base view: a prompt, a text
 * box for the order URL and a help link. The controller reads the box and the link through the two
 * getters and wires their events.
 */
package com.selsavio.plugins.modules.volusion.ui;

import com.selsavio.registration.accounts.AccountCreateView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Text;

public class VolusionAccountCreateView extends AccountCreateView {

    private static final int VIEW_WIDTH = 500;

    // Controls
    private Text orderUrl;
    private Link helpLink;
    private Composite signinLine;

    public VolusionAccountCreateView(Composite parent, int style) {
        // Passes the flag that hides the base view's test-environment option.
        super(parent, style, AccountCreateView.HIDE_TESTENVIRONMENT);
    }

    @Override
    protected void createCustomContents(Composite parent) {
        // Single-column grid with wide side margins; the row fills horizontally but keeps its
        // natural height.
        signinLine = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 15;
        layout.marginWidth = 30;
        layout.verticalSpacing = 10;
        signinLine.setLayout(layout);
        GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        signinLine.setLayoutData(gd);

        Label orderUrlLabel = new Label(signinLine, SWT.NONE);
        orderUrlLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
        orderUrlLabel.setText("Please paste your Volusion Order URL below:");

        orderUrl = new Text(signinLine, SWT.BORDER);
        GridData orderUrlGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        orderUrl.setLayoutData(orderUrlGridData);

        // The anchor has no href; selecting it only fires whatever listener the controller
        // attaches.
        helpLink = new Link(signinLine, SWT.WRAP);
        helpLink.setText("<a>How to get your Volusion Order URL</a>");
        helpLink.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
    }

    public Text getOrderUrl() {
        return orderUrl;
    }

    public Link getHelpLink() {
        return helpLink;
    }

    @Override
    public int getPreferredWidth() {
        return VIEW_WIDTH;
    }

}
