/*
 * Builds a Developer cascade menu on a given menu bar and routes each item to a public method of
 * this controller. Those methods act on the order buffer, item data and table, the PDF saver pool
 * size, the library folder preference, the log dumps folder, the shared developer console and
 * license checks. Random order creation and the license checks run as background tasks. Two check
 * items feed state back out: keepPages is a public field, and smartSearchPopoverTransient is read
 * through its getter. getInstance keeps one instance and returns it on every call.
 */
package com.selsavio.ui;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.ItemDataTable;
import com.selsavio.data.OrderBuffer;
import com.selsavio.orders.RandomOrderFactory;
import com.selsavio.registration.LicenseCheck;
import com.selsavio.util.Native;

import java.io.File;
import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class DeveloperMenuController {

	private static DeveloperMenuController instance;
	
	/**
	 * Public flag read directly by other code; it follows the Keep Jasper Pages check item, and
	 * both start unchecked, that is false.
	 */
	public boolean keepPages;
	/**
	 * Starts true to match the check item's initial selection; where that item is not built it
	 * simply stays true.
	 */
	private boolean smartSearchPopoverTransient = true;
	
	/**
	 * Lazily creates the instance on the first call and returns the same one afterwards.
	 */
	public static DeveloperMenuController getInstance(){
		if(instance == null){
			instance = new DeveloperMenuController();
		}
		return instance;
	}
	
	/**
	 * Builds the developer only menu.
	 * @param menuBar
	 * @param shell
	 */
	public void buildMenu(Menu menuBar, Shell shell){
		MenuItem devItem = new MenuItem(menuBar, SWT.CASCADE);
		devItem.setText("&Developer");
		// Drop-down menus are created on the shell and then attached to their cascade item.
		final Menu devMenu = new Menu(shell, SWT.DROP_DOWN);
		devItem.setMenu(devMenu);
		
		MenuItem rndOrders = new MenuItem(devMenu, SWT.PUSH);
		rndOrders.setText("New Random Orders");
		rndOrders.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					devNewRandomOrders();
				}
			});
		
		MenuItem rndWeights = new MenuItem(devMenu, SWT.PUSH);
		rndWeights.setText("Fill in Random Weights");
		rndWeights.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				fillRandomWeights();
			}
		});
		
		MenuItem poolSize = new MenuItem(devMenu, SWT.CASCADE);
		poolSize.setText("Print/PDF Pool Size");
		final Menu poolSizeMenu = new Menu(shell, SWT.DROP_DOWN);
		poolSize.setMenu(poolSizeMenu);
		
		MenuItem p1 = new MenuItem(poolSizeMenu, SWT.PUSH);
		p1.setText("1");
		// Each pool size item stores its size as an Integer in its widget data; handleSetPoolSize
		// casts that data back, so any item wired to it needs such data.
		p1.setData(1);
		p1.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent event){
				handleSetPoolSize(event);
			}
		});
		
		MenuItem p2 = new MenuItem(poolSizeMenu, SWT.PUSH);
		p2.setText("2");
		p2.setData(2);
		p2.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				handleSetPoolSize(e);
			}
		});
		
		MenuItem p3 = new MenuItem(poolSizeMenu, SWT.PUSH);
		p3.setText("3");
		p3.setData(3);
		p3.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				handleSetPoolSize(e);
			}
		});
		
		// This local item shares its name with the keepPages field; the handler sets the field
		// from the clicked widget, not from this variable.
		MenuItem keepPages = new MenuItem(devMenu, SWT.CHECK);
		keepPages.setText("Keep Jasper Pages");
		keepPages.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					devKeepPages(e);
				}
			});
		
		// Built only on Mac; on other platforms the flag keeps its initial true.
		if(CoreUtil.isMac()){
			final MenuItem smartSearchPopoverTransientItem = new MenuItem(devMenu, SWT.CHECK);
			smartSearchPopoverTransientItem.setText("Saved Search Popover Transient");
			// Checked at start so the item agrees with the field's true default.
			smartSearchPopoverTransientItem.setSelection(true);
			smartSearchPopoverTransientItem.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					smartSearchPopoverTransient = smartSearchPopoverTransientItem.getSelection();
				}
			});
		}
		
		MenuItem setNewLibraryLocation = new MenuItem(devMenu, SWT.PUSH);
		setNewLibraryLocation.setText("Set New Library Location...");
		setNewLibraryLocation.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				setNewLibraryLocation();
			}
		});
		
		MenuItem clearCache = new MenuItem(devMenu, SWT.PUSH);
		clearCache.setText("Clear Order Cache");
		clearCache.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				clearOrderCache();
			}
		});
		
		MenuItem showDeveloperConsole = new MenuItem(devMenu, SWT.PUSH);
		showDeveloperConsole.setText("Developer Console");
		showDeveloperConsole.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e){
					showDeveloperConsole();
				}
			});
		
		MenuItem revealLogDumps = new MenuItem(devMenu, SWT.PUSH);
		revealLogDumps.setText("Reveal Log Dumps");
		revealLogDumps.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				revealLogDumps();
			}
		});
		
		// simulation menu for licensing
		MenuItem licenseSimulation = new MenuItem(devMenu, SWT.CASCADE);
		licenseSimulation.setText("License Simulation");
		final Menu licenseSimulationMenu = new Menu(shell, SWT.DROP_DOWN);
		licenseSimulation.setMenu(licenseSimulationMenu);
		
		// simulate an invalid license key
		MenuItem simulateInvalidKey = new MenuItem(licenseSimulationMenu, SWT.PUSH);
		simulateInvalidKey.setText("Simulate Invalid License Key");
		simulateInvalidKey.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				simulateInvalidLicenseKey();
			}
		});
		
		// simulate a license server down
		MenuItem simulateLicenseServerDown = new MenuItem(licenseSimulationMenu, SWT.PUSH);
		simulateLicenseServerDown.setText("Simulate License Server Down");
		simulateLicenseServerDown.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				simulateLicenseServerDown();
			}
		});
		
		// manually invoke license check flow
		MenuItem simulateLicenseCheck = new MenuItem(licenseSimulationMenu, SWT.PUSH);
		simulateLicenseCheck.setText("Do License Check (periodic step)");
		simulateLicenseCheck.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				doLicenseCheckPeriodicStep();
			}
		});
	}
	
	public void devNewRandomOrders() {
		// Runs as a background task: 100 orders are generated from one Random and each is saved
		// through the order buffer with the true flag.
		new BackgroundTask("New Random Orders") {
			@Override
			public Object call() throws Exception{
				Random rnd = new Random();
				for (int i = 0;i < 100; i++) {
					OrderBuffer.getInstance().saveOrder(RandomOrderFactory.generateRandomOrder(rnd), true);
				}
				return null;
			}
		}.start();
	}
	
	public void setNewLibraryLocation(){
		DirectoryDialog directoryDialog = new DirectoryDialog(MainFrame.getShell());
		directoryDialog.setMessage("Choose New ReadyShipper Library Location Folder");
		// The dialog opens at the current library folder.
		directoryDialog.setFilterPath(Application.getLibraryFolder());
		
		String fileName = directoryDialog.open();
		// Null means the dialog was cancelled.
		if(fileName == null) return;
		
		File file = new File(fileName);
		// Only an existing directory is stored, as its absolute path; any other choice is ignored
		// without a message.
		if (file.exists() && file.isDirectory()) {
			Application.setLibraryFolderPreference(file.getAbsolutePath());
		}
	}
	
	public void fillRandomWeights(){
		ItemDataList.getInstance().devAddRandomWeights();
		// After the item data changes, the table is told its data changed so views showing it
		// refresh.
		ItemDataTable.getInstance().fireTableDataChanged();
	}
	
	public void handleSetPoolSize(@NotNull SelectionEvent event){
		// The cast to Integer holds for the 1, 2 and 3 items built in buildMenu.
		PDFSaver.devOverrideSetPoolSize((Integer)event.widget.getData());
	}
	
	public void devKeepPages(SelectionEvent event){
		// Reads the check state from the clicked item, so the field follows each toggle.
		keepPages = ((MenuItem)event.widget).getSelection();
	}
	
	public void clearOrderCache(){
		OrderBuffer.getInstance().devClearCache();
	}
	
	public void revealLogDumps() {
		// The folder path goes through File and is handed to openURL to open the folder.
		Native.openURL(new File(CoreUtil.getLogDumpsFolder()).toString());
	}
	
	public void showDeveloperConsole(){
		DeveloperConsole.getSharedConsole().show();
	}
	
	/**
	 * dev menu, simulate an invalid key by flipping a boolean
	 */
	public void simulateInvalidLicenseKey() {
		new Task() {
			@Override
			public Object call() throws Exception {
				// The simulation instance gets its invalid-key flag set and then runs one check,
				// inside a background task.
				LicenseCheck.getSimulationInstance().setSimulateVerifyKeyInvalid(true).run();
				return null;
			}
		}.asBackgroundTask().start();
	}
	
	public void simulateLicenseServerDown() {
		new Task() {
			@Override
			public Object call() throws Exception {
				// Same pattern with the server-down flag.
				LicenseCheck.getSimulationInstance().setSimulateVerifyKeyServerDown(true).run();
				return null;
			}
		}.asBackgroundTask().start();
	}
	
	/**
	 * dev menu, run the periodic license check step
	 */
	public void doLicenseCheckPeriodicStep() {
		new Task() {
			@Override
			public Object call() throws Exception {
				// Runs the regular instance rather than the simulation instance.
				LicenseCheck.getInstance().run();
				return null;
			}
		}.asBackgroundTask().start();
	}

	public boolean isSmartSearchPopoverTransient() {
		return smartSearchPopoverTransient;
	}
}
