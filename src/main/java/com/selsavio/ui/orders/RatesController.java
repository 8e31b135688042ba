/*
 * Keeps a rates panel in step with the selected order box and its order. A box choice sets the
 * order through setInterestedBox, and each refresh runs later on the SWT thread. The refresh fills
 * the order-rates table, with the order's ship type preselected, then the box-rates table and the
 * status label. Order-change notifications drop the shown order's rates. Rate-change notifications
 * refresh the view, but only between setActive and setNotActive, which add and remove that
 * subscription. Picking a rate applies its order change, and the two status links open the
 * zip-code inspector or the shipping module's account settings.
 */
package com.selsavio.ui.orders;

import com.selsavio.base.SwtThread;
import com.selsavio.base.WindowManager;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.notificationcenter.Notification;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.Rate;
import com.selsavio.cordage.orders.RatesInfo;
import com.selsavio.cordage.orders.ShipType;
import com.selsavio.cordage.plugins.ShippingModule;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.RatesConstants;
import com.selsavio.orders.OrderBoxService;
import com.selsavio.orders.OrderService;
import com.selsavio.orders.RateService;
import com.selsavio.orders.WeightRatesInfoService;
import com.selsavio.ui.messageconsole.CoreLinkHandler;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.gui.FeedbackLabel.FeedbackStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RatesController  extends ViewController {
	private final RatesComposite view;
	
	/**
	 * Null together with order when no box is selected; a refresh then clears the panel.
	 */
	@Nullable
	private OrderBox orderBox;
	private Order order;
	/**
	 * Guards setActive and setNotActive so the rate-change observer is added once and removed only
	 * when it was added.
	 */
	private boolean active = false;
	
	public RatesController(RatesComposite ratesComposite) {
		super("com.selsavio.ui.orders.Rates");
		
		this.view = ratesComposite;
		setView(ratesComposite);
		
		// Lives as long as the view; the dispose listener removes it.
		NotificationCenter.defaultCenter().addObserver(this,
				"handleOrderDidChange", "OrderDidChangeNotification", null);
		
		view.getOrderRates().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleRateSelected();
			}
		});
		
		view.getReloadLink().addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				handleReload();
			}
		});
		
		view.addListener(SWT.Dispose, new Listener() {

			@Override
			public void handleEvent(Event e) {
				handleDispose();
			}
		});
		
		// The two status-label links are told apart only by their text, and any other link text is
		// ignored.
		view.getStatusLabel().addLinkHandler(new Listener() {

			@Override
			public void handleEvent(Event event) {
				if (event.text != null && event.text.equals(RatesConstants.POSTAL_CODE_LINK_LABEL))
					handleSetPostalCode();
				else if (event.text != null && event.text.equals(RatesConstants.CONFIGURE_ACCOUNT_LINK_LABEL)) {
					handleConfigureNewAccount();
				}
			}
		});
		
		WindowManager.getInstance().addController(this);
	}

	private void handleDispose() {
		// Removing with no notification name drops every subscription of this controller,
		// including the rate-change one if the tab is still active.
		NotificationCenter.defaultCenter().removeObserver(this);
	}
	
	private void trackRatesChangeEvent() {
		NotificationCenter.defaultCenter().addObserver(this,
				"orderRatesHasChanged", "OrderRatesDidChangeNotification", null);
	}
	
	/**
	 * Removes only the rate-change subscription; the order-change observer stays until dispose.
	 */
	private void disableRatesChangeEvent() {
		NotificationCenter.defaultCenter().removeObserver(
				this, "OrderRatesDidChangeNotification", null);
	}
	
	public void enteredTab() {
		// Subscribes before refreshing, so a rate-change notice that follows this refresh's work
		// is not missed.
		trackRatesChangeEvent();
		updateView();	
	}

	public void leftTab() {
		disableRatesChangeEvent();
	}
	
	/**
	 * Calling setActive twice subscribes once, because the second call finds active already true.
	 */
	public void setActive() {
		if (!active) {
			enteredTab();
		}
		
		active = true;
	}

	public void setNotActive() {
		if (active) {
			leftTab();
		}
		
		active = false;
	}
	
	private void handleRateSelected() {
		Rate selectedRate = view.getOrderRates().getSelectedRate();
		// Only rates carrying an order change do anything; other selections leave the order as is.
		if (selectedRate != null && selectedRate.getOrderChange() != null)
			RateService.applyOrderChange(order, selectedRate.getOrderChange());
	}
	
	@CallbackTarget
	public void handleOrderDidChange(Notification aNotification) {		
		// The notification object is an order id; only a change to the order shown here clears its
		// rates.
		if (currentOrderWasChanged((Long)aNotification.getObject())) {
			OrderService.clearOrderRates(order);
		}
	}
	
	@CallbackTarget
	public void orderRatesHasChanged(@NotNull Notification notification) {
		if (currentOrderWasChanged((Long) notification.getObject())) {
			updateView();
		}
	}
	
	private boolean currentOrderWasChanged(Long id) {
		// False whenever no order is set, so notifications are ignored while the panel is empty.
		return order != null && order.getTrueIdLong() == id;
	}

	private void updateView() {

		// The runnable reads order and orderBox when it runs, not when queued, so several quick
		// calls may each refresh with the latest box.
		SwtThread.asyncExec(new Runnable() {

			@Override
			public void run() {
				// The order, the box and the box's own order must all be present, or both tables
				// and the status are cleared.
				if (order != null && orderBox != null && orderBox.getOrder() != null) {
					// Comes before getRatesToDisplay, which reads the order's rates state to pick
					// what is shown.
					OrderService.getOrRequestRates(order);
					
					RatesInfo orderRates = OrderService.getRatesToDisplay(order);
					ShipType preselectShipType = OrderService.getModulesShipType(order);
					RatesInfo flatRates = OrderBoxService.getRatesToDisplay(orderBox);
						
					showRates(orderRates, preselectShipType, flatRates);
				}
				else
					clear();
				
				// Height is adjusted after both filling and clearing.
				view.adjustHeight();
			}
		});
		
	}
	
	private void showRates(RatesInfo rates, ShipType selected, RatesInfo boxRates) {
		// The async refresh can run after the view is disposed, so it stops here.
		if (view.isDisposed())
			return;
		
		view.getOrderRates().showRates(rates, selected);
		// Box rates never get a preselected ship type.
		view.getBoxRates().showRates(boxRates, null);
		
		// Predefined infos are shared states found with equals: RETRIEVING shows its description
		// as in progress, ERROR or WARNING show getErrors as an error, and others show the
		// description with no status.
		if (rates.isPredefined()) {
			FeedbackStatus status = FeedbackStatus.NONE;
			String message = rates.getDescription();
			
			if (RatesInfo.RETRIEVING.equals(rates)) 
				status = FeedbackStatus.IN_PROGRESS;
			else if (RatesInfo.ERROR.equals(rates) || RatesInfo.WARNING.equals(rates)) {
				status = FeedbackStatus.ERROR;
				message = rates.getErrors();
			}
			
			view.setStatusText(status, message);
		} else {
			// For real order rates the status comes from the box rates; when box rates exist but
			// carry no weight info, the previous status text stays.
			if (boxRates.isRatesAvailable() && boxRates.getWeightInfo() != null) {
				view.setStatusText(FeedbackStatus.NONE,
						"Based on selected box " +
						WeightRatesInfoService.getWeightRatesInfoString(boxRates.getWeightInfo()));
			} else if (!boxRates.isRatesAvailable()) {
				view.setStatusText(FeedbackStatus.ERROR, "No rates available for this box. Check box weight and shipping options.");
			}
		}
		
	}
	
	private void clear() {
		if (view.isDisposed()) return;
		
		view.getOrderRates().removeAll();
		view.getBoxRates().removeAll();
		view.setStatusText(FeedbackStatus.NONE, "");
	}
	
	public void setInterestedBox(OrderBox selectedOrderBox) {
		// A null box resets both fields and queues a refresh even while hidden, so the panel
		// clears.
		if (selectedOrderBox == null) {
			this.order = null;
			this.orderBox = null;
			updateView();
		} else {
			OrderBox old = this.orderBox;
			// A hidden view keeps its previous box and that box's order, so the order rates and
			// box rates shown always stay of the box that was visible.
			if (view.isVisible()) {
				this.orderBox = selectedOrderBox;
				this.order = selectedOrderBox.getOrder();
			}
			
			// Reference comparison: while the view is hidden neither box nor order is replaced, so
			// no refresh is queued until a box of a visible view differs.
			if (this.orderBox != old) {
				updateView();
			}
		}
	}
	
	private void handleReload() {
		// Reload only clears the order's cached rates; with no order it does nothing.
		if (order != null)
			OrderService.clearOrderRates(order);
	}
	
	private void handleSetPostalCode() {
		// Builds an inspector link to the zip row under the order's Ship To section and opens it.
		String path = CoreLinkHandler.getInspectLink(order, "Ship To/class:OrderInspectorRowAddressLineZip");
		LinkHandler handler = new LinkHandler();
		handler.handleLink(path);
	}
	
	private void handleConfigureNewAccount() {
		if (order != null) {
			ShippingModule shippingModule = OrderService.getShippingModule(order);
			// An unknown module has no account settings to show.
			if (!shippingModule.isUnknown())
				shippingModule.showAccountSettings();
		}
	}
}
