/*
 * Controls the keyed-import window, where the user enters a start and an end order ID and the
 * caller's import action runs. Only the latest controller is kept in the static field, and
 * building a new one first destroys the previous view. doImport stores the trimmed IDs, disables
 * the inputs and runs the import action directly. The IDs are then available from getOrderStartId
 * and getOrderEndId, and importDone re-enables the window. Pressing Escape in the shell or in
 * either field calls close.
 */
package com.selsavio.ui.keyedimportdialog;

import com.selsavio.controllers.ShellController;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class KeyedImportController extends ShellController
{
	private KeyedImportShell view;
	private Runnable closeAction;
	private Runnable importAction;
	private String startId;
	private String endId;
	private String humanName; // The name of the active order source.
	/**
	 * Holds the most recently built controller; it is set back to null when that controller's view
	 * is destroyed.
	 */
	@Nullable private static KeyedImportController instance;

	public KeyedImportController(String titleWord, Runnable importAction, Runnable closeAction)
	{
		super("com.selsavio.ui.keyedimportdialog.KeyedImportController2");

		// Only one keyed-import window is kept, so an earlier one has its view disposed and its
		// close action run before this one registers.
		if (instance != null)
			instance.destroyView();

		humanName = titleWord;
		this.importAction  = importAction;
		this.closeAction = closeAction;

		instance = this;
	}

	/**
	 * Disposes the shell, clears the base view, runs the close callback if one was given, and
	 * unregisters the static controller.
	 */
	protected void destroyView()
	{
		view.dispose();
		setView(null);

		if (closeAction != null)
			closeAction.run();

		instance = null;
	}

	protected void initView()
	{
		// The key listeners go on the shell and on both text fields because SWT delivers a key
		// press to the focused control.
		view = new KeyedImportShell(getParent(), SWT.BORDER | SWT.CLOSE | SWT.TITLE);

		view.getImportButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doImport();
			}
		});

		// Add a Key Handler for ESC.
		view.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e)
			{
				handleKeyDown(e);
			}
		});
		view.getOrderNumberStart().addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event e)
			{
				handleKeyDown(e);
			}
		});

		view.getOrderNumberEnd().addListener(SWT.KeyDown, new Listener()
		{
			public void handleEvent(Event e)
			{
				handleKeyDown(e);
			}
		});

		view.setText(humanName + " Keyed Import");
		view.getSourceLabel().setText(humanName);
		// Focus starts in the first ID field.
		view.getOrderNumberStart().forceFocus();

		setView(view);
	}

	private void handleKeyDown(Event e)
	{
		// ESC = Close Window
		if (e.character == SWT.ESC)
			close();
	}

	public void setDefaultViewBounds()
	{
		view.pack(true);
	}

	private void doImport()
	{
		startId = view.getOrderNumberStart().getText().trim();
		endId = view.getOrderNumberEnd().getText().trim();

		// Nothing happens when both fields are blank. A single blank field is still passed on; for
		// example, start "100" with end "" goes ahead.
		if (startId.equals("") && endId.equals(""))
			return;

		if (importAction != null)
		{
			// The inputs stay disabled until importDone is called. Without an import action,
			// nothing is disabled.
			setBusy(true);
			importAction.run();
		}
	}

	public void importDone()
	{
		// The window may have been closed during the import, so a missing or disposed view is
		// ignored.
		if ((view == null) || view.isDisposed())
			return;

		setBusy(false);
		// Selecting the start text lets the next ID be typed over it, and moveAbove(null) raises
		// the window above its siblings.
		view.getOrderNumberStart().selectAll();
		view.getOrderNumberStart().forceFocus();
		view.moveAbove(null);
	}

	/**
	 * Returns the values from the last doImport that passed the blank check, or null if there was
	 * none.
	 */
	public String getOrderStartId()
	{
		return startId;
	}

	public String getOrderEndId()
	{
		return endId;
	}

	private void setBusy(boolean busy)
	{
		view.getOrderNumberStart().setEnabled(!busy);
		view.getOrderNumberEnd().setEnabled(!busy);
		view.getImportButton().setEnabled(!busy);
	}

	public synchronized static KeyedImportController getInstance()
	{
		return instance;
	}
}
