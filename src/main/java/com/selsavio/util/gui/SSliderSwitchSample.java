/*
 * Opens a small resizable shell with one SSliderSwitch, centred and given a blue on-colour, for
 * trying the widget by hand. main builds it in SwtThread's debug environment, blocks until the
 * shell is disposed, then exits the process.
 */
package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Colors;

import java.util.Timer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class SSliderSwitchSample extends Shell {

	@NotNull
	private final SSliderSwitch aSwitch;

	public SSliderSwitchSample(Display display, int style) {
		super(display, style);
		setLayout(new GridLayout(1, true));

		aSwitch = new SSliderSwitch(this, SWT.NONE);
		aSwitch.setOnColor(Colors.getInstance()
				.colorWithHexString("1950a2"));
		aSwitch.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, true, true));
		setSize(200, 300);
		setVisible(true);
	}

	/**
	 * SWT rejects subclasses of Shell unless checkSubclass is overridden.
	 */
	@Override
	protected void checkSubclass() {
		// Allow subclassing because this is a test shell
	}

	public static void main(String[] args) {
		SwtThread.launchInDebugEnvironment(new Runnable() {
			public void run() {
				final SSliderSwitchSample sh = new SSliderSwitchSample(SwtThread
						.getDisplay(), SWT.CLOSE | SWT.TITLE | SWT.MIN
						| SWT.MAX | SWT.RESIZE);

				// Disposing on close ends blockUntilDisposed below, which lets System.exit run.
				sh.addListener(SWT.Close, new Listener() {

					public void handleEvent(Event e) {
						sh.dispose();
					}
				});
				final Timer timer = new Timer();
				SwtThread.blockUntilDisposed(sh);
				System.exit(0);
			}
		});
	}
}
