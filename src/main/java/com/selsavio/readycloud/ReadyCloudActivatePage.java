/*
 * Fixed settings for a wizard page: header images, headline, button labels, and which buttons are
 * visible, with Next always enabled. The transition task for Next sets connectToReadyCloud. Only
 * after that does getNextPage create and remember a sign-in page; before it, getNextPage returns
 * null. isConnectToReadyCloud reports true only when the flag is set and either no sign-in page
 * was made or that page reports a successful sign-in.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.base.Task;
import com.selsavio.registration.activationwizard.ActivationWizardPage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudActivatePage extends ActivationWizardPage {

	private static final String[] headlineImages = new String[] {
		"/com/selsavio/images/wizards/readycloud-setup-header-left.png",
		"/com/selsavio/images/wizards/readycloud-setup-header-middle.png",
		"/com/selsavio/images/wizards/readycloud-setup-header-right.png",
	};

	private boolean connectToReadyCloud = false;
	
	@Nullable
	private ReadyCloudSignInPage signInPage;
	
	@Override
	@NotNull
	public String[] getHeadlineImagePaths() {
		// Returns the shared static array itself, so a caller that edits it changes the images for
		// every instance.
		return headlineImages;
	}

	@Override
	public String getHeadlineMessage() {
		return "CONNECT FOR FREE";
	}

	@Override
	public boolean isNextPageEnabled() {
		return true;
	}

	@Override
	public String getCustomNextButtonName() {
		// The surrounding spaces pad the button label wider.
		return "   Enable   ";
	}

	@Override
	public boolean hasNextButtonVisible() {
		return true;
	}

	@Override
	public boolean hasLeftButtonVisible() {
		return true;
	}
	
	@Override
	public String getLeftButtonName() {
		return "Not now";
	}

	@Override
	public boolean hasMiddleButtonVisible() {
		return true;
	}

	@Override
	public String getMiddleButtonName() {
		return "More Info";
	}
	
	public boolean isConnectToReadyCloud() {
		// With the flag set and no sign-in page yet, this reports true without any sign-in check.
		return connectToReadyCloud && (signInPage == null || signInPage.isSignInSuccess());
	}

	@Override
	public Task getNextPageTransitionTask() {
		 return new SetConnectToReadyCloudTask();
	}
	
	@Override
	@Nullable
	public ActivationWizardPage getNextPage() {
		if (connectToReadyCloud) {
			// Each call with the flag set builds a fresh sign-in page and replaces the one held
			// before, so the result above reflects the most recent one.
			signInPage = new ReadyCloudSignInPage();
			return signInPage;
		}
		
		return null;
	}
	
	private class SetConnectToReadyCloudTask extends Task {
		
		@Override
		public Object call() throws Exception {
			// Runs as the transition task, so it sets the flag before the wizard asks for the next
			// page.
			connectToReadyCloud = true;
			return null;
		}
	}

}
