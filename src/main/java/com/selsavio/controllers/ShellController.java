/*
 * Base for controllers whose view is a top-level SWT shell. Showing builds the shell through the
 * subclass's initView, and hiding goes through destroyView. Each change stores a 0 or 1 open count
 * for the view name in preferences, so restore can reopen the view later. A window close is vetoed
 * and turned into a hide, and a terminate notification hides the view on the SWT thread.
 * Subclasses must assign a Shell to controlledView in initView, because the setup steps cast it.
 */
package com.selsavio.controllers;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract controller for views shown in their own shell.
 */
public abstract class ShellController extends ViewController {

	/**
	 * Posted whenever a ShellController's view is shown or hidden.
	 */
	public static final String ViewDidToggleNotification = "ViewDidToggleNotification";
	protected Shell controlledViewParent;

	@NotNull
	private final Listener closeCallback = new Listener() {
		@Override
		public void handleEvent(final Event event) {
			handleClose(event);
		}
	};

	protected ShellController(final String name) {
		super(name);
		NotificationCenter.defaultCenter().addObserver(this, "handleShutdown", "ProgramWillTerminateNotification", null);
	}

	public void handleClose(final Event e) {
		// Setting doit to false stops SWT from disposing the shell itself, so closing always runs
		// the hide path, which calls destroyView and saves the closed state.
		e.doit = false;
		close();
	}

	@CallbackTarget
	public void handleShutdown() {
		// Runs synchronously on the SWT thread because widgets may only be touched there.
		SwtThread.syncExec(new Runnable() {
			@Override
			public void run() {
				setVisible(false);
			}
		});
	}

	public void restore() {
		final HashMap<String, Integer> controllerCount = (HashMap<String, Integer>) Preferences.get(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT);
		// A view name with no saved entry counts as closed, so a first run starts with the view
		// hidden.
		if (!controllerCount.containsKey(viewName))
			controllerCount.put(viewName, 0);
		final int count = controllerCount.get(viewName);
		if (count > 1)
			throw new AssertionError("Multi view support not implemented.");
		setVisible(count == 1);
	}

	public void setVisible(final boolean visibility) {
		// Returning when nothing changes avoids rebuilding the view and rewriting preferences.
		if (visibility == isVisible())
			return;
		if (visibility) {
			if (controlledView == null || controlledView.isDisposed())
				_initView();
			controlledView.setVisible(true);
			((Shell) controlledView).setActive();
		} else {
			if (controlledView != null)
				_destroyView();
			// Checked again because destroyView may clear controlledView.
			if (controlledView != null)
				controlledView.setVisible(false);
		}
		// During shutdown the saved count is left untouched and no notification is posted.
		if (Application.inShutDownState())
			return;
		final HashMap<String, Integer> controllerCount = (HashMap<String, Integer>) Preferences.get(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT);
		// Only 0 or 1 is ever written here, which is the range restore accepts.
		controllerCount.put(viewName, visibility ? 1 : 0);
		Preferences.put(RegistryKey.VIEW_CONTROLLER_OPEN_COUNT, controllerCount);
		NotificationCenter.defaultCenter().postNotification(ViewDidToggleNotification, null);
	}

	public void close() {
		setVisible(false);
	}

	protected void _initView() {
		// initView must create controlledView, because every following step uses it as a Shell.
		initView();
		if (!SwtThread.debugMode)
			((Shell) controlledView).setImage(SGuiUtil.getIconForShell());
		setDefaultViewBounds();
		// The same key is removed by resetViewBounds.
		SGuiUtil.remember("com.selsavio.util.gui.ViewController." + viewName, (Shell) controlledView);
		// Routes the window's close button to handleClose.
		controlledView.addListener(SWT.Close, closeCallback);
	}

	private void _destroyView() {
		destroyView();
		if (controlledView != null)
			controlledView.setVisible(false);
	}

	protected abstract void initView();

	protected abstract void destroyView();

	@Override
	public void resetViewBounds() {
		// Stored bounds are dropped even when no view exists, so the next show uses the defaults.
		SGuiUtil.forgetShell("com.selsavio.util.gui.ViewController." + viewName);
		if (controlledView == null || controlledView.isDisposed())
			return;
		setDefaultViewBounds();
		// Views that live in this shell are reset too, so their layout matches the new shell size.
		final List<ViewController> viewControllers = getViewControllers();
		for (final ViewController vc : viewControllers)
			vc.resetViewBounds();
	}

	public void setDefaultViewBounds() {
		controlledView.pack();
		// Scrollable views keep no minimum size, so they can shrink below their packed size.
		if (!hasScrollableContent())
			((Shell) controlledView).setMinimumSize(controlledView.getSize());
		if (!SwtThread.debugMode)
			SGuiUtil.centerShellRelative((Shell) controlledView, controlledView.getParent() instanceof Shell ? (Shell) controlledView.getParent() : MainFrame.getShell());
		else
			SGuiUtil.centerShellRelative((Shell) controlledView, null);
	}

	public Shell getParent() {
		return controlledViewParent;
	}

	/**
	 * Returns this, so setParent can be chained right after construction.
	 */
	public ShellController setParent(final Shell parent) {
		controlledViewParent = parent;
		return this;
	}

	@Override
	public boolean isVisible() {
		return controlledView != null && !controlledView.isDisposed() && controlledView.isVisible();
	}

	/**
	 * Returns true if the view controller can be closed.
	 */
	public boolean isClosable() {
		return isVisible();
	}

	/**
	 * Returns the other controllers whose views live in this controller's shell.
	 */
	private List<ViewController> getViewControllers() {
		// Works on a copy, so removing entries leaves the WindowManager's list unchanged.
		final List<ViewController> controllers = new ArrayList<ViewController>(WindowManager.getInstance().getControllers());
		for (final Iterator<ViewController> iterator = controllers.iterator(); iterator.hasNext();) {
			final ViewController vc = iterator.next();
			// An entry is kept only if it is another controller whose live view sits inside this
			// controller's shell. Every other entry is removed below.
			if (!vc.equals(this) && vc.getView() != null && !vc.getView().isDisposed() && controlledView.equals(vc.getView().getShell()))
				continue;
			iterator.remove();
		}
		return controllers;
	}

	/**
	 * Defaults to false; subclasses return true to skip the minimum-size constraint.
	 */
	protected boolean hasScrollableContent() {
		return false;
	}

}
