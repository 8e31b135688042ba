package com.selsavio.db.backup;

import com.selsavio.util.gui.wizard.SwtWizard;
import com.selsavio.util.gui.wizard.SwtWizardPage;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

/**
 * Wizard page that starts the backup task and shows its progress, keeping navigation disabled
 * until the task finishes.
 */
public class MakingBackupWizardPage extends SwtWizardPage {

	private MakingBackupWizardPageComposite view;
	private DatabaseBackuper backuper;

	public MakingBackupWizardPage(SwtWizard wizard, DatabaseBackuper backuper) {
		super(wizard);
		this.backuper = backuper;
	}

	public Composite getView(Composite parent) {
		view = new MakingBackupWizardPageComposite(parent);
		// Starts the polling loop; refresh() reschedules itself every 100 ms until the view is
		// disposed.
		view.getDisplay().timerExec(200, new Runnable() {
			public void run() {
				refresh();
			}
		});
		return view;
	}

	@NotNull
	public String getTitle() {
		return "Making Backup";
	}

	private void refresh() {
		// make sure our view is still alive
		if ((view == null) || view.isDisposed()) {
			return;
		}

		// refresh if we're looking at this page
		if (wizard.getCurrentPage() == this) {
			// update
			if (backuper.getTotalWork() == -1) {
				view.getProgressBar().setIndeterminate(true);
			} else {
				view.getProgressBar().setIndeterminate(false);
				view.getProgressBar().setSelection(backuper.getPercentDone());
			}

			// refresh navigation button
			wizard.setNavigationEnabled(backuper.isDone());
		}

		// come back in .1s
		view.getDisplay().timerExec(100, new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	protected void prepare() {
		// start the database backup task if needed
		if (!backuper.isDone()) {
			// A finished backup is not started again when the page is revisited.
			backuper.start();
		}
		// refresh
		refresh();
	}

	public boolean cancel() {
		// cancel the database backup task
		backuper.cancel();
		return true;
	}

	/**
	 * Going back cancels the running task, so the user can change the location.
	 */
	protected void previous() {
		// navigating back cancels the backup
		cancel();
	}

	protected void next() {
		// do nothing
	}

	public boolean shouldBeSkipped() {
		return backuper.isDone() || backuper.isSkipIt();
	}

	protected boolean isNextAllowed() {
		// only enable next if the backup is done
		return backuper.isDone();
	}

}
