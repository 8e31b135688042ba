/*
 * Owns the one SWT Display and runs its event loop on a single thread. That thread is the caller's
 * own thread in main and launchInDebugEnvironment, or a thread that getInstance starts on first
 * use. Static helpers send work to that display, and each reaches it through getDisplay and
 * getInstance, so the first call from anywhere can start the thread. The static instance and its
 * display field are the shared state. run keeps dispatching until the display is disposed or
 * nulled, restarting after crashes, and dispose then releases resources.
 */
package com.selsavio.base;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.util.BackgroundThread;
import com.selsavio.ui.plugins.PluginsController;
import com.selsavio.util.Native;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*------------------------------------------------------------------------------
            Creates and runs the SWT event loop.
------------------------------------------------------------------------------*/
public class SwtThread extends Thread implements BackgroundThread
{
	@Nullable private Display display = null;
	   
	/**
	 * Read without a lock in getInstance; being volatile, a thread that sees it also sees the
	 * writes made before it was assigned.
	 */
	@Nullable private static volatile SwtThread instance = null;
		
	private static final boolean SLEAK = false;
	
	/**
	 * Set only by launchInDebugEnvironment; when true, run skips Native.platformSetup.
	 */
	public static boolean debugMode = false;
	
	public static void main(final String[] args)
  {
  	Application.initLogging();
  	
  	if (Application.isHeadless())
  		throw new IllegalStateException("SWT disabled.");
  	
  	assert(!Application.isHeadless());
  	
    Display.setAppName("ReadyShipper");
    
    // The instance and display exist before the application thread starts, so its getInstance
    // calls find them and start no second SWT thread.
    SwtThread newInstance = new SwtThread();
    instance = newInstance;
    newInstance.createDisplay();
    
    Thread application = new Thread("Application") {
    	public void run() {
    		Application.sharedMain(args);
    	}
    };
    System.out.println("Application.start");
    application.start();
    
    // Runs the event loop on the main thread and returns only when the display is null or
    // disposed.
    newInstance.run();
     
    newInstance.dispose();
  }
	   
   /** This method will run the SWT thread as the current thread! */
   public static void launchInDebugEnvironment(Runnable action) {
    debugMode = true;
     
    SwtThread newInstance = new SwtThread();
    instance = newInstance;
    newInstance.createDisplay();
    
    // Queued rather than run directly, so the action first executes inside the event loop started
    // below.
    asyncExec(action);
    
   	System.out.println("SwtTread.run");
   	newInstance.run();
    
   	System.out.println("Main exit");
    newInstance.dispose();
    
    // Exits the process even if other non-daemon threads are still running.
    System.exit(0);
   }  

	private SwtThread() { }
 
	@NotNull
  public static SwtThread getInstance()
  {
  	if (Application.isHeadless())
  		throw new IllegalStateException("SWT disabled.");
  	
		SwtThread result = instance;
		if (result == null)
		{
			synchronized(SwtThread.class)
			{
				// Double-checked locking: only one thread builds the SWT thread, and others then
				// read the published instance.
				if (instance == null)
        {
					SwtThread newInstance = new SwtThread();
          newInstance.start();
          
          // The display is created inside run on the new thread, which makes it that display's UI
          // thread; this polls every 20 ms with no time limit and ignores interrupts.
          while (newInstance.display == null)
          {
          	try {
							Thread.sleep(20);
						} catch (InterruptedException ignore) { }
          }
          // Published only after the display exists, so callers never receive an instance without
          // one.
          instance = newInstance;
        }
				result = instance;
			}
		}
		
		assert(result != null);
    return result;
	}
	
	public synchronized static void _destroy()
	{
		final SwtThread previousInstance = instance;
		if (previousInstance != null)
		{
			final Runnable disposeRunnable = new Runnable()
			{
				public void run() 
				{
					previousInstance.dispose();
					instance = null;
				}
			};

			// Disposal runs on the SWT thread because SWT requires a display to be disposed by its
			// own thread.
			SwtThread.syncExec(disposeRunnable);
		}
	}
	
	public void dispose()
	{
		SWTResourceManager.dispose();
		
		if (display != null)
		{
			display.dispose();
			// Nulling the field ends run's dispatch loop and makes later getDisplay calls throw
			// AssertionError.
			display = null;
		}
	}
	
	public static boolean hasStarted() {
		return instance != null;
	}

	/**
	 * Waits for the specified task to complete, dispatching its turn to SWT as it waits.
	 */
	public static void waitForTask(@NotNull final BackgroundTask task) {
		// Blocking the SWT thread would freeze the UI, so events are pumped here; when none are
		// pending, task.finish(20) is called instead of display.sleep, and isDone is checked
		// again.
		if (isThisThread()) {
			Display display = getDisplay();
			while (!task.isDone()) {
				// No events can be pumped once the display is gone, so it falls back to a plain
				// blocking finish.
				if (display.isDisposed()) {
					task.finish();
					return;
				}
				if (!display.readAndDispatch()) {
					task.finish(20);
				}
			}
		} else {
			task.finish();
		}
	}
	
	protected void openDocument(@NotNull Event anEvent) {
		PluginsController.openModules(new String[] { anEvent.text });
	}
  
	protected void createDisplay() {
    setPriority(MAX_PRIORITY);

		DeviceData data = new DeviceData();
		
		Display newDisplay = new Display(data);
		Listener openCallback = new Listener() {
			public void handleEvent(@NotNull Event event) {
				openDocument(event);
			}
		};
    // SWT reports documents opened through the operating system as OpenDocument events, with the
    // file name in event.text.
    newDisplay.addListener(SWT.OpenDocument, openCallback);
		
		display = newDisplay;
    Display.setAppName("ReadyShipper");
	}
	
  public void run()
  {
  	// The display is still null only when the thread was started by getInstance; creating it here
  	// ties it to this thread.
  	if (display == null) createDisplay();
  	
  	if (!debugMode)
  		Native.platformSetup();

  	// An exception or error escaping an event handler ends the inner loop; it is reported, logged,
  	// and after 50 ms the loop restarts unless the display is gone.
  	while (true)
  	{
  		try {
  			while (true)
  			{
  		  	if (display == null || display.isDisposed())
  		  		break;
  		  	
  		  	if (!display.readAndDispatch()) 
          {
            display.sleep();
          }
  			}
  		} catch (Exception e) {
  			UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  			if (uncaughtExceptionHandler != null) {
  				uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
  			} else {
  				e.printStackTrace();
  			}
  		} catch (Error e) {
  			UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
  			if (uncaughtExceptionHandler != null) {
  				uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
  			} else {
  				e.printStackTrace();
  			}
  		}
  		
  		if(display == null || display.isDisposed())
  			break;
  		
      org.apache.log4j.Logger.getLogger(SwtThread.class).error("SwtThread cycling due to crash.");
  		
  		try { 
  			Thread.sleep(50); 
  		} catch (InterruptedException ignore) { }
    }
      
    return;
  }

	@NotNull
  public static Display getDisplay() {
  	Display result = getInstance().display;
  	if (result == null) throw new AssertionError("Swt Thread failed to start.");
    return result;
  }
  
  public static void syncExec(Runnable runnable)
  {	
  	try {
  		getDisplay().syncExec(runnable);
  	} catch (SWTException e) {
  		// Only device-disposed errors are swallowed, so calls arriving during shutdown are logged;
  		// any other SWT error is rethrown.
  		if (e.code != SWT.ERROR_DEVICE_DISPOSED) throw e;
  		org.apache.log4j.Logger.getLogger(SwtThread.class).warn("Ignoring syncExec call after SWT was disposed", e);
  	}
  }
	    
  public static void asyncExec(Runnable runnable)
  {
  	// Display.asyncExec on a disposed display throws, so the runnable is dropped instead.
  	if (getDisplay().isDisposed()) return;
  	getDisplay().asyncExec(runnable);
  }

	public static void blockUntilDisposed(@NotNull Widget widget)
	{
		while (!widget.isDisposed()) {
			// Nested event loop; readAndDispatch works only on the display's thread, so callers
			// must already be on it.
			if (!getDisplay().readAndDispatch()) { getDisplay().sleep(); }
		}
	}
	
	public static boolean isThisThread()
	{
		// Returns false when headless instead of throwing as getDisplay would; otherwise it may
		// start the SWT thread.
		if (Application.isHeadless())
			return false;
		
		return (getDisplay().getThread() == Thread.currentThread());
	}

	@NotNull
	public static Runnable asyncRunnable(@NotNull final Runnable realCallback)
	{
		// Whatever thread runs the wrapper only queues realCallback and does not wait for it.
		return new Runnable() {
			public void run() {
				asyncExec(new Runnable() {
					public void run() {
						realCallback.run();
					}
				});
			}
		};
	}
	
	@Override
	public void syncTaskExec(Runnable runnable) { SwtThread.syncExec(runnable); }

	public void asyncTaskExec(Runnable runnable) { SwtThread.asyncExec(runnable); }
}
