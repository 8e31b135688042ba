/*
 * Builds and refreshes the ReadyCloud settings panel: a backup on/off switch, last, oldest and
 * next backup times, counts of pending and backed-up orders, an upload progress bar and the last
 * upload error. getInstance creates the single controller, whose constructor subscribes to order
 * and ReadyCloud notifications and starts a one-second timer. getView builds the widgets lazily
 * through initView, and update pushes the current ReadyCloudAPI state into them. Order
 * notifications go through a CallDelayer instead of calling update directly, while state-change
 * and timer events are posted to the SWT thread. Every refresh path returns early while the view
 * is null or disposed, so notifications and timer ticks may arrive before the panel exists or
 * after destroyView.
 */
package com.selsavio.readycloud;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.cordage.config.RegistryKey;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.registration.accounts.Account;
import com.selsavio.cordage.util.CallDelayer;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.plugins.PluginManager;
import com.selsavio.registration.accounts.StoreAccount;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;
import com.selsavio.util.SUtility;
import com.selsavio.util.gui.ActionListener;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReadyCloudSettingsController extends ShellController {

	//==========================================================================================
	// Private Fields

	private static final Logger log = Logger.getLogger(ReadyCloudSettingsController.class);

	/**
	 * Renders backups more than a day old as day, abbreviated month and year, in the default time
	 * zone read when the class loads.
	 */
	private static DateTimeFormatter formatter = DateTimeFormat
		.forPattern("dd-MMM-yyyy")
		.withZone(DateTimeZone.getDefault());

	/**
	 * Tooltip format that adds hours and minutes; it is used for the last, oldest and next backup
	 * times.
	 */
	private static DateTimeFormatter formatterTooltip = DateTimeFormat
		.forPattern("dd-MMM-yyyy hh:mm")
		.withZone(DateTimeZone.getDefault());

	/**
	 * Set only inside getInstance; update and the timer task return early while it is still null.
	 */
	private static ReadyCloudSettingsController instance;
	/**
	 * Collects order save, change and delete notifications and later runs update through
	 * SwtThread.asyncRunnable.
	 */
	private CallDelayer updatePendingOrdersCallDelayer;

	/**
	 * Null until getView calls initView and again after destroyView, which is why every method
	 * that touches widgets checks it first.
	 */
	@Nullable
	private ReadyCloudSettingsComposite view = null;

	/**
	 * updateInfo uses the singular form only when the count is exactly 1.
	 */
	private static final String remainingText = "%d orders to back up";
	private static final String remainingTextOneOrder = "%d order to back up";

	//==========================================================================================
	// Constructor & Init

	private ReadyCloudSettingsController() {
		// Private so that getInstance is the only way to build the controller and register its
		// observers.
		super("ReadyCloud");

		updatePendingOrdersCallDelayer = new CallDelayer("ReadyCloud Settings Update Delayer", SwtThread.asyncRunnable(new Runnable() {
			@Override
			public void run() {
				update();
			}
		}), 5000, 10000);

		// All three order events share one handler, which only schedules the delayer, so a burst
		// of saves and changes does not refresh the panel once per event.
		NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidSaveNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "handleOrderDidChange", "OrderDidDeleteNotification", null);
		// A ReadyCloud state change refreshes the whole panel, while the upload-started event
		// below only clears the error text.
		NotificationCenter.defaultCenter().addObserver(this, "handleReadyCloudStateDidChange", "ReadyCloudStateDidChangeNotification", null);

		NotificationCenter.defaultCenter().addObserver(this, "handleReadyCloudUploadStarted",
				"ReadyCloudUploadStartedNotification", null);

		// Started once per controller, before any view exists; ticks that find no view do nothing.
		initNextBackupTimeUpdater();
	}

	@Override
	protected void initView() {

		this.view = new ReadyCloudSettingsComposite(MainFrame.getShell());

		// Saves the new switch position first. Turning it off stops the upload timer and clears
		// the error; turning it on opens the sign-in wizard.
		this.view.enableReadyCloud.setActionListener(new ActionListener() {

			@Override
			public void userAction(Object sender) {

				boolean selection = view.enableReadyCloud.isOn();
				Preferences.getInstance().setReadyCloudEnabled(selection);

				if (!selection) {
					ReadyCloudAPI.getInstance().stopUploadTimer();
					clearErrorMessage();
				} else {
					// The background task rechecks shutdown and the view because the panel may be
					// destroyed between the click and the moment the task runs.
					new BackgroundTask("Open Sign In Dialog") {

						@Override
						public Object call() {
							if (Application.inShutDownState() || view == null || view.isDisposed()) {
								return null;
							}

							ReadyCloudSignInPage signinPage;
							signinPage = new ReadyCloudSignInPage();
							ActivationWizardWindowController.openWizardWithPage(signinPage);
							return null;
						}
					}.start();
				}
			}
		});

		// Looks for the account whose id equals the stored ReadyCloud login and opens the order
		// browser for the first match. It does nothing if plugins are not loaded, the plugin is
		// missing or no account matches.
		this.view.btnViewOrder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (!PluginManager.getInstance().isLoaded())
					return;

				Plugin p = PluginManager.getPluginById("ReadyCloud Import Module V1");
				Account rcAccount;
				if (p != null && p.getAccounts().size() > 0) {
					for (Iterator iterator = p.getAccounts().iterator(); iterator.hasNext();) {
						rcAccount = (Account) iterator.next();
						String login = rcAccount.getId();
						String userCurrentLogin = (String) Preferences.getInstance().getValue(RegistryKey.READYCLOUD_LOGIN);
						// Checks login for null before equals; a null stored login never matches a
						// non-null id.
						if (login != null && login.equals(userCurrentLogin)) {
							((StoreAccount) rcAccount).openImportOrdersBrowserAndViewOrders();
							break;
						}
					}
				}
			}
		});

		this.view.btnSettings.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (Application.inShutDownState() || view == null || view.isDisposed()) {
					return;
				}

				ReadyCloudSignInPage signinPage;
				signinPage = new ReadyCloudSignInPage();
				ActivationWizardWindowController.openWizardWithPage(signinPage);
			}
		});

		// setView hands the new composite to ShellController, and update fills it right away
		// instead of waiting for the next notification or timer tick.
		this.setView(view);
		update();
	}

	private void initNextBackupTimeUpdater() {
		// true makes the timer thread a daemon, so it does not keep the JVM running at exit.
		Timer updateInfoTimer = new Timer("ReadyCloud Upload Orders UI NextUpdate Time Info Updater", true);

		// java.util.Timer takes milliseconds, so the first tick comes after one second and then
		// one follows every second.
		updateInfoTimer.schedule(new TimerTask() {

			@Override
			public void run() {

				// These checks run on the timer thread. The widgets can still be disposed before
				// the posted runnable executes, so updateNextTime checks the label again.
				if (instance == null || Application.inShutDownState() || view == null || view.isDisposed()
						|| view.nextBackupDateInfo == null || view.nextBackupDateInfo.isDisposed()) {
					return;
				}

				SwtThread.asyncExec(new Runnable() {

					@Override
					public void run() {
						updateNextTime();
					}
				});
			}

		}, 1000,  1000);
	}

	//==========================================================================================
	// Public Methods

	@CallbackTarget
	public void handleOrderDidChange(Notification aNotification) {
		// Only schedules; the delayer decides when update actually runs.
		this.updatePendingOrdersCallDelayer.callSoon();
	}

	@CallbackTarget
	public void handleReadyCloudStateDidChange(Notification aNotification) {
		// The notification can arrive on any thread, so update is posted to the SWT thread before
		// it touches widgets.
		SwtThread.asyncExec(new Runnable() {

			@Override
			public void run() {
				update();
			}
		});
	}

	@CallbackTarget
	public void handleReadyCloudUploadStarted(Notification aNotification) {
		SwtThread.asyncExec(new Runnable() {

			@Override
			public void run() {
				clearErrorMessage();
			}
		});
	}

	/**
	 * Lazy creation with a second check under the class lock, so two threads racing here do not
	 * run the constructor twice.
	 */
	public static ReadyCloudSettingsController getInstance() {
		if (instance == null) {
			synchronized (ReadyCloudSettingsController.class) {
				if (instance == null) {
					instance = new ReadyCloudSettingsController();
				}
			}
		}

		return instance;
	}

	public synchronized void dispose() {
		// Unregisters every observer added in the constructor; this controller stops receiving
		// notifications afterwards.
		NotificationCenter.defaultCenter().removeObserver(this);
	}

	@Override
	public Composite getView() {
		// The first call builds and fills the widgets; later calls return the same composite until
		// destroyView nulls it.
		if (this.view == null) {
			this.initView();
		}

		return view;
	}

	@Override
	protected void destroyView() {
		// Disposes the widgets, clears the field and passes null to setView, so the next getView
		// builds a fresh composite.
		if (view != null) {
			view.dispose();
			view = null;

			setView(view);
		}
	}

	//==========================================================================================
	// Private Methods
	private void update() {
		if (instance == null || Application.inShutDownState()
				|| view == null || view.isDisposed()) {
			return;
		}
		boolean enabled = ReadyCloudAPI.getInstance().isEnabled();
		view.enableReadyCloud.setOn(enabled, false);
		// Refreshes the text labels first and then the progress area.
		updateInfo();
		updateOrdersBackingUp();
	}

	private void updateInfo() {
		// When lastUpdateAt is null the last-backup label keeps whatever text it already had.
		DateTime lastUpdateAt = ReadyCloudAPI.getInstance().getLastUpdateAt();
		DateTime now = new DateTime();
		if (lastUpdateAt != null) {
			String currentTimeTooltip = formatterTooltip.print(lastUpdateAt);
			view.lastBackupDateInfo.setText(getBackupTime(lastUpdateAt, now));
			view.lastBackupDateInfo.setToolTipText(currentTimeTooltip);
		}

		Long oldestBackupTimestamp = (Long) Preferences.getInstance().getValue(RegistryKey.OLDEST_BACKUP_TIME);

		// 0 means the oldest backup time has not been stored yet, so take it from the last update
		if (oldestBackupTimestamp == 0) {
			// If no backup has happened yet this stores 0 again, so a later call retries the
			// seeding once lastUpdateAt exists.
			oldestBackupTimestamp = lastUpdateAt != null ? lastUpdateAt.getMillis() : 0;
			Preferences.getInstance().setValue(RegistryKey.OLDEST_BACKUP_TIME, oldestBackupTimestamp);
		}

		if (oldestBackupTimestamp != 0) {
			DateTime oldestBackupAt = new DateTime(oldestBackupTimestamp);
			view.oldestBackupDateInfo.setText(getBackupTime(oldestBackupAt, now));
			view.oldestBackupDateInfo.setToolTipText(formatterTooltip.print(oldestBackupAt));
		}

		// While backup is disabled the count is 0, so the label reads "0 orders to back up".
		Long ordersToBackupCount = ReadyCloudAPI.getInstance().isEnabled() ? ReadyCloudAPI.getInstance().getOrderNeedingBackupCount() : 0;
		ReadyCloudAPI api = ReadyCloudAPI.getInstance();

		updateNextTime();

		// Example: a count of 1 gives "1 order to back up"; 0 or 2 give the plural pattern.
		String remainingTextString = ordersToBackupCount == 1 ? remainingTextOneOrder : remainingText;

		view.rcLogin.setText((String)Preferences.getInstance().getValue(RegistryKey.READYCLOUD_LOGIN));
		view.company.setText(ReadyCloudAPI.getInstance().getCompanyName());
		view.ordersToBackUpInfo.setText(String.format(remainingTextString, ordersToBackupCount));
		// Rewritten on every refresh from the last upload result, so a message cleared by
		// clearErrorMessage can come back on the next update.
		view.setErrorMessage(api.getLastUploadResult().getMessage());

		view.backedOrdersCountInfo.setText(String.valueOf(api.getBackedUpCount()));
		view.remainingOrdersCountInfo.setText(String.valueOf(api.getRemainingOrdersCount()));
	}

	private void updateNextTime() {
		String nextTime;
		String nextTimeTooltip = "";

		DateTime now = new DateTime();

		// Disabled gives empty text. Enabled with no pending orders gives "up to date". Pending
		// orders whose next upload time has arrived give "now"; otherwise the text is a relative
		// time from SUtility.getTimeIn and the tooltip is the exact time.
		if (ReadyCloudAPI.getInstance().isEnabled()) {
			long orderCount = ReadyCloudAPI.getInstance().getOrderNeedingBackupCount();
			if (orderCount != 0) {
				DateTime nextUpdateAt = ReadyCloudAPI.getInstance().getNextUpdateAt();

				if (now.isEqual(nextUpdateAt) || now.isAfter(nextUpdateAt)) {
					nextTime = "now";
				} else {

					nextTime = nextUpdateAt != null ? SUtility.getTimeIn(now, nextUpdateAt) : "";
				}

				nextTimeTooltip = nextUpdateAt != null ? formatterTooltip.print(nextUpdateAt) : "";
			} else {
				nextTime = "up to date";
			}
		} else {
			nextTime = "";
		}

		// This method checks the label itself because the one-second timer calls it directly, not
		// only through update.
		if (view != null && view.nextBackupDateInfo != null && !view.nextBackupDateInfo.isDisposed()) {
			view.nextBackupDateInfo.setText(nextTime);
			view.nextBackupDateInfo.setToolTipText(nextTimeTooltip);
		}
	}

	/**
	 * A time earlier than the same moment one day ago shows as a date. Otherwise it shows as
	 * relative text from SUtility.getTimeAgo, which measures against a fresh DateTime rather than
	 * the now argument.
	 */
	private String getBackupTime(DateTime lastUpdateAt, DateTime now) {
		String currentTime = "";
		DateTime yesterday = now.minusDays(1);

		// Example: with now at 10:00, a backup at 09:59 the previous day is just over a day old
		// and shows as a date, while one at 10:01 the previous day still shows as relative text.
		if (lastUpdateAt.isBefore(yesterday.getMillis())) {
			currentTime = formatter.print(lastUpdateAt);
		} else {
			// A difference under 300 milliseconds is shown as "1 second ago"
			if (Math.abs(now.getMillis() - lastUpdateAt.getMillis()) < 300) {
				currentTime = "1 second ago";
			} else {
				currentTime =  SUtility.getTimeAgo(lastUpdateAt, new DateTime());
			}
		}
		return currentTime;
	}

	/**
	 * Shows progress only while an upload is running and the changed-order total is above 0, for
	 * example total 10 with 4 left. Otherwise the progress area is hidden.
	 */
	public void updateOrdersBackingUp() {
		int totalToBackUp = ReadyCloudAPI.getInstance().getTotalChangedOrders();
		if (ReadyCloudAPI.getInstance().isInProgress() && totalToBackUp > 0) {
			try {
				int remaningOrdersToUploadCount = ReadyCloudAPI.getInstance().getRemainingToUploadOrdersCount();
				view.updateBackingUp(totalToBackUp, remaningOrdersToUploadCount);
			} catch (Exception e) { }
		} else {
			view.hideBackingUp();
		}
	}

	public void clearErrorMessage() {

		// The upload-started handler calls this even when the panel has never been opened, so the
		// view may still be null.
		if (view != null) {
			view.setErrorMessage(null);
		}
	}
}
