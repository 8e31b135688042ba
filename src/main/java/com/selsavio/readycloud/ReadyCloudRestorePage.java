/*
 * Wizard page model for the order-restore prompt: it fixes the header images, the headline and the
 * button labels, and holds the validity flag and date choice that
 * ReadyCloudRestoreDialogController writes on each change. Moving to the next page runs
 * SetupRestoreTask, which marks orders for import and hands the stored choice to the controller
 * singleton.
 */
package com.selsavio.readycloud;

import com.selsavio.cordage.base.Task;
import com.selsavio.registration.activationwizard.ActivationWizardPage;

import java.util.Calendar;

import org.jetbrains.annotations.NotNull;

public class ReadyCloudRestorePage extends ActivationWizardPage {
	private static final String[] headlineImages = {
		"/com/selsavio/images/wizards/readycloud-setup-header-left.png",
		"/com/selsavio/images/wizards/readycloud-setup-header-middle.png",
		"/com/selsavio/images/wizards/readycloud-setup-header-right.png" 
	};
	
	/**
	 * Starts true so Restore is enabled before any event, which matches the default preset.
	 */
	private boolean pageValid = true;
	private int selectedPeriodIndex;
	private Calendar startDate;
	private Calendar endDate;
	
	/**
	 * Task that is executed when transitioning from this page to the next page.
	 */
	private class SetupRestoreTask extends Task {
		
		@Override
		public Object call() throws Exception {
			// Reads the fields from the last setDates call; startDate and endDate are null unless
			// index 4 was chosen, which controller.setDates tolerates because it ignores them for
			// every preset.
			ReadyCloudRestoreDialogController controller = ReadyCloudRestoreDialogController.getInstance();
			controller.setImportOrders(true);
			controller.setDates(selectedPeriodIndex, startDate, endDate);
			return null;
		}
	}
	
	@NotNull
	@Override
	public String[] getHeadlineImagePaths() {
		return headlineImages;
	}
	
	@Override
	public String getHeadlineMessage() {
		return "RESTORATION";
	}
	
	@Override
	public boolean isNextPageEnabled() {
		return pageValid;
	}
	
	@Override
	public String getCustomNextButtonName() {
		return " Restore ";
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
		return "   No   ";
	}
		
	@Override
	public Task getNextPageTransitionTask() {
		return new SetupRestoreTask();
	}
	
	protected void setValid(boolean valid) {
		this.pageValid = valid;
	}
	
	protected void setDates(int selectedPeriodIndex, Calendar startDate, Calendar endDate) {
		this.selectedPeriodIndex = selectedPeriodIndex;
		this.startDate = startDate;
		this.endDate = endDate;
	}
}
