/*
 * Opens the license alert and records which button closed it: the caller sets hideReactivate
 * before open and reads isReactivate afterwards.
 */
package com.selsavio.ui.licensedialog;

import com.selsavio.base.SwtThread;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public class LicenseInvalidAlertController
{
	private LicenseInvalidAlert view;
	public boolean isReactivate = false;
	public boolean hideReactivate = false;

	public LicenseInvalidAlertController()
	{
	}

	public void open()
	{
		initView();
		view.open();
	}

	private void initView()
	{
		// The active shell, if there is one, becomes the alert's parent.
		Shell parent = SwtThread.getDisplay().getActiveShell();
		int customStyle = this.hideReactivate ?
			LicenseInvalidAlert.HIDE_REACTIVATE :
			LicenseInvalidAlert.NONE;

		view = new LicenseInvalidAlert(parent,
			SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL,
			customStyle);

		view.getCloseButton().addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				doClosePressed();
			}
		});

		// The Reactivate button is absent when hidden, so its listener is added only when it
		// exists.
		if (view.getReactivate() != null)
		{
			view.getReactivate().addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					doReactivate();
				}
			});
		}
	}

	private void doClosePressed()
	{
		isReactivate = false;
		// Each handler sets isReactivate before disposing the shell, so the flag is already set
		// once the shell is gone.
		view.shell.dispose();
	}

	private void doReactivate()
	{
		isReactivate = true;
		view.shell.dispose();
	}
}
