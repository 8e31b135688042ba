/*
 * Keeps a list of view controllers, seeded with four singletons, and applies window operations
 * such as restore, bounds reset and close to those that are ShellControllers. Off Mac it also
 * filters every KeyDown on the display, so main-menu accelerators still work while another window
 * is active. Those keys are matched against the main frame's menu bar and fire the matching item's
 * Selection listeners.
 */
package com.selsavio.base;

import com.selsavio.controllers.ShellController;
import com.selsavio.controllers.ViewController;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.ui.createorder.CreateOrderController;
import com.selsavio.ui.diagnostic.DiagnosticController;
import com.selsavio.ui.messageconsole.MessageConsole;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WindowManager implements Listener
{
	private static WindowManager instance;
	/**
	 * Order matters: getBestController returns the first active match, or otherwise the last match
	 * in this list.
	 */
	ArrayList<ViewController> controllers = new ArrayList<ViewController>();
	
	private WindowManager()
	{
		controllers.add(MainFrame.getInstance());
		controllers.add(CreateOrderController.getInstance());
		controllers.add(DiagnosticController.getInstance());
		controllers.add(MessageConsole.getInstance());
		
		if (!CoreUtil.isMac()) {
			// A display filter sees key events for every widget before they are delivered.
			SwtThread.getDisplay().addFilter(SWT.KeyDown, this);
		}
	}
	
	public void handleEvent(@NotNull Event event)
	{
		if (event.type != SWT.KeyDown) return;
		
		// Only dispatch main menu accelerators while the main frame is not active.
		if (MainFrame.getInstance().isActive()) return;
		
		MenuItem acceleratedItem = getAcceleratedItem(event, MainFrame.getShell().getMenuBar());
		if (acceleratedItem != null) {
			acceleratedItem.notifyListeners(SWT.Selection, event);
			// Clearing doit keeps the key from also reaching the focused widget.
			event.doit = false;
		}
	}
	
	@Nullable
	public static MenuItem getAcceleratedItem(Event event, @Nullable Menu menu)
	{
		if (menu == null) return null;
		MenuItem foundItem = null;
		MenuItem[] items = menu.getItems();
		lp: for (MenuItem item : items) {
			if (!item.isEnabled()) continue;
			
			Menu subMenu = item.getMenu();
			if (isAccelarator(event, item.getAccelerator())) {	
				foundItem = item;
				break;
			}
			foundItem = getAcceleratedItem(event, subMenu);
			if (foundItem != null) break lp;
		}
		return foundItem;
	}
	
	/**
	 * Normalizes the key to SWT's accelerator encoding, which is modifiers plus an uppercase
	 * character. Ctrl+S arrives as character 19, and 19 + 64 = 83 ('S'). A lowercase 's' (115)
	 * becomes 83. A key with no character, such as a function key, uses keyCode.
	 */
	public static boolean isAccelarator(Event event, int matchAccelerator)
	{
		// ONLY HANDLES ASCII so far.
		
		int character = event.character;
		if (character == 0) {
			character = event.keyCode;
		} else if (0 <= character && character <= 31) { // Control-whatever
			if ((event.stateMask & SWT.CTRL) != 0) character += 64;
		} else if ('a' <= character && character <= 'z') { // Lower case to upper case
			character -= 32;
		}
		
		// Drops mouse-button bits from stateMask, which would otherwise break equality.
		int modifiers = (event.stateMask & SWT.MODIFIER_MASK);
		int accelerator = modifiers + character;
		return accelerator == matchAccelerator;
	}
	
	public static WindowManager getInstance()
	{
		// The first call builds the list and, off Mac, calls SwtThread.getDisplay, which may start
		// the SWT thread.
		if (instance == null) {
			synchronized(WindowManager.class) {
				if (instance == null) {
					instance = new WindowManager();
				}
			}
		}
		return instance;
	}
	
	public void restoreWindows() {
		for (ViewController controller : controllers) {
			if (controller instanceof ShellController) {
				((ShellController) controller).restore();
			}
		}
	}
	
	public void resetWindows()
	{
		for (ViewController controller : controllers)
			if (controller instanceof ShellController)
				((ShellController) controller).resetViewBounds();
	}
	
	public void addController(ViewController controller)
	{
		controllers.add(controller);
	}
	
	/**
	 * Closes every active, closable shell controller, not just the first.
	 */
	public void closeActive()
	{
    for (ViewController controller : controllers) {
      if (controller instanceof ShellController == false) continue;

      ShellController shellController = (ShellController) controller;
      if (!shellController.isActive()) continue;
      if (!shellController.isClosable()) continue;
      
      shellController.close();
    }
	}
  
  public ArrayList<ViewController> getControllers() {
    // Returns the live list, so callers' changes alter what this manager iterates.
    return controllers;
  }
  
  public ViewController getBestController(Class<?> clazz)
  {
  	// Example: with matches [A inactive, B active, C inactive], B is returned; with none active,
  	// C; with no matches, null.
  	ViewController nonActive = null;
    for (ViewController controller : controllers) {
    	if (!clazz.isAssignableFrom(controller.getClass())) continue;
    	if (controller.isActive()) return controller;
    	nonActive = controller;
    }
    return nonActive;
  }
  
  public ArrayList<ViewController> getControllers(Class<?> clazz) {
  	ArrayList<ViewController> result = new ArrayList<ViewController>(); 
    for (ViewController controller : controllers) {
    	if (!clazz.isAssignableFrom(controller.getClass())) continue;
    	result.add(controller);
    }
    return result;
  }
}
