/*
 * Progress page that starts the main update task when prepared and then polls it every 100 ms on
 * the UI thread. Each poll copies the overall and per-part progress into a Page4Composite.
 * Navigation stays disabled until the task reports done, after which the page moves the wizard on
 * by itself.
 */
package com.selsavio.ui.updates.dbwizard;

import com.selsavio.db.DatabaseUpdateMain;
import com.selsavio.db.DatabaseUpdateTasks;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;

public class Page4 extends SwtWizardPage {
	
	private Page4Composite view;

	public Page4(DbUpdateWizard wizard) {
		super(wizard);
	}

	@Override
	public Composite getView(Composite parent) {
		
		view = new Page4Composite(parent);
		
		// The first poll runs 100 ms after the view is created. Each refresh schedules the next
		// one, so polling continues until the view is disposed.
		view.getDisplay().timerExec(100, new Runnable() {
			@Override
			public void run() {
				refresh();
			}});
		
		return view;
	}
	

	private void refresh() {
		// Ends the polling loop once the view is gone, and makes a call made before getView do
		// nothing.
		if(view == null || view.isDisposed()) return;
		
		// Widgets are updated only while this page is current, but the timer is rescheduled either
		// way.
		if(wizard.getCurrentPage()==this) {
			DatabaseUpdateMain updater = ( (DbUpdateWizard) wizard).dbUpdateTask.mainTask;
			// A total work of -1 means the total is unknown, so the bar is shown as indeterminate.
			if (updater.getTotalWork() == -1) {
				view.getProgressBar().setIndeterminate(true);
			} else {
				view.getProgressBar().setIndeterminate(false);
				view.getProgressBar().setSelection(updater.getPercentDone());
			}
			
			if (updater.getCurrentTask() == null) {
				view.getSubtaskText().setText("");
				// The label's text length changes, so the parent is laid out again to rewrap it.
				view.getSubtaskText().getParent().layout();
				view.getSubProgressBar().setIndeterminate(true);
			} else {
				view.getSubtaskText().setText(updater.getCurrentTask().getCurrentWorkTask());
				view.getSubtaskText().getParent().layout();
				view.getSubProgressBar().setIndeterminate(false);
				view.getSubProgressBar().setSelection(updater.getCurrentTask().getPercentDone());
			}
			
			wizard.setNavigationEnabled(((DbUpdateWizard) wizard).dbUpdateTask.mainTask.isDone());
		}

		view.getDisplay().timerExec(100, new Runnable() {
			@Override
			public void run() {
				refresh();
			}});
		
		// When the task is done, the wizard advances without user input.
		if(((DbUpdateWizard) wizard).dbUpdateTask.mainTask.isDone()) {
			wizard.goToNextPage();
		}
	}

	@Override
	public String getTitle() {
		return "Updating";
	}

	@Override
	protected void prepare() {
		DatabaseUpdateTasks dbUpdateTask = ( (DbUpdateWizard) wizard).dbUpdateTask;
		
		// A task that is already done is not started again when this page is prepared once more.
		if(!dbUpdateTask.mainTask.isDone())
			dbUpdateTask.mainTask.start();
		
		refresh();
	}


	@Override
	public boolean cancel() {
		// Returns false for every cancel request made on this page.
		return false;
	}

	@Override
	protected void previous() {
		cancel();
	}

	@Override
	protected void next() {}

	@Override
	protected boolean isNextAllowed() {
		// Next is allowed only after the main update task reports done.
		return ( (DbUpdateWizard) wizard).dbUpdateTask.mainTask.isDone();
	}
}
