/*
 * Builds the sample's main window, a shell with a one-column grid whose top row is a group of two
 * vertically stacked radio buttons. The getters expose the buttons so a caller can attach
 * selection listeners; views added later take grid cells below the group.
 */
package com.selsavio.util.gui.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class SampleInPlaceView extends Shell {
    private Button view1Button, view2Button;

    public SampleInPlaceView() {
        setText("In-place view sample");
        setSize(320, 200);
        createComponents();
    }

    private void createComponents() {
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        setLayout(gl);

        createTopRow();
    }

    private void createTopRow() {
        final Group topRow = new Group(this, SWT.NONE);
        topRow.setText("View Selection");
        // The group fills the width but keeps its preferred height, leaving extra vertical space
        // to views added below.
        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        topRow.setLayoutData(gd);

        RowLayout rl = new RowLayout(SWT.VERTICAL);
        rl.marginWidth = 20;
        rl.marginHeight = 5;
        topRow.setLayout(rl);

        view1Button = new Button(topRow, SWT.RADIO);
        view1Button.setText("View 1");

        view2Button = new Button(topRow, SWT.RADIO);
        view2Button.setText("View 2");
    }

    /**
     * SWT rejects Shell subclasses by default; this empty override allows extending Shell.
     */
    @Override
    protected void checkSubclass() {}

    public Button getView1Button() {
        return view1Button;
    }

    public Button getView2Button() {
        return view2Button;
    }
}
