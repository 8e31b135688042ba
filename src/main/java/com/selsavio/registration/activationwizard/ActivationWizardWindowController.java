/*
 * Runs a modal activation wizard. openWizardWithPage builds an ActivationWizard model, creates the
 * window on the SWT thread and blocks in open() until the window is disposed. The controller keeps
 * one page controller and one view installed at a time, and setPage swaps them using a factory map
 * keyed by the page's class. Pressing next runs the page's optional transition task in the
 * background, and showNextPage then advances, finishing when the current page has no next page or,
 * after a delay, when the last page allows it. Wizard properties outlive each window through a
 * static map that is handed to the next wizard.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.readycloud.ReadyCloudActivateDialogController;
import com.selsavio.readycloud.ReadyCloudActivatePage;
import com.selsavio.readycloud.ReadyCloudBackupInfoDialogController;
import com.selsavio.readycloud.ReadyCloudBackupInfoPage;
import com.selsavio.readycloud.ReadyCloudCompanySelectDialogController;
import com.selsavio.readycloud.ReadyCloudCompanySelectPage;
import com.selsavio.readycloud.ReadyCloudRestoreDialogController;
import com.selsavio.readycloud.ReadyCloudRestorePage;
import com.selsavio.readycloud.ReadyCloudSignInDialogController;
import com.selsavio.readycloud.ReadyCloudSignInPage;
import com.selsavio.readycloud.ReadyCloudSignUpDialogController;
import com.selsavio.readycloud.ReadyCloudSignUpPage;
import com.selsavio.ui.SplashWindow;
import com.selsavio.ui.express1optin.Express1OptinController;
import com.selsavio.ui.express1optin.Express1OptinPage;
import com.selsavio.util.gui.SGuiUtil;

import java.util.Map;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public class ActivationWizardWindowController {

	/**
	 * Builds the controller for one page class, and receives the page so the controller can be
	 * bound to it.
	 */
	private interface ActivationWizardPageControllerFactory {
		ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page);
	}

	// properties shared across all instances of ActivationWizard:
	private static Map<String, Object> sharedWizardProperties;

	/**
	 * Delay before a newly shown last page finishes the wizard by itself, if it still can when the
	 * timer fires.
	 */
	private static final int FINISH_DELAY = 3000;	// millis

	private final ActivationWizard model;
	private final ActivationWizardWindow window;
	/**
	 * Controller of the page now installed. It stays null until the constructor's first setPage,
	 * which is how setPage knows there is no old view to dispose.
	 */
	private ActivationWizardPageController currentPageController;

	/**
	 * Maps each page's exact runtime class to a factory, written as alternating class and factory
	 * entries. Three factories return a getInstance() controller, and two of those are rebound to
	 * the new page with setPage, so those controllers persist across pages and wizards. The rest
	 * create a fresh controller on every visit.
	 */
	private final Map<Class<? extends ActivationWizardPage>, ActivationWizardPageControllerFactory> modelToControllerClassMap =
			CoreUtil.map(new Object[] {LicenseKeyPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new LicenseKeyPageController(page);
						 }
					 },
					 ShipFromPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new ShipFromPageController(page);
						 }
					 },
					 AccountsPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new AccountsPageController();
						 }
					 },
					 ConfigurationCompleteResultPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new ConfigurationCompleteResultPageController();
						 }
					 },
					 ReadyCloudSignUpPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 ReadyCloudSignUpDialogController controller = new ReadyCloudSignUpDialogController();
							 controller.setReadyCloudSignInDialogController(((ReadyCloudSignUpPage) page).getReadyCloudSignInDialogController());
							 return controller;
						 }
					 },
					 ReadyCloudSignInPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new ReadyCloudSignInDialogController(((ReadyCloudSignInPage) page).getMessage(), (ReadyCloudSignInPage) page);
						 }
					 },
					 ReadyCloudCompanySelectPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return ReadyCloudCompanySelectDialogController.getInstance();
						 }
					 },
					 ReadyCloudBackupInfoPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new ReadyCloudBackupInfoDialogController();
						 }
					 },
					 ReadyCloudActivatePage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 return new ReadyCloudActivateDialogController();
						 }
					 },
					 ReadyCloudRestorePage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 ReadyCloudRestoreDialogController controller = ReadyCloudRestoreDialogController.getInstance();
							 controller.setPage((ReadyCloudRestorePage) page);
							 return controller;
						 }
					 },
					 Express1OptinPage.class, new ActivationWizardPageControllerFactory() {
						 @Override public ActivationWizardPageController createActivationWizardPageController(ActivationWizardPage page) {
							 Express1OptinController controller = Express1OptinController.getInstance();
							 controller.setPage((Express1OptinPage) page);
							 return controller;
						 }
					 }}, Class.class, ActivationWizardPageControllerFactory.class);

	/**
	 * View returned by the current page controller's install. It is replaced on every setPage.
	 */
	@Nullable private Composite pageView;


	/**
	 * Entry point. It returns only after the wizard window has gone, and ends the application
	 * through errorOut if activation never happened.
	 */
	public static void openWizardWithPage(final ActivationWizardPage startPage) {
		// The properties left by the previous wizard seed this model. The map is null before the
		// first wizard is opened.
		ActivationWizard activationWizard = new ActivationWizard(sharedWizardProperties);
		activationWizard.setCurrentPage(startPage);

		// Window creation, the constructor's first setPage and the blocking open() all run
		// synchronously on the SWT thread.
		SwtThread.syncExec(new Runnable() {
			@Override public void run() {
				ActivationWizardWindow window;
				Shell splashShell = SplashWindow.getSplashShell();
				// The window is parented to the splash shell when one is up, and otherwise created
				// directly on the display.
				if (splashShell == null) {
					window = new ActivationWizardWindow(SwtThread.getDisplay(), startPage.getHeadlineImagePaths(), startPage.getHeadlineMessage(), startPage.isWithMenu(), startPage.getStyle());
				} else {
					window = new ActivationWizardWindow(splashShell, startPage.getHeadlineImagePaths(), startPage.getHeadlineMessage(), startPage.isWithMenu(), startPage.getStyle());
				}
				ActivationWizardWindowController pageWindowController = new ActivationWizardWindowController(activationWizard, window);
				pageWindowController.open();
			}
		});
		// Kept so a later wizard starts with the properties this one set.
		sharedWizardProperties = activationWizard.getWizardProperties();

		// Closing the window without reaching finish() or setWizardActivated() leaves the model
		// unactivated.
		if (!activationWizard.isActivated()) Application.errorOut();
	}

	/**
	 * Installs the model's current page at once, so the model must already have one. The next
	 * button is wired only afterwards.
	 */
	public ActivationWizardWindowController(ActivationWizard model, ActivationWizardWindow window) {
		this.model = model;
		this.window = window;

		fillInData();
		wireEvents();
	}

	private void fillInData() {
		setPage(model.getCurrentPage());
	}

	/**
	 * Centers and shows the window, focuses the first page view, then blocks until the window is
	 * disposed. It must run on the SWT thread.
	 */
	public void open() {
		SGuiUtil.centerShellRelative(window, null);

		window.setVisible(true);

		if (this.pageView != null) this.pageView.setFocus();

		SwtThread.blockUntilDisposed(window);
	}

	private void wireEvents() {
		window.getNextButton().addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				doNext();
			}
		});
	}

	/**
	 * Ignores the click until the page reports completion. With a transition task, the task runs
	 * in the background with the page's exception handler, a spinner shows, and the next button is
	 * disabled so a second click cannot start it again. showNextPage runs from the task's finish
	 * callback.
	 */
	private void doNext() {
		if (!model.getCurrentPage().isPageComplete()) return;

		Task task = model.getCurrentPage().getNextPageTransitionTask();
		if (task != null) {
			BackgroundTask bt = task.asBackgroundTask();
			bt.setExceptionHandler(this.model.getCurrentPage().getNextPageTransitionTaskExceptionHandler());
			bt.setOnFinishCallback(new Runnable() {
				@Override public void run() {
					showNextPage();
				}
			});
			bt.start();
			window.setTransitionSpinnerVisible(true);
			window.getNextButton().setEnabled(false);		// this will get re-enabled in showNextPage()
		} else {
			showNextPage();
		}
	}

	/**
	 * Posted with asyncExec because it is also reached from the background task's callback. It
	 * first restores the next button and spinner, then stays put if the page refuses, finishes if
	 * there is no next page, and otherwise installs the next page.
	 */
	public void showNextPage() {
		SwtThread.asyncExec(new Runnable() {
			@Override public void run() {
				if (!window.isDisposed()) {
					if (!window.getNextButton().isDisposed()) window.getNextButton().setEnabled(true);
					window.setTransitionSpinnerVisible(false);
				}
				// The license page, for example, returns false after a failed activation, so the
				// user stays on it with the button enabled again.
				if (!model.getCurrentPage().canShowNextPage()) return;

				// the current page is the last one
				if (isLastPage()) {
					finish();
					return;
				}

				// The window may have been disposed while the task ran, and installing a page
				// would then touch disposed widgets.
				if (window.isDisposed()) return;
				setPage(model.getCurrentPage().getNextPage());

				// the page now shown is the last one and can finish the wizard
				if (canFinish()) {
					// maybeFinish re-checks when the timer fires, because the window may be closed
					// or the page state changed during the delay.
					SwtThread.getDisplay().timerExec(FINISH_DELAY, new Runnable() {
						@Override public void run() {
							maybeFinish();		// maybeFinish will do more checks to determine if possible
						}
					});
				}
			}
		});
	}

	/**
	 * True when the current page has no next page and its next button is enabled.
	 */
	protected boolean canFinish() {
		return isLastPage() && model.getCurrentPage().isNextPageEnabled();
	}

	protected boolean isDisposed() {
		// Covers a missing or disposed window or next button, so the delayed finish never works on
		// dead widgets.
		return window == null || window.isDisposed() || window.getNextButton() == null || window.getNextButton().isDisposed();
	}

	protected void maybeFinish() {
		if (isDisposed()) return;
		if (canFinish()) finish();
	}

	public void finish() {
		// Marking the model activated first means openWizardWithPage skips errorOut once open()
		// returns.
		model.setActivated();
		if (window != null && !window.isDisposed()) window.close();
	}

	private boolean isLastPage() {
		// A null next page marks the end of the wizard.
		return model.getCurrentPage().getNextPage() == null;
	}

	/**
	 * Here model is the new page, and this.model is the wizard. The order matters: the old view is
	 * disposed and its controller uninstalled, then the new controller is built. The page becomes
	 * current before install and updateButtons read it, and the window then resizes to the new
	 * content.
	 */
	public void setPage(ActivationWizardPage model) {
		if (this.currentPageController != null) {
			this.pageView.dispose();
			this.currentPageController.uninstall();
		}
		this.currentPageController = getPageControllerFor(model);
		this.model.setCurrentPage(model);
		// The controller creates its view inside the window's main area and returns it.
		this.pageView = this.currentPageController.install(window.getMainArea());
		updateButtons();

		window.setHeadlineMessage(model.getHeadlineMessage());
		window.adjustWindowSize();

		this.pageView.setFocus();
	}

	/**
	 * Copies the current page's labels, enablement and visibility onto the buttons, skipping the
	 * left and middle buttons once they are disposed. The button row is laid out again so changed
	 * texts get room.
	 */
	public void updateButtons() {
		window.getNextButton().setText(model.getCurrentPage().getCustomNextButtonName());
		window.getNextButton().setEnabled(model.getCurrentPage().isNextPageEnabled());
		window.getNextButton().setVisible(model.getCurrentPage().hasNextButtonVisible());

		if (!window.getLeftButton().isDisposed()) {
			window.getLeftButton().setVisible(model.getCurrentPage().hasLeftButtonVisible());
			window.getLeftButton().setText(model.getCurrentPage().getLeftButtonName());
		}

		if (!window.getMiddleButton().isDisposed()) {
			window.getMiddleButton().setVisible(model.getCurrentPage().hasMiddleButtonVisible());
			window.getMiddleButton().setText(model.getCurrentPage().getMiddleButtonName());
		}

		window.getNextButton().getParent().layout();
	}


	/**
	 * Sets a property on the ActivationWizard so it can be reused across pages.
	 * The property map is shared with later ActivationWizard instances opened through openWizardWithPage.
	 */
	public void setWizardProperty(String key, Object value) {
		this.model.setProperty(key, value);
	}

	/**
	 * Typed read of a wizard property, delegated to the model.
	 */
	public <T> T getWizardProperty(String key, Class<T> valueType) {
		return this.model.getProperty(key, valueType);
	}

	/**
	 * Looks up by getClass(), so a subclass of a registered page has no factory of its own, and
	 * every page shown must be registered. The parent link lets page controllers call back into
	 * this controller.
	 */
	private ActivationWizardPageController getPageControllerFor(ActivationWizardPage model) {
		ActivationWizardPageControllerFactory factory = this.modelToControllerClassMap.get(model.getClass());
		ActivationWizardPageController c = factory.createActivationWizardPageController(model);
		c.setParentController(this);
		return c;
	}

	public ActivationWizardWindow getWindow() {
		return window;
	}

	/**
	 * Lets a page controller mark activation without closing the window, so a later close does not
	 * lead to errorOut.
	 */
	public void setWizardActivated() {
		model.setActivated();
	}
}
