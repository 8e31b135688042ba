/*
 * Lays out the shared auto-import controls as a two-column grid of right-aligned labels and
 * values. The rows are the last auto-import time and a read-only period combo. The view holds no
 * logic: BasicConfigurationViewController fills the widgets and reacts to them. main opens the
 * view alone in a window for a quick look.
 */
package com.selsavio.autoimport;

import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class BasicConfigurationView extends Composite {
	private Combo periodCombo;
	public Label periodLabel;
	public Label lastTimeLabel;
	private Label lastTime;
	
	/**
	 * Used as the width hint on both label cells, so the two label columns line up whatever their
	 * text length.
	 */
	private final int LABEL_WIDTH = 180;

	public BasicConfigurationView(Composite parent, int style) {
		super(parent, style);
		createContents();
	}

	private void createContents() {
		GridLayout gl = new GridLayout();
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.numColumns = 2;
		setLayout(gl);

		lastTimeLabel = new Label(this, SWT.NONE);
		lastTimeLabel.setAlignment(SWT.RIGHT);
		lastTimeLabel.setText("Last auto-import time:");
		GridData lastTimeLabel_gd = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		lastTimeLabel_gd.widthHint = LABEL_WIDTH;
		lastTimeLabel.setLayoutData(lastTimeLabel_gd);

		lastTime = new Label(this, SWT.NONE);
		// Starts empty; the controller fills in the formatted time or "never".
		lastTime.setText("");
		GridData lastTime_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		lastTime.setLayoutData(lastTime_gd);

		periodLabel = new Label(this, SWT.NONE);
		periodLabel.setAlignment(SWT.RIGHT);
		periodLabel.setText("Import period:");
		GridData periodLabel_gd = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		periodLabel_gd.widthHint = LABEL_WIDTH;
		periodLabel.setLayoutData(periodLabel_gd);

		// Read-only, so only listed periods can be chosen.
		periodCombo = new Combo(this, SWT.READ_ONLY);
		// These are placeholder items only. The controller replaces them with the configuration's
		// own periods as soon as it is bound.
		periodCombo.setItems(new String[] { "30 secs", "1 min", "5 min",
				"15 min", "30 min", "1 hour", "3 hours" });
		GridData period_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		periodCombo.setLayoutData(period_gd);
	}

	public Combo getPeriodCombo() {
		return periodCombo;
	}

	public Label getLastTime() {
		return lastTime;
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setSize(640, 480);
		shell.setLocation(200, 200);
		shell.setLayout(new FillLayout());

		BasicConfigurationView view = new BasicConfigurationView(shell,
				SWT.NONE);

		shell.open();

		// The current date stands in as sample text so the label's layout can be checked.
		view.getLastTime().setText(new Date().toString());

		view.layout();

		// The standard SWT event loop, which runs until the window is closed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		shell.dispose();
	}
}
