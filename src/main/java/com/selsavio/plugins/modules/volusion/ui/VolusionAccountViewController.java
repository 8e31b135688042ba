/*
 * Binds a Volusion account's settings to its SWT form and writes each edit straight back to the
 * account. The view is built lazily on the first createView call. It is filled from the account
 * and only then wired, and it resets itself on dispose so the next createView builds a fresh one.
 * Edits to the order URL store the URL and start a validation, while every other control saves the
 * whole form together with the shipping service map. A CSV shipping table can be imported on a
 * background task whose completion is queued back through SwtThread.
 */
package com.selsavio.plugins.modules.volusion.ui;

import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.plugins.modules.volusion.VolusionAccount;
import com.selsavio.plugins.modules.volusion.VolusionAccountValidate;
import com.selsavio.plugins.modules.volusion.VolusionShippingMapper;
import com.selsavio.registration.accounts.AccountAliasViewController;
import com.selsavio.registration.accounts.AccountSettingsController;
import com.selsavio.registration.accounts.ValidateAccountTaskController;
import com.selsavio.ui.help.HelpController;
import com.selsavio.util.gui.FeedbackLabel;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SStandardDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public class VolusionAccountViewController extends AccountSettingsController<VolusionAccount> {
	/**
	 * Built in initView once the view exists, so results appear on the view's feedback label; the
	 * delayer variant is used because saveCredentials calls validate on every keystroke in the URL
	 * field.
	 */
	private ValidateAccountTaskController	validateController;

	/**
	 * Null until initView runs and again after the widget is disposed; the import callback checks
	 * it for that reason.
	 */
	@Nullable
	private VolusionAccountView	view;
	
	public VolusionAccountViewController(VolusionAccount account) {
		super(account);
	}

	@Override
	public Composite createView(Composite parent) {
		// A view is built only once; later calls return the same composite until disposal resets
		// the field.
		if( view == null ) {
			initView(parent);
		}
		
		return view;
	}
	
	private void fillInData() {
		view.orderUrl.setText( account.getOrderUrl().toString("") );
		view.orderStatuses.setText( account.getOrderStatusesToImport().toString("") );
		view.chkBoxImportBoxDimensions.setSelection( account.getImportBoxDimensions() );
		view.chkBoxAutoDropShip.setSelection( account.shouldAutoDropShip() );
		view.comboImportInMessage.select( account.getImportInMessagePreference() );
	}
	
	private void deactivateView() {
		saveData();
	}
	
	@Override
	protected void destroyView() {
		view = null;
	}
	
	@Override
	protected void initView(Composite parent) {
		setView( new VolusionAccountView(parent, SWT.NONE) );
		
		new AccountAliasViewController( account, view.accountNameText );
		
		validateController = new ValidateAccountTaskController( view.getFeedbackLabel() ).withDelayer();
	}

	private void wireEvents() {
		view.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				destroyView();
			}
		});
		
		view.helpLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doHelpLinkClicked();
			}
		});
		
		view.shippingTableLabelDecorator.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doShippingTableHelpLink();
			}
		});
		
		// Only the URL runs validation; other controls go through saveData, which never touches
		// the URL.
		view.orderUrl.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				saveCredentials();
			}
		});
		
		view.orderStatuses.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				saveData();
			}
		});
		
		view.chkBoxAutoDropShip.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		
		view.chkBoxImportBoxDimensions.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		
		view.comboImportInMessage.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				saveData();
			}
		});
		
		view.btnShippingTableImport.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doShippingTableImport();
			}
		});

	}
	
	private void doHelpLinkClicked() {
		String help = CoreUtil.readStringFromJar(
				VolusionAccountViewController.class,
				"help.html");
		
		HelpController.showHelpText("Volusion Module Set-up",
				help, view.getShell());
	}
	
	private void doShippingTableHelpLink() {
		String help = CoreUtil.readStringFromJar(VolusionAccountViewController.class,"shipping-table-help.html");
		
		HelpController.showHelpText("Volusion Module Shipping Table", help, view.getShell());
	}

	public void setView(VolusionAccountView volusionAccountView) {
		this.view = volusionAccountView;
		
		// Filling must come before wireEvents, so the initial setText calls fire no Modify
		// listener; reversed, the URL listener would run before validateController exists.
		fillInData();
		wireEvents();
	}
	
	/**
	 * Copies every form value, not just the one that changed, then persists the shipping service
	 * map, so any edit also saves that map; the statuses text is trimmed, and an unselected combo
	 * yields -1 as SWT returns.
	 */
	public void saveData() {
		account.setOrderStatusesToImport( DBString.of(view.orderStatuses.getText().trim()) );
		account.setImportBoxDimensions( view.chkBoxImportBoxDimensions.getSelection() );
		account.setAutoDropShip( view.chkBoxAutoDropShip.getSelection() );
		account.setImportInMessagePreference(view.comboImportInMessage.getSelectionIndex() );
		account.saveVolusionShipServiceMap();
	}
	
	private void saveCredentials() {
		// The URL is stored untrimmed, then validated from the stored value.
		account.setOrderUrl( DBString.of(view.orderUrl.getText()) );
    	
		validateController.validate(new VolusionAccountValidate(account.getOrderUrl().toString(null)));
	}
	
	 
	private void doShippingTableImport() {
	    SFileDialog fc = new SFileDialog(
	      "com.selsavio.plugins.modules.volusion.ui.VolusionAccountViewController", 
	       MainFrame.getShell(), 
	       SWT.OPEN);
	    
	    fc.setText( "Import Volusion Shipping Table in CSV" );
	    fc.setFilterNames( new String[] { "Volusion Shipping Table CSV File", "All Files (*.*)" } );
	    fc.setFilterExtensions( new String[] { "*.csv", "*.*" } );
	    
	    final String fn = fc.open();
	    // Null means the dialog was cancelled.
	    if( fn == null || fn.length() <= 0 )
	    	return;
	    
	    String filename = fn;
	    
	    // A chosen name that is not an existing file and lacks the extension gets ".csv" appended,
	    // e.g. "rates" becomes "rates.csv", even when "All Files" was the filter.
	    if( filename.length() > 0 && !filename.endsWith(".csv") && !new File(filename).exists() ) {
	    	filename += ".csv";
	    }
	    
	    // For example, "C:\data\rates.csv" becomes "C:/data/rates.csv" before reaching the mapper.
	    filename = filename.replace( "\\", "/" );
	  
	    BackgroundTask bt = new VolusionShippingMapper(filename,
	    		account.getVolusionShipServicesInstance()).asBackgroundTask();
	    // The callback defers its work to SwtThread.asyncExec so widgets and dialogs are touched
	    // from that queue; by then the view may have been disposed.
	    bt.done = new DoneMethod() {
			@Override
			public void done() {
		    	SwtThread.asyncExec(new Runnable() {
					@Override
					public void run() {
			    		if( view != null && !view.isDisposed() )
			    			view.setImportCsvFeedback(FeedbackLabel.FeedbackStatus.NONE);

						SStandardDialog.displayMessageDialog( "Volusion Shipping Table has been successfully imported into ReadyShipper", false );
						
						// With a view present, saveData stores the form and the freshly imported
						// map; otherwise only the map is saved.
						if( view != null )
							saveData();
						else
							account.saveVolusionShipServiceMap();
					}
		    	});
			}
	    };
	    
	    bt.start();
	    
	    // Marks the import as in progress after the task has started; the done callback later
	    // resets the label to NONE.
	    SwtThread.asyncExec(new Runnable() {
			@Override
			public void run() {
	    		view.setImportCsvFeedback(FeedbackLabel.FeedbackStatus.IN_PROGRESS);
			}
    	});	    
	}
	
}
