/*
 * Connects a SettingsWindow to a module and handles its buttons, sign-up link, banner and subtotal
 * check box. initView creates the window, wires the listeners, subscribes to rate changes, fills
 * the widgets from the module and then hands the window to setView. destroyView removes that same
 * rate listener, undoing the subscription made in initView.
 */
package com.selsavio.shipsurance.ui;

import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.util.Native;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class SettingsWindowController extends ShellController {
	
	private SettingsWindow view;
	private final ShipsuranceModule module; 
	
	public SettingsWindowController(Shell parent, ShipsuranceModule module) {
		super("Shipsurance Settings");
		setParent(parent);
		this.module = module;
	}
		
	/**
	 * The callback does not touch widgets itself; it queues the refresh through
	 * SwtThread.asyncExec, and view is read only when the runnable runs.
	 */
	public class RatesUpdatedListener implements PropertyChangeListener	{
		@Override public void propertyChange(PropertyChangeEvent evt) {
			SwtThread.asyncExec(new Runnable() {
				@Override public void run() {
					view.refreshRates();
				}
			});
		}
	}
	
	/**
	 * A single instance is kept in a field so destroyView can remove the exact object that
	 * initView added.
	 */
	@NotNull public RatesUpdatedListener ratesUpdatedListener = new RatesUpdatedListener();	
		
	@Override protected void initView() {
		view = new SettingsWindow(getParent(), SWT.SHELL_TRIM);		
		// setModel must come before viewFromModel below, which reads the model.
		view.setModel(module);
		view.getClose().addSelectionListener(new SelectionAdapter() { 
			@Override public void widgetSelected(SelectionEvent e) {
				close();
			}
		});
		view.getSave().addSelectionListener(new SelectionAdapter() { 
			@Override public void widgetSelected(SelectionEvent e) {
				save();
			}
		});
		view.getFreeSignUp().addSelectionListener(new SelectionAdapter() { 
			@Override public void widgetSelected(SelectionEvent e) {
				freeSignUp();
			}
		});
		// The banner is a Label rather than a button, so it uses a raw MouseUp listener; both it
		// and the link open the sign-up page.
		view.getBannerLabel().addListener(SWT.MouseUp, new Listener() {
			@Override public void handleEvent(Event e) {
				freeSignUp();
			}
		});
		view.getIncludeTotalSaleAsInsuranceValue().addSelectionListener(new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) {
				includeTotalSaleAsInsuranceValueChanged();
			}
		});
		module.getShipsuranceInsurance().getRates().addPropertyChangeListener(ratesUpdatedListener);
		view.viewFromModel();
		setView(view);
	}
	
	@Override public void close() {
		view.dispose();
	}
	
	public void save() {		
		view.save();
		// The rates are refreshed after saving, so the table reflects the settings just written.
		view.refreshRates();
	}
	
	public void freeSignUp() {
		// Passes a fixed sign-up address to Native.openURL.
		Native.openURL("http://www.shipsurance.com/selsavio");		
	}


	public void includeTotalSaleAsInsuranceValueChanged() {
		view.updateIncludeShInTheInsuranceValue();
	}

	@Override protected void destroyView() {
		module.getShipsuranceInsurance().getRates().removePropertyChangeListener(ratesUpdatedListener);
	}
}
