/*
 * Holds the state of the license key page: whether the entered key is valid, whether key entry or
 * trial sign-up mode is active, and whether a note is shown. These flags drive the button labels,
 * headline and completion checks that the window controller reads. Pressing next runs one lazily
 * created Activate task, and its result decides whether the wizard moves on. Its failure message
 * is kept for getActivationErrorMessage.
 */
package com.selsavio.registration.activationwizard;

import com.selsavio.cordage.base.ExceptionHandler;
import com.selsavio.cordage.base.Task;
import com.selsavio.readycloud.ReadyCloudAPI;
import com.selsavio.registration.KeyHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Wizard page where the user enters a license key to activate ReadyShipper, or switches to the trial sign up.
 */
public class LicenseKeyPage extends ActivationWizardPage {
	/**
	 * Set through setKeyIsValid, and enables the next button.
	 */
	private boolean keyIsValid = false;
	/**
	 * True in key entry mode and false in trial sign-up mode. It switches the headline and button
	 * labels.
	 */
	private boolean keyInputActive = true;
	private boolean noteShown = false;

	private Activate activateTask;
	private ExceptionHandler exceptionHandler;
	private String activationErrorMessage;


	protected String getLicenseKey() {
		return getActivateTask().licenseKey;
	}

	protected void setLicenseKey(String licenseKey) {
		getActivateTask().licenseKey = licenseKey;
	}

	protected void setKeyIsValid(boolean keyIsValid) {
		this.keyIsValid = keyIsValid;
	}

	protected String getActivationErrorMessage() {
		return activationErrorMessage;
	}

	protected void setKeyInputActive(boolean isActive) {
		keyInputActive = isActive;
	}

	protected boolean isKeyInputActive() {
		return keyInputActive;
	}

	protected void setNoteShown(boolean shown) {
		this.noteShown = shown;
	}

	@Override public boolean isNextPageEnabled() {
		return keyIsValid;
	}

	/**
	 * In sign-up mode the next button can stay enabled, but this returns false, so the window
	 * controller's next handler does nothing.
	 */
	@Override public boolean isPageComplete() {
		return keyIsValid && keyInputActive;
	}

	@Override @NotNull public String getCustomNextButtonName() {
		return keyInputActive ? "  Activate  " : "  Sign Up  ";
	}

	@Override
	public boolean hasLeftButtonVisible() {
		return true;
	}

	@Override
	public String getLeftButtonName() {

		// Offers the trial only in key entry mode before a note appears. Otherwise the button is
		// labelled Back.
		return (keyInputActive && !noteShown) ? "14 Day Free Trial" : "   Back   ";
	}

	/**
	 * Result of the last activation attempt. False keeps the wizard on this page.
	 */
	@Override	public boolean canShowNextPage() {
		return getActivateTask().successful;
	}

	@Override	public Task getNextPageTransitionTask() {
		return getActivateTask();
	}

	@Override	public ExceptionHandler getNextPageTransitionTaskExceptionHandler() {
		// Created once and reused. An exception thrown by the task leaves its message for
		// getActivationErrorMessage.
		if (this.exceptionHandler == null) this.exceptionHandler = new ExceptionHandler() {
			public void handleException(Throwable exception) {
				activationErrorMessage = exception.getMessage();
			}
		};
		return this.exceptionHandler;
	}

	@Override public String getHeadlineMessage() {
		return keyInputActive ? "ACTIVATION" : "TRIAL SIGN UP";
	}

	/**
	 * Created on first use, so the key set before any activation is kept in the same task that
	 * later runs.
	 */
	private Activate getActivateTask() {
		if (this.activateTask == null) this.activateTask = new Activate();
		return this.activateTask;
	}

	/**
	 * A single instance per page holds the key and the result, so revisiting the page keeps both.
	 */
	private class Activate extends Task {

		public boolean successful;

		// so that when this page is set again, we don't need to reset this task and, consequently, this key:
		private String licenseKey;

		private Activate() {
			super("ReadyShipper Activation Check");
		}
		@Override
		@NotNull public String getWorkTask() {
			return "Checking activation...";
		}
		@Override
		public Object call() throws Exception {
			// Runs in the background, started from the window controller's doNext.
			KeyHandler.KeyStatus keyStatus = KeyHandler.getInstance().activate(licenseKey);
			successful = keyStatus.isTrueKey;
			if (!successful) {
				String message = keyStatus.message;
				// Falls back to a generic text when the key handler gives no message.
				if (message == null || message.isEmpty()) message = "Unknown error, please consult logs.";
				activationErrorMessage = message;
			}
			// The ReadyCloud init task is started only after a successful activation.
			if (successful) ReadyCloudAPI.getInstance().getInitTask().start();
			return null;
		}
	}
}
