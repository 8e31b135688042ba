/*
 * Runs the startup license check and decides what the user sees next. With a stored key, it
 * verifies the key against the server, retrying on network failure until the check passes, is
 * bypassed or the user cancels; a rejected key opens an alert that either reopens activation or
 * closes the application. With no key, it opens the activation wizard and then offers a cloud
 * restore. A separate simulation instance can force the invalid or server-down outcome, and is
 * never treated as developer mode.
 */
package com.selsavio.registration;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.config.Preferences;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.readycloud.ReadyCloudRestorePage;
import com.selsavio.readycloud.ReadyCloudUtils;
import com.selsavio.registration.activationwizard.ActivationWizardWindowController;
import com.selsavio.registration.activationwizard.LicenseKeyPage;
import com.selsavio.ui.licensedialog.LicenseInvalidAlertController;
import com.selsavio.util.gui.SStandardDialog;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Days;

public class LicenseCheck {
	private static Logger log   = Logger.getLogger(LicenseCheck.class);
	private static Logger trace = Logger.getLogger("trace");

	private static LicenseCheck instance;
	private static LicenseCheck simulationInstance;

	private boolean simulatation = false;
	private boolean simulateVerifyKeyInvalid = false;
	private boolean simulateVerifyKeyServerDown = false;

	/**
	 * Time of the last bypassed network failure in the SHOWTIME stage, used for the seven-day
	 * limit in verifyKey.
	 */
	private DateTime lastFailure;

	protected LicenseCheck() {}

	public static LicenseCheck getInstance() {
		if(null == instance) {
			instance = new LicenseCheck();
		}
		return instance;
	}

	/**
	 * The simulate flags are reset on each call, so every caller starts from a real check and opts
	 * in to each failure it wants.
	 */
	public static LicenseCheck getSimulationInstance() {
		if(null == simulationInstance) {
			simulationInstance = new LicenseCheck();
			simulationInstance.simulatation = true;
		}
		simulationInstance.simulateVerifyKeyInvalid = false;
		simulationInstance.simulateVerifyKeyServerDown = false;

		return simulationInstance;
	}

	@NotNull
	public LicenseCheck setSimulateVerifyKeyInvalid(boolean simulateVerifyKeyInvalid) {
		this.simulateVerifyKeyInvalid = simulateVerifyKeyInvalid;
		return this;
	}

	public LicenseCheck setSimulateVerifyKeyServerDown(boolean simulateVerifyKeyServerDown) {
		this.simulateVerifyKeyServerDown = simulateVerifyKeyServerDown;
		return this;
	}

	public void run() {

		// A non-empty key is verified. An empty key means none was ever activated, so activation
		// is offered instead.
		if (!KeyHandler.getInstance().getKey().isEmpty()) {
			boolean keyVerified = verifyKey();
			if (!keyVerified) {
				openInvalidLicenseDialog();
			}
		}

		else {
			ActivationWizardWindowController.openWizardWithPage(new LicenseKeyPage());
			openReadyCloudRestoreDialog();
		}
	}

	/**
	 * With sync enabled and the status READY, the restore page opens directly. With the status
	 * UNDECIDED, the user is told to sign in, and the restore page opens only if at least one
	 * backup exists afterward.
	 */
	private void openReadyCloudRestoreDialog() {
		if (Preferences.getInstance().isReadyCloudEnabled() && ReadyCloudAPI.getInstance().getEnabledStatus() == ReadyCloudAPI.ReadyCloudStatus.READY) {
			ActivationWizardWindowController.openWizardWithPage(new ReadyCloudRestorePage());
		} else if (ReadyCloudAPI.getInstance().getEnabledStatus()==ReadyCloudAPI.ReadyCloudStatus.UNDECIDED) {
			SStandardDialog.displayMessageDialog("To continue to use ReadyCloud sync and backup you need to sign in " +
					"with your ReadyCloud credentials.",true);
			ReadyCloudUtils.showSignInDialog();
			if (ReadyCloudAPI.getInstance().getBackedUpCount()>0) {
				ActivationWizardWindowController.openWizardWithPage(new ReadyCloudRestorePage());
			}
		}
	}

	private void openInvalidLicenseDialog() {
		final LicenseInvalidAlertController invalidAlert = new LicenseInvalidAlertController();
		// The reactivate choice is hidden in the SHOWTIME stage. The dialog runs synchronously on
		// the UI thread, so isReactivate is read only after it closes.
		invalidAlert.hideReactivate = Application.getSharedApplication().getStage().equals(Application.Stage.SHOWTIME);
		SwtThread.syncExec(new Runnable() {
			@Override
			public void run() {
				invalidAlert.open();
			}
		});

		if (invalidAlert.isReactivate) {
			ActivationWizardWindowController.openWizardWithPage(new LicenseKeyPage());
		} else if (!isDeveloperMode()) {
			closeApplication();
		}
	}

	private boolean isDeveloperMode() {
		return Application.isDeveloper() && !simulatation;
	}

	/**
	 * KeyHandler turns server errors into statuses, so only a status carrying an IOException, or
	 * the simulated outage, reaches the catch and the retry path. In the SHOWTIME stage a failure
	 * is bypassed when none was recorded or the last one was under seven days ago, and each bypass
	 * resets the clock. For example, failures on day 0 and day 5 both pass, but a failure on day
	 * 13 shows the retry dialog.
	 */
	private boolean verifyKey() {
		if (simulateVerifyKeyInvalid) {
			return false;
		}
		// Will loop until verifies or user says quit.
		//noinspection InfiniteLoopStatement
		while (true) {
			try {
				KeyHandler.KeyStatus status = verifyKeyWithServer();
				if(status.exception instanceof IOException) {
					throw status.exception;
				}
				return status.isTrueKey;
			} catch (Exception e) {
				if(isDeveloperMode()) {
					return true;
				}

				log.error(e,e);

				if (Application.Stage.SHOWTIME.equals(Application.getSharedApplication().getStage()) &&
					(lastFailure == null || Days.daysBetween(lastFailure, new DateTime()).getDays() < 7)) {
					trace.info(String.format("Bypass server key verification failure. Last failure: %s.", lastFailure == null ? "never" : lastFailure));
					lastFailure = new DateTime();
					return true;
				}

				// otherwise...
				// Prompt user to retry or quit.
				SStandardDialog dialog = new SStandardDialog("License Alert", "ReadyShipper was unable to connect to SelsaVio's servers to download your account information.", SStandardDialog.Icon.ERROR, SStandardDialog.Options.RETRY_CANCEL, true);
				dialog.open();
				int option = dialog.getReturnValue();

				// 256 is returned for the cancel button; anything else retries.
				if (option == 256) {
					closeApplication();
				}

			}
		}
	}

	/**
	 * Outside the SHOWTIME stage the application exits with an error right away; in that stage,
	 * quitting is posted to the UI thread to run later.
	 */
	private void closeApplication() {
		if(!Application.getSharedApplication().getStage().equals(Application.Stage.SHOWTIME)) {
			Application.errorOut();
		} else {
			SwtThread.asyncExec(new Runnable() {
				@Override
				public void run() {
					Application.quitNow();
				}
			});
		}
	}

	private KeyHandler.KeyStatus verifyKeyWithServer() throws IOException {
		if(simulateVerifyKeyServerDown) {
			throw new IOException("Connection timed-out.");
		} else {
			return KeyHandler.getInstance().verifyKey();
		}
	}

}
