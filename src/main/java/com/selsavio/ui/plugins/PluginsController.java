/*
 * Runs the modules window, which lists plugins, installs module files and uninstalls plugins.
 * Files can come from a file dialog, from a drop onto the table or from openModules, which waits
 * for plugin loading. The window is built lazily and disposed on close, so view is null while it
 * is hidden, and most private methods read view as if it were open. Each install runs as a
 * BackgroundTask behind a progress dialog and returns the module name or null. Failures are shown
 * as dialogs on the window's shell through syncExec, and plugin-reload notifications rebuild the
 * list only while the window is visible.
 */
package com.selsavio.ui.plugins;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.StartupMonitor;
import com.selsavio.base.SwtThread;
import com.selsavio.cordage.base.BackgroundTask;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.plugins.InvalidPluginException;
import com.selsavio.cordage.plugins.Plugin;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.cordage.util.Debug;
import com.selsavio.plugins.DisabledModuleException;
import com.selsavio.plugins.PluginManager;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.SStandardDialog.Icon;
import com.selsavio.util.gui.SStandardDialog.Options;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PluginsController {
	private static PluginsController instance;
	
	@Nullable
	private PluginsShell view;

	
	private PluginsController() {
		// The constructor runs only through getInstance, so this observer is registered once per
		// instance.
		NotificationCenter.defaultCenter().addObserver(this,
				"handlePluginReload", "PluginDidReloadNotification", null);
	}
	
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized PluginsController getInstance() {
		if (instance == null)
			instance = new PluginsController();
		
		return instance;
	}
	
	public void setVisible(boolean visible) {
		if (visible) {
			if (view == null) initView();
			
			view.setVisible(true);
		} else {
			// Hiding disposes the shell and drops it; the next show builds a new shell with fresh
			// listeners.
			if (view != null) {
				view.dispose();
				view = null;
			}
		}
	}
	
	private void initView() {
		view = new PluginsShell(MainFrame.getShell(), SWT.CLOSE|SWT.TITLE|SWT.MAX|SWT.MIN|SWT.RESIZE);
		SGuiUtil.centerShellRelative(view, MainFrame.getShell());
		
		SGuiUtil.remember(PluginsShell.class.getName(), view);
		
		view.getCloseButton().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				doClose();
			}
		});
		
		// Closing through the title bar also goes to doClose, which disposes the shell.
		view.addListener(SWT.Close, new Listener() {
			
			@Override
			public void handleEvent(Event e) {
				doClose();
			}
		});

		// Toggling the built-in item rebuilds the list so built-in plugins appear or disappear.
		view.getShowBuiltInMenuItem().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				update();
			}
		});
		
		view.getTable().addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				updateButtons();
			}
		});
		
		view.getAddPluginButton().addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				doAddModule();
			}
		});
		
		view.getRemovePluginButton().addListener(SWT.Selection, new Listener() {
			
			@Override
			public void handleEvent(Event event) {
				doRemoveModule();
			}
		});
		
		// Lets module files be dropped straight onto the plugin table.
		final DropTarget dt = new DropTarget(view.getTable(), DND.DROP_DEFAULT|DND.DROP_MOVE|DND.DROP_COPY);
		dt.setTransfer(new Transfer[] {FileTransfer.getInstance()});
		dt.addDropListener(new DropTargetAdapter() {

			public void drop(DropTargetEvent event) {
				String[] mods = getModules(event);
				
				if (mods.length == 0) {
					// With no .rsmod files the drop is refused by setting DROP_NONE.
					event.detail = DND.DROP_NONE;
					return;
				}
				
		        Logger.getLogger("trace").info(
		        		"Module files dropped for install: " + Debug.dump(mods));
		        
		        ArrayList<String> r = new ArrayList<String>(); 
		        for (String moduleFileName: mods) {
		        	// Each file is installed with IO errors shown, so each failure gets its own
		        	// dialog.
		        	String moduleName = installModule(moduleFileName, false);
		        	if (moduleName != null)
		        		r.add(moduleName);
		        }
		        
		        // One success gets a single-name message, and several are joined. Names A and B
		        // give "A\nB\n", and the substring below trims it to "A\nB".
		        if (r.size() == 1)
		        	SStandardDialog.displayMessageDialog("Module " + r.get(0) + " successfully installed.", false);
		        else if (r.size() > 1) {
		        	String msg = "";
		        	for (String moduleName: r) {
		        		msg += moduleName + "\n";
		        	}
		        	msg = msg.substring(0, msg.length() - 1);
		        	SStandardDialog.displayMessageDialog("Successfully installed these modules:\n" + msg, false);
		        	
		        }
			}
			
			private String[] getModules(DropTargetEvent event) {
				FileTransfer ft = FileTransfer.getInstance();
				// Only file-list data is read, and anything else yields an empty array.
				if (ft.isSupportedType(event.currentDataType) && event.data != null) {
					ArrayList<String> r = new ArrayList<String>();
					String[] fileList = (String[]) event.data;
					for (String file: fileList) {
						// Extension check is case-insensitive, so "X.RSMOD" is accepted.
						if (file.toLowerCase().endsWith(".rsmod")) {
							r.add(file);
						}
					}
					return r.toArray(new String[r.size()]);
				}
				
				return new String[0];
			}
		});

		
		update();
	}

	private void doAddModule() {
		SFileDialog fc = new SFileDialog(PluginsController.class.getName(), MainFrame.getShell(), SWT.OPEN);
		fc.setText("Install ReadyShipper Module");
		fc.setFilterNames(new String[]{"ReadyShipper Modules","All Files (*.*)"});
		fc.setFilterExtensions(new String[]{"*.rsmod","*.*"});
		String filename = fc.open();
		
		// A cancelled dialog returns null, so nothing is installed.
		if (filename != null && filename.length() > 0) {
			if (installModule(filename, false) != null)
				SStandardDialog.displayMessageDialog("The module was successfully installed.", true);
		}
	}
	
	/**
	 * @param hideIOError don't display ioerror if any
	 * @return null if there are problems
	 */
	private String installModule(final String filename, final boolean hideIOError) {
		BackgroundTask st = new BackgroundTask("Installing Module") {
			
			@Override
			public Object call() {
				// Reset first so a failed attempt leaves no result and installModule returns null.
				result = null;
				try {
					result = PluginManager.install(filename);
				} catch (IOException e) {
					// hideIOError silences only IO failures; incompatible and disabled modules
					// still show their dialogs.
					if (hideIOError)
						return result;
					
					// syncExec runs the dialog on the UI thread and holds the background task
					// until it closes.
					SwtThread.syncExec(new Runnable() {

						public void run() {
							SStandardDialog dlg = new SStandardDialog("Error",
									e.getMessage(), Icon.ERROR, Options.OK, false);
							dlg.open(view.getShell());	
						}
					});
				} catch (InvalidPluginException e) {
					SwtThread.syncExec(new Runnable() {

						public void run() {
							SStandardDialog dlg = new SStandardDialog("Error",
									"The module you are trying to install is not compatible with this version of ReadyShipper." +
											" ReadyShipper is available in complete sets on the Updates page." +
											" Update ReadyShipper followed by every new module that you would like to use.",
									Icon.ERROR, Options.OK, false);
							dlg.open(view.getShell());	
						}
						
					});
				} catch (DisabledModuleException e) {
					SwtThread.syncExec(new Runnable() {

						public void run() {
							SStandardDialog dlg = new SStandardDialog("Error",
									"The selected module is not enabled with your current ReadyShipper license.", 
									Icon.ERROR, Options.OK, false);
							dlg.open(view.getShell());
						}
						
					});
				}
				
				return result;
			}
			
			@Override
			@NotNull
			public String getWorkTask() {
				return "Reading " + (new File(filename)).getName() + "...";
			}
		};
		
		// Blocks until the task ends; the main shell is passed only when it exists and is visible,
		// otherwise null.
		TaskProgressDialog.executeAndWait(st, true, null,
				(MainFrame.getShell() != null &&
					MainFrame.getShell().isVisible()) ?
					MainFrame.getShell() : null);

		// A non-null result is returned through toString as the installed module's name.
		return (st.getResult() != null)? st.getResult().toString(): null; 
	}

	private void update() {
		// Rebuilt from scratch each time; built-in plugins are skipped unless the menu item is
		// checked.
		view.getTable().removeAll();
		for (Plugin plugin: PluginManager.getAllPlugins()) {
			if (plugin.isBuiltIn() && !view.getShowBuiltInMenuItem().getSelection())
				continue;
			
			TableItem item = new TableItem(view.getTable(), SWT.NONE);
			item.setText(0, plugin.getName());
			item.setText(1, plugin.getDescription());
			// updateButtons and doRemoveModule read the Plugin back from this item data.
			item.setData(plugin);
		}
		
		updateButtons();
	}
	
	private void doRemoveModule() {
		int[] i = view.getTable().getSelectionIndices();
		
		// Removal needs exactly one selected row; zero or several show an error.
		if (i.length != 1) {
			Application.getSharedApplication().displayErrorDialog("No module selected.", false);
			return;
		}
		
		Plugin plugin = (Plugin)view.getTable().getItem(i[0]).getData();
		if (!PluginManager.canUninstall(plugin)) {
			Application.getSharedApplication().displayErrorDialog("The selected module can't be uninstalled.", false);
			return;
		}
		
		// The row leaves the table before uninstall is called.
		view.getTable().remove(i[0]);
		try {
			PluginManager.uninstall(plugin);
		} catch (IOException e) {
		}
	}
	
	private void updateButtons() {
		TableItem[] selItems = view.getTable().getSelection();
		// Enabled only when exactly one selected plugin can be uninstalled.
		view.getRemovePluginButton().setEnabled(selItems.length == 1 &&
				PluginManager.canUninstall((Plugin) selItems[0].getData()));
	}

	@CallbackTarget
	public void handlePluginReload() {
		// The notification may come from any thread, so the rebuild moves to the SWT thread and is
		// skipped once the window is closed or hidden.
		SwtThread.asyncExec(new Runnable() {
			public void run() {
				if (!isVisible())
					return;
				
				update();
			}
		});
	}

	private void doClose() {
		this.setVisible(false);
	}

	private boolean isVisible() {
		return view != null && !view.isDisposed() && view.isVisible();
	}
	
	public static void openModules(final String[] filenames) {
		if (!PluginManager.getInstance().isLoaded()) {
			// Before plugins finish loading, the call is queued as a startup event that calls
			// openModules again, which checks the state once more.
			StartupMonitor.addStartupEvent(new Runnable() {
				
				public void run() {
					PluginsController.openModules(filenames);
				}
			});
			
			return;
		}
		
		// The caller waits for all installs. The window opens first because install error dialogs
		// use its shell. IO errors are hidden here, and each name in the summary ends with a
		// newline.
		SwtThread.syncExec(new Runnable() {

			public void run() {
				PluginsController.getInstance().setVisible(true);
				
				String successes = "";
				for (String filename: filenames) {
					String name = PluginsController.getInstance().installModule(filename, true);
					if (name != null)
						successes += name + "\n";
				}
				if (successes.length() > 0)
					SStandardDialog.displayMessageDialog("The following modules were successfully installed:\n\n" + successes, false);
			}
		});
	}
}
