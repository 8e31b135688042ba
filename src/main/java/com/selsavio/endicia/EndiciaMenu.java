/*
 * Builds a cascading menu entry under a given parent menu and fills its drop-down with push items
 * for buying postage, creating an end-of-day SCAN form, changing the pass phrase, opening two
 * fixed web pages in the system browser and opening account settings. Each item's selection
 * listener calls one private handler. The postage and pass-phrase handlers first ask the module
 * whether it is configured, showing an error dialog if not and otherwise handing off to the
 * module's UI provider. getMenu returns the built drop-down so a plugin UI can hand it back to its
 * caller.
 */
package com.selsavio.endicia;

import com.selsavio.cordage.endicia.EndiciaShipModule;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SStandardDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class EndiciaMenu {
	/**
	 * The drop-down attached to the cascade item; it is the only object callers get back through
	 * getMenu.
	 */
	private final Menu	menu;
	private final EndiciaShipModule	module;

	public EndiciaMenu(@NotNull Menu parent, final EndiciaShipModule module) {
		this.module = module;

		Shell shell = parent.getShell();

		//  ENDICIA MENU
		MenuItem endiciaMenuItem = new MenuItem(parent, SWT.CASCADE);
		endiciaMenuItem.setText("Endicia");

		// The drop-down is created on the parent's shell rather than on the parent menu, since
		// SWT's Menu constructor for a DROP_DOWN menu takes a shell; setMenu then links it to the
		// cascade item.
		menu = new Menu(shell, SWT.DROP_DOWN);
		endiciaMenuItem.setMenu(menu);

		final MenuItem buyPostageMenuItem = new MenuItem(menu, SWT.PUSH);
		buyPostageMenuItem.setText("Buy Postage");
		buyPostageMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doShowBuyPostageDialog();
			}
		});

        MenuItem generateForm;
        generateForm = new MenuItem( menu, SWT.PUSH );
		generateForm.setText( "Create End of Day SCAN Form");
		generateForm.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doGenerateScanForm();
			}
		});

        MenuItem changePassPhrase;
        changePassPhrase = new MenuItem( menu, SWT.PUSH );
		changePassPhrase.setText( "Change Pass Phrase");
		changePassPhrase.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doShowPassPhraseDialog();
			}
		});

        MenuItem goToEndiciaOnline;
        goToEndiciaOnline = new MenuItem( menu, SWT.PUSH );
        goToEndiciaOnline.setText("Endicia Online");
        goToEndiciaOnline.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRedirectToEndiciaOnline();
            }
        });

        // Separators split the items into three groups: the account actions and online page, the
        // usage plan, and settings.
        new MenuItem( menu, SWT.SEPARATOR );


        MenuItem goToEndiciaPlans;
        goToEndiciaPlans = new MenuItem( menu, SWT.PUSH );
        goToEndiciaPlans.setText("Select Usage Plan");
        goToEndiciaPlans.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doRedirectToEndiciaPlans();
            }
        });
        
        new MenuItem( menu, SWT.SEPARATOR );

        final MenuItem settings = new MenuItem( menu, SWT.PUSH );
		settings.setText("Settings");
		settings.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Reaches the module through its singleton accessor rather than the module passed
				// to the constructor.
				EndiciaShipModule.instance().showAccountSettings();
			}
		});

	}

	private void doShowBuyPostageDialog() {
		if (module.isConfigured()) {
			// Assumes the provider is an EndiciaShippingModuleUI; a provider of any other type
			// would throw ClassCastException here.
			EndiciaShippingModuleUI bp = (EndiciaShippingModuleUI)module.getShippingModuleUIProvider();
			bp.showBuyPostageDialog();
		}
		else{
			// Without account information the dialog is never opened, and only this error is
			// shown.
			SStandardDialog.displayErrorDialog("You must enter your account information before you can buy postage.", false);
		}
	}

	private void doShowPassPhraseDialog() {
		if (module.isConfigured()) {
			EndiciaShippingModuleUI bp = (EndiciaShippingModuleUI)module.getShippingModuleUIProvider();
			bp.showChangePassPhraseDialog();
		}
		else {
			SStandardDialog.displayErrorDialog("You must enter your account information before you can change your pass phrase!", true);
		}
	}

    private void doRedirectToEndiciaOnline() {
		// Native.openURL hands the fixed address to the system browser; nothing in the menu
		// depends on the result.
		Native.openURL( "https://www.endicia.com/endicia-usa/account/login.cfm" );
	}

	private void doRedirectToEndiciaPlans() {
		Native.openURL("http://www.vendor.example/Endicia-Plans.html");
	}

	private void doGenerateScanForm() {
		// There is no isConfigured check here, so the UI provider receives the module whatever its
		// configuration state.
		EndiciaShippingModuleUI bp = (EndiciaShippingModuleUI)module.getShippingModuleUIProvider();
		bp.generateScanForm(module);
	}

	public Menu getMenu() {
    	return menu;
    }

}
