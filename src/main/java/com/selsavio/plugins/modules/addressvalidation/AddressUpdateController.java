/*
 * Drives the address-validation window. It turns the selected orders, or a list handed in
 * beforehand, into address reviews and lets a background task narrow them down. It then shows the
 * first review's current and suggested address side by side. Accept and Bypass run the chosen
 * reviews through a background ProcessAddressReviewsTask. After each review the UI thread drops
 * the head of addressReviews and either redraws or hides the window. The head of the list is the
 * review on screen, so tasks must process reviews in list order.
 */
package com.selsavio.plugins.modules.addressvalidation;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.orders.OrderAddress;
import com.selsavio.ui.orders.OrdersController;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddressUpdateController extends ShellController {
	@Nullable private AddressUpdateShell view;
	/**
	 * Reviews still awaiting a decision; index 0 is the one shown, and executeFinishOrder removes
	 * it once it has been processed.
	 */
	@NotNull private List<AddressReview> addressReviews = Collections.emptyList();
	/**
	 * Candidate reviews before filtering; they are emptied after each collection, so the next
	 * collection rebuilds them from the order selection unless setAddressReviews supplies new
	 * ones.
	 */
	@NotNull private List<AddressReview> potentialAddressReviews = Collections.emptyList();

	public AddressUpdateController() {
		super("com.selsavio.plugins.modules.addressvalidation.AddressUpdateController");
	}
	
	public void setAddressReviews(@NotNull List<AddressReview> addressReviews) {
		// The list is copied, so later changes to the caller's list do not reach the controller.
		this.potentialAddressReviews = new ArrayList<AddressReview>(addressReviews);
	}
	
	@Override
	protected void initView() {
		this.view = new AddressUpdateShell(MainFrame.getShell(), SWT.RESIZE | SWT.TITLE | SWT.CLOSE | SWT.MIN);
		setView(this.view);
		this.view.getAcceptButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAccept();
			}
		});
		this.view.getAcceptAllButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doAcceptAll();
			}
		});
		this.view.getIgnoreButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doIgnore();
			}
		});
		this.view.getIgnoreAllButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doIgnoreAll();
			}
		});
		this.view.getCloseButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		// Runs before pack so the label text and button states are already set when the preferred
		// size is computed; that size then becomes the minimum.
		this.awakeFromHidden();
		this.view.layout(true);
		this.view.pack(true);
		this.view.setMinimumSize(this.view.getSize());
	}

	private void doIgnore() {
		TaskProgressDialog.execute(new ProcessAddressReviewsTask(Arrays.asList(this.getCurrentAddressReview()), 
			ADDRESS_REVIEW_IGNORE).asBackgroundTask(), true);
	}

	private void doAccept() {
		boolean updateGlobalFromAddress = false;
		// Only a from-address review on an order without its own from address can reach the global
		// origin. The dialog decides whether the global ship origin is replaced
		// (ADDRESS_DEFINITION) or the order gets its own from address (any other non-cancel
		// result).
		if (this.getCurrentAddressReview().targetsGlobalFromAddress()) {
			UpdateGlobalShipFromDialog updateGlobalShipFromDialog = new UpdateGlobalShipFromDialog();
			updateGlobalShipFromDialog.openAndWaitUntilClosed();
			if (updateGlobalShipFromDialog.getResult() == UpdateGlobalShipFromDialog.CANCEL) { return; }
			updateGlobalFromAddress = updateGlobalShipFromDialog.getResult() == UpdateGlobalShipFromDialog.ADDRESS_DEFINITION;
		}
		TaskProgressDialog.execute(new ProcessAddressReviewsTask(Arrays.asList(this.getCurrentAddressReview()), 
			new AddressReviewAcceptBlock(updateGlobalFromAddress)).
				asBackgroundTask(), true); 
	}

	private void doIgnoreAll() {
		// Iterates a copy because executeFinishOrder removes entries from addressReviews on the UI
		// thread while the task is still looping.
		TaskProgressDialog.execute(new ProcessAddressReviewsTask(new ArrayList<AddressReview>(this.addressReviews), 
			ADDRESS_REVIEW_IGNORE).asBackgroundTask(), true);
	}
	
	private void doAcceptAll() {
		// Accept All never shows the global-origin dialog, so an accepted from address is written
		// onto each order.
		TaskProgressDialog.execute(new ProcessAddressReviewsTask(new ArrayList<AddressReview>(this.addressReviews), 
			new AddressReviewAcceptBlock(false)).asBackgroundTask(), true); 
	}
	
	/**
	 * Per-review callback that the task invokes once for each review; the base body does nothing.
	 */
	static class AddressReviewBlock {
		public void each(AddressReview addressReview) {
		}
	}
	
	static class ProcessAddressReviewsTask extends Task {

		private List<AddressReview> addressReviews;
		private AddressReviewBlock addressReviewBlock;
		
		ProcessAddressReviewsTask(List<AddressReview> addressReviews, AddressReviewBlock addressReviewBlock) {
			super("Address Review Processing...");
			this.addressReviews = addressReviews;
			this.addressReviewBlock = addressReviewBlock;
			// Progress counts reviews: for 5 reviews totalWork is 5, and workDone rises by one
			// after each callback returns.
			this.totalWork = this.addressReviews.size();
			this.workDone = 0;
		}
		
		@Override
		@Nullable
		public Object call() throws Exception {
			for (AddressReview addressReview: this.addressReviews) {
				// If a callback throws, the loop stops; that review and every later one stay
				// unprocessed and remain in addressReviews.
				this.addressReviewBlock.each(addressReview);
				this.workDone++;
			}
			return null;
		}

		@Override
		@NotNull
		public String getWorkTask() {
			// With workDone 2 and totalWork 5 this reads 'Saving updates (2 of 5 done)...'.
			return String.format("Saving updates (%d of %d done)...", 
				this.getWorkDone(), this.getTotalWork());
		}
	}
	
    /**
     * An instance field rather than a static one, so the callback can call executeFinishOrder on
     * this controller.
     */
    public final AddressReviewBlock ADDRESS_REVIEW_IGNORE = new AddressReviewBlock() {
		@Override
		public void each(AddressReview addressReview) {
			addressReview.ignore();
			executeFinishOrder();
		};
	};
    
    /**
     * An inner class for the same reason; the flag chosen in doAccept travels with the block to
     * every review it processes.
     */
    public class AddressReviewAcceptBlock extends AddressReviewBlock {
    	
    	private boolean updateGlobalShipFrom;
    	public AddressReviewAcceptBlock(boolean updateGlobalShipFrom) {
    		this.updateGlobalShipFrom = updateGlobalShipFrom;
    	}
		@Override
		public void each(AddressReview addressReview) {
			addressReview.accept(this.updateGlobalShipFrom);
			executeFinishOrder();
		};
	}

	/**
	 * Posts the list update to the SWT thread, because callbacks run inside the background task
	 * and the widgets must be touched on the UI thread.
	 */
	private void executeFinishOrder() {
		// Assumes the processed review is the head of the list; the tasks run reviews in list
		// order, keeping the two in step.
        // dependency: executeFinishOrder is called through accept or ignore
		SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
				addressReviews.remove(0);
				if (addressReviews.size() > 0) {
	        		refreshUi(); } 
	        	else {
	        		// With nothing left, the window is hidden rather than disposed.
	        		setVisible(false); }
			}
		});
	}

	private void awakeFromHidden() {
    	//  summary: 	this will collect the address reviews

		this.addressReviews = Collections.emptyList();
		// Shows the empty state first, 'no' updates and all four action buttons disabled, while
		// collection runs.
		refreshUi();
		
		final CollectNonTrivialAddressReviewsTask collectNonTrivialAddressReviews;
		
		if (this.potentialAddressReviews.isEmpty()) {
			// Two reviews per selected order, unless setAddressReviews supplied a list beforehand.
			this.potentialAddressReviews = getPotentialAddressReviewsFromSelectedOrders(); }
		collectNonTrivialAddressReviews = new CollectNonTrivialAddressReviewsTask(
			this.potentialAddressReviews);
		// The done callback swaps in the filtered list and clears the candidates so they are not
		// reused; the redraw is posted to the SWT thread.
		collectNonTrivialAddressReviews.done = new DoneMethod() {   @Override public void done() {
			addressReviews = collectNonTrivialAddressReviews.getAddressReviews();
			potentialAddressReviews = Collections.emptyList();
			SwtThread.asyncExec(new Runnable() {
				@Override
				public void run() { refreshUi(); 
			}});
		}};
		TaskProgressDialog.execute(collectNonTrivialAddressReviews.asBackgroundTask());
		refreshUi();
	}

	private List<AddressReview> getPotentialAddressReviewsFromSelectedOrders() {
		List<AddressReview> reviews = new ArrayList<AddressReview>();
		for (long trueId: OrdersController.getInstance().getSelectedOrderPKs()) {
			// The from review is added before the shipping review, so orders 7 and 9 give from-7,
			// shipping-7, from-9, shipping-9.
			reviews.add(new AddressReview(trueId, OrderAddress.FROM_ADDRESS_TYPE));
			reviews.add(new AddressReview(trueId, OrderAddress.SHIPPING_ADDRESS_TYPE)); }
		return reviews;
	}

	private void refreshUi() {
    	String size = this.addressReviews.size() == 0 ? "no" : ""+this.addressReviews.size();
		String these = this.addressReviews.size() == 1 ? "This" : "These";
    	String updates = this.addressReviews.size() == 1 ? "update" : "updates";
    	String are = this.addressReviews.size() == 1 ? "is" : "are";
    	// For one review the text reads 'The selected orders have 1 USPS compliance address
    	// update. This update is required...'; for none it reads 'The selected orders have no USPS
    	// compliance address updates.'
    	String instructions = this.addressReviews.size() == 0 ? "." : 
    		". "+these+" "+updates+" "+are+" required for shipping with USPS and recommended for " +
    		"other carriers. Review and accept updates below. If an address update is incorrect, choose " +
    		"Bypass to use your address as is.";
		this.view.getYouHaveXLabel().setText("The selected orders have "+size+" USPS compliance address "+updates+instructions);
		// Lays out the parent again so the wrapped text gets the lines it now needs.
		this.view.getYouHaveXLabel().getParent().layout(true);
		boolean gotWork = this.addressReviews.size() > 0;
		this.view.getIgnoreButton().setEnabled(gotWork);
		this.view.getIgnoreAllButton().setEnabled(gotWork);
		this.view.getAcceptButton().setEnabled(gotWork);
		this.view.getAcceptAllButton().setEnabled(gotWork);
		boolean al = true;
		// Both panes are blanked first, so a review without a suggestion shows no stale addresses.
		this.view.getOriginalAddress().setAddress(new OrderAddress());
		this.view.getSuggestedAddress().setAddress(new OrderAddress());
		if (gotWork) {
			if (!refreshWithAddressReview()) { 
				al = false; }
		}
			// A review with no suggestion can still be bypassed but not accepted, so only the two
			// Accept buttons are turned off.
			if (!al) { 
				this.view.getAcceptButton().setEnabled(false);
				this.view.getAcceptAllButton().setEnabled(false);
			}
		// Keeps the shell from being resized smaller than its current content.
		this.view.setMinimumSize(
			this.view.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			this.view.layout(true);
	}

	private boolean refreshWithAddressReview() {
		AddressReview addressReview = this.getCurrentAddressReview();
		OrderAddress suggested = this.getSuggestedAddress();
		// Null when the order has no pending address of this type; refreshUi then disables
		// accepting.
		if (suggested != null) {
			this.view.getSuggestedAddress().setAddress(suggested);
			this.view.getOriginalAddress().setAddress(addressReview.getOriginalAddress());
			return true;
		} else {
			return false;
		}
	}
	
	private AddressReview getCurrentAddressReview() {
		// An empty list yields the NULL review (id -1, empty type), whose type matches neither
		// shipping nor from.
		return this.addressReviews.size() > 0 ? this.addressReviews.get(0) : AddressReview.NULL;
	}
	
	private OrderAddress getSuggestedAddress() {
		return this.getCurrentAddressReview().getSuggestedAddress();
	}
	
	@Override
	protected void destroyView() {
		if (this.view != null) { this.view.dispose(); }
		this.view = null;
		// Also clears the reference held by the base class, so the disposed shell is not reused.
		this.setView(this.view);
	}
}
