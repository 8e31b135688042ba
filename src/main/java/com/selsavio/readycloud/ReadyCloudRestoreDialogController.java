/*
 * Drives the order-restore page: it builds the dialog view, listens to the period combo and date
 * pickers, validates custom ranges and pushes the current choice into the ReadyCloudRestorePage.
 * When the wizard moves past the page, the page's transition task calls back into this singleton
 * with setImportOrders(true) and setDates, which turns a preset index into concrete start and end
 * calendars. The "No" button instead clears importOrders and advances. Callers then read
 * shouldImportOrders and the date strings from getStartDate and getEndDate. setPage must be called
 * before any widget event reaches updateModel, because every update writes to the page.
 */
package com.selsavio.readycloud;

import com.selsavio.registration.activationwizard.ActivationWizardPageController;
import com.selsavio.util.gui.FeedbackLabel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

public class ReadyCloudRestoreDialogController extends ActivationWizardPageController {
	/**
	 * Has the same value as CUSTOM_RANGE; both refer to the fifth combo item, "Custom...".
	 */
	private static final int CUSTOM_DATE_INDEX = 4;
	
	private static final int ALL_ORDERS = 0;
	private static final int LAST_ONE_MONTH = 1;
	private static final int LAST_THREE_MONTHS = 2;
	private static final int LAST_ONE_YEAR = 3;
	private static final int CUSTOM_RANGE = 4;
	
	/**
	 * Shared formatter for getStartDate and getEndDate; it gives a four-digit year, a two-digit
	 * month and a two-digit day joined by hyphens.
	 */
	private static final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	
	@Nullable
	public static ReadyCloudRestoreDialogController instance = null;
	/**
	 * These result fields are filled only by setDates and setImportOrders; updateModel uses locals
	 * with the same names and never touches them.
	 */
	private boolean importOrders = false;
	private Calendar startDate;
	private Calendar endDate;
	private ReadyCloudRestorePage page;
	
	/**
	 * The underlying SWT view.
	 */
	private ReadyCloudRestoreDialog view;
	
	private ReadyCloudRestoreDialogController() {}

	/**
	 * Lazily creates the one shared controller; the second null check inside the lock stops two
	 * threads that both saw null from each creating an instance.
	 */
	public static ReadyCloudRestoreDialogController getInstance() {
        if (instance == null) {
            synchronized(ReadyCloudRestoreDialogController.class) {
                if (instance == null) {
                    instance = new ReadyCloudRestoreDialogController();
                }
            }
        }
        return instance;
    }
	
	public void setPage(ReadyCloudRestorePage page) {
		this.page = page;
	}
	
	@Override
	public Composite install(final Composite parent) {
		// A new view is created on each install, replacing the reference that later event handlers
		// read.
		view = new ReadyCloudRestoreDialog(parent, SWT.NONE);
		wireEvents();
		return view;
	}
	
	/**
	 * Wires up event handlers to view, model, and parent window button controllers.
	 */
	private void wireEvents() {
		view.periodSelector.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				handlePeriodSelection();
			}
		});
		
		view.dtStartDate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateModel();
			}
		});
		
		// Both Selection and Modify are watched, so picking from the calendar and typing into the
		// field each revalidate the range.
		view.dtStartDate.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				updateModel();
			}
		});
		
		view.dtEndDate.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				updateModel();
			}
		});
		
		view.dtEndDate.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				updateModel();
			}
		});
		
		final Listener leftButtonListener = new Listener() {
			public void handleEvent(Event e) {
				handleCancel();
			}
		};
		// The left button belongs to the shared wizard window, so the listener added here is
		// removed when this view is disposed; otherwise a later page's left button would still run
		// handleCancel.
		getParentController().getWindow().getLeftButton().addListener(SWT.Selection,
				leftButtonListener);
		view.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				removeButtonCallback(getParentController().getWindow().getLeftButton(),
				leftButtonListener);
			}
		});
	}
	
	/**
	 * Declining still advances the wizard; importOrders set to false tells later code not to
	 * restore orders.
	 */
	private void handleCancel() {
		getInstance().setImportOrders(false);
		getParentController().showNextPage();
	}

	/**
	 * Handle time period selection, i.e. try to display custom date selection controls if "Custom..." is selected
	 */
	private void handlePeriodSelection() {
		// Shows the custom group only for index 4, then revalidates, because switching away from
		// Custom must clear any earlier date-range error.
		view.setDateSelectionGroupVisible(view.periodSelector.getSelectionIndex() == CUSTOM_DATE_INDEX);
		updateModel();
		
		// Adjust window size to match the dialog size
		getParentController().getWindow().adjustWindowSize();
	}
	
	/**
	 * Recomputes validity from the current widgets and publishes it. For presets it passes null
	 * dates and clears the feedback; for Custom it reads both pickers and fails only when the end
	 * is strictly before the start. Because the start calendar is built first, equal dates give an
	 * end a few milliseconds later, so a one-day range passes.
	 */
	private void updateModel() {
		boolean pageValid = true;
		int selectedPeriodIndex = view.periodSelector.getSelectionIndex();

		Calendar startDate = null;
		Calendar endDate = null;
		FeedbackLabel.FeedbackStatus status = FeedbackLabel.FeedbackStatus.NONE;
		String feedbackMessage = null;
		
		if (selectedPeriodIndex == CUSTOM_DATE_INDEX) {
			startDate = getCalendarFrom(view.dtStartDate);
			endDate = getCalendarFrom(view.dtEndDate);
			
			if (endDate.before(startDate)) {
				status = FeedbackLabel.FeedbackStatus.ERROR;
				feedbackMessage = "The start date should be before the end date.";
				pageValid = false;
			}
		}
		view.feedbackLabel.setFeedback(status, feedbackMessage);
		page.setDates(selectedPeriodIndex, startDate, endDate);
		page.setValid(pageValid);
		// The page has already been updated at this point, so updateButtons sees the new
		// isNextPageEnabled value.
		getParentController().updateButtons();
	}
	
	/**
	 * Returns a calendar set to the picker's date that keeps the current time of day; SWT's
	 * DateTime month runs from 0 to 11, the same range as Calendar.MONTH, so no adjustment is
	 * needed.
	 */
	private static Calendar getCalendarFrom(DateTime widget) {
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.DAY_OF_MONTH, widget.getDay());
		instance.set(Calendar.MONTH, widget.getMonth());
		instance.set(Calendar.YEAR, widget.getYear());
		return instance;
	}
	
	public boolean shouldImportOrders() {
		return importOrders;
	}

	public void setImportOrders(boolean importOrders) {
		this.importOrders = importOrders;
	}

	/**
	 * Precondition: setDates has already run; before that, startDate is null.
	 */
	public String getStartDate() {
		return formatter.format(startDate.getTime());
	}
	
	public String getEndDate() {
		return formatter.format(endDate.getTime());
	}
	
	private void setLastThreeMonths() {
		endDate = Calendar.getInstance();
		startDate = Calendar.getInstance();
		startDate.add(Calendar.MONTH, -3);
	}

	private void setLastOneMonth() {
		endDate = Calendar.getInstance();
		startDate = Calendar.getInstance();
		startDate.add(Calendar.MONTH, -1);
	}

	private void setLastOneYear() {
		endDate = Calendar.getInstance();
		startDate = Calendar.getInstance();
		startDate.add(Calendar.YEAR, -1);
	}

	private void setAllOrders() {
		startDate = Calendar.getInstance();
		// Millisecond zero of the epoch is earlier than any real order, so this range covers every
		// order up to now.
		startDate.setTimeInMillis(0); 
		endDate = Calendar.getInstance();
	}
	
	/**
	 * Maps a combo index to a range: 0 to 3 compute calendars relative to now, 4 stores the
	 * supplied custom calendars unchanged, and any other index, such as -1 for no selection, falls
	 * back to the last three months. The supplied calendars are ignored for every index except 4.
	 */
	public void setDates(int index, Calendar startDate, Calendar endDate) {
		switch(index) {
			case ALL_ORDERS: {
				setAllOrders();
				break;
			}
			case LAST_ONE_MONTH: {
				setLastOneMonth();
				break;
			}
			case LAST_THREE_MONTHS:  {
				setLastThreeMonths();
				break;
			}
			case LAST_ONE_YEAR: {
				setLastOneYear();
				break;
			}
			case CUSTOM_RANGE: {
				this.startDate = startDate;
				this.endDate = endDate;
				break;
			}
			default: {
				setLastThreeMonths();
			}
		}
	}
}
