/*
 * Composite shown as one in-place view: a title label naming the view, a horizontal separator and
 * an empty bordered table, stacked in a single-column grid. Only the table grabs extra vertical
 * space, so it takes up any added height.
 */
package com.selsavio.util.gui.inplace;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

/**
 * A sample view to demonstrate in-place views.
 *
 */
public class SampleLittleView extends Composite {
    private String name;

    public SampleLittleView(String name, Composite parent, int style) {
        super(parent, style);
        this.name = name;
        createComponents();
    }

    private void createComponents() {
        setLayout();

        Label title = new Label(this, SWT.NONE);
        title.setText("This is a sample view " + name);
        title.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label sep = new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Table t = new Table(this, SWT.BORDER);
        t.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    }

    /**
     * This no-argument helper differs from the inherited setLayout(Layout), which it calls with a
     * one-column grid of 20-pixel side and 10-pixel top and bottom margins.
     */
    private void setLayout() {
        GridLayout gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginHeight = 10;
        gl.marginWidth = 20;
        setLayout(gl);
    }
}
