/*
 * Runs the singleton recipe list window: initView builds the shell, wires table and button
 * listeners, and subscribes update to plugin-reload, recipe-list and recipe-change notifications,
 * while destroyView disposes the shell and drops those subscriptions. update rebuilds the table
 * from RecipeManager, keeps that list in recipes, and stores each Recipe as its row's data so
 * selection handlers can map rows back to recipes. Button handlers import, export, create and
 * delete recipes through RecipeManager and Recipe.saveRecipe, and a row's checkbox toggles whether
 * that recipe runs automatically.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.base.Application;
import com.selsavio.base.MainFrame;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.notificationcenter.NotificationCenter;
import com.selsavio.cordage.util.CallbackTarget;
import com.selsavio.util.LengthValidator;
import com.selsavio.util.gui.SFileDialog;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.jetbrains.annotations.Nullable;

public class RecipeDialogController extends ShellController {

	// logger instance
	private static Logger log = Logger.getLogger(RecipeDialogController.class);

	// static instance
	private static RecipeDialogController instance;

	@Nullable
	private RecipeDialogShell view;
	/**
	 * Snapshot from the last update in table row order; doNewRecipe looks up the new recipe's row
	 * index here.
	 */
	private Recipe[] recipes;

	// Private constructor
	private RecipeDialogController() {
		super("com.selsavio.plugins.scripting.RecipeDialog");
	}

	// get thread-safe instance
	public static synchronized RecipeDialogController getInstance() {
		// Created lazily under the class lock, so every caller shares one controller.
		if (instance == null) {
			instance = new RecipeDialogController();
		}
		return instance;
	}

	public void initView() {

		this.view = new RecipeDialogShell(MainFrame.getShell(), SWT.SHELL_TRIM);
		this.view.getTable().clearAll();

		this.view.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				handleClose(e);
			}
		});
		
		// This listener and the SWT.Selection listener below both fire on a row click; this one
		// only refreshes button states, the other handles checkbox toggles.
		this.view.getTable().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				refresh();
			}
		});
		
		// A double-click opens the editor for the first selected row.
		this.view.getTable().addListener(SWT.MouseDoubleClick, new Listener() {
			@Override
			public void handleEvent(Event e) {
				doEditRecipe();
			}
		});
		
		this.view.getTable().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleTableSelection(event);
			}
		});

		this.view.getImportButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doImportRecipe();
			}
		});
		
		this.view.getNewButton().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doNewRecipe();
			}
		});
		
		this.view.getRemoveButton().addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				doRemoveRecipes();
			}
		});
		
		this.view.getExportButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				doExportRecipes();
			}
		});

		// The notification center calls update by method name, which is why update carries
		// @CallbackTarget; destroyView removes these observers.
		NotificationCenter.defaultCenter().addObserver(this, "update",
				"PluginDidReloadNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "update",
				"RecipeListDidChangeNotification", null);
		NotificationCenter.defaultCenter().addObserver(this, "update",
				Recipe.RecipeDidChangeNotification, null);
		update();

		setView(this.view);
	}

	public void setDefaultViewBounds() {
		super.setDefaultViewBounds();
		// Fixed 650x300; in debug mode the shell is centred with a null parent instead of the main
		// shell.
		view.setSize(650, 300);
		if (!SwtThread.debugMode) {
			SGuiUtil.centerShellRelative((Shell) this.controlledView, MainFrame.getShell());
		} else {
			SGuiUtil.centerShellRelative((Shell) this.controlledView, null);
		}
	}

	protected void destroyView() {
		view.dispose();
		view = null;
		
		// Unsubscribes so later notifications no longer call update once the view is gone.
		NotificationCenter.defaultCenter().removeObserver(this);
		
		setView(view);
	}

	private void doEditRecipe() {
		Recipe[] recipes = getSelectedRecipes();
		if (recipes.length == 0) {
			return;
		}
		// When several rows are selected, only the first recipe is edited.
		showRecipeEditorFor(recipes[0]);
	}

	private void showRecipeEditorFor(Recipe aRecipe) {
		// The editor is a shared singleton, so setting the recipe replaces whatever it was
		// showing.
		RecipeEditorController.getInstance().setRecipe(aRecipe);
		RecipeEditorController.getInstance().setVisible(true);
	}

	private Recipe[] getSelectedRecipes() {
		TableItem[] items = view.getTable().getSelection();
		// Returns an empty array rather than null so callers can loop without checks.
		if (items == null || items.length == 0) {
			return new Recipe[0];
		}
		Recipe[] r = new Recipe[items.length];
		for (int i = 0; i < items.length; i++) {
			// Relies on update having stored the Recipe as each row's data.
			r[i] = (Recipe) items[i].getData();
		}
		return r;
	}

	private void handleTableSelection(Event e) {
		// Plain row selections are ignored; only checkbox clicks carry SWT.CHECK in detail.
		if (e.detail != SWT.CHECK) {
			return;
		}
		if (e.item.getData() != null) {
			Recipe aRecipe = (Recipe) e.item.getData();
			// Toggles from RecipeManager's current state rather than reading the item's checked
			// state.
			aRecipe.setAutomatic(!aRecipe.isAutomatic());
		}
	}

	private void doImportRecipe() {
		SFileDialog sd = new SFileDialog(
				"com.selsavio.ui.importmapdialog.ImportMapController.doInstallMap",
				this.view, SWT.OPEN);
		sd.setText("Import Recipe");
		sd.setFilterNames(new String[] { "ReadyShipper Recipe Files" });
		sd.setFilterExtensions(new String[] { "*.rsrec" });
		// A null name means the dialog was cancelled and nothing happens.
		String fileName = sd.open();
		if (fileName != null) {
			boolean success = false;
			try {
				// A false return and an IOException both end in the same error dialog; the
				// exception is also logged.
				success = RecipeManager.getInstance().installRecipe(fileName);
			} catch (IOException e) {
				log.error(e, e);
			}
			if (!success) {
				Application.getSharedApplication().displayErrorDialog(
						"Unable to install the specified recipe.", false);
				return;
			}
		}
	}

	private void doExportRecipes() {
		Recipe[] recipes = getSelectedRecipes();
		DirectoryDialog d = new DirectoryDialog(this.view, SWT.OPEN);
		d.setText("Export Selected Recipe(s) To Directory");
		d.setMessage("Choose target directory where to save recipe(s).");
		String targetDir = d.open();
		if (targetDir == null) {
			return;
		}
		int successes = 0;
		for (Recipe aRecipe : recipes) {
			// Named by getFileName, which gives the .rsrec extension the import filter looks for.
			File targetFile = new File(targetDir, aRecipe.getFileName());
			if (targetFile.exists()) {
				boolean replaceTarget = 
						SStandardDialog.displayConfirmDialog(
								String.format("File '%s' already exists in target directory do you want to replace it?", 
								targetFile.getName())) == SWT.YES; 
				// Declining a replacement stops the whole export: later recipes are skipped and
				// the summary message is not shown.
				if (!replaceTarget) {
					return;
				}
			}
			try {
				Recipe.saveRecipe(aRecipe, targetFile);
				successes += 1;
			} catch (IOException e) {
				log.error(e, e);
				// A failed save is reported and the loop continues; successes counts only written
				// files, e.g. three selected with one failure reports 2.
				Application.getSharedApplication().displayErrorDialog("Unable to save recipe in target directory: " + e.getMessage(), false);
			}
		}
		SStandardDialog.displayMessageDialog(String.format("%d recipe(s) saved successfully to %s.", successes, targetDir), false);
	}

	private void doRemoveRecipes() {
		Recipe[] someRecipes = getSelectedRecipes();
		if (SStandardDialog.displayConfirmDialog("Are you sure you want to delete "
				+ someRecipes.length + " recipe(s)?") != SWT.YES) {
			return;
		}
		for (Recipe aRecipe : someRecipes) {
			// Deletion stops at the first failure, leaving earlier recipes deleted and update not
			// called.
			if (!RecipeManager.getInstance().deleteRecipe(aRecipe)) {
				String msg = "Unable to delete recipe '" + aRecipe.getName() + "'.";
				log.error(msg);
				SStandardDialog.displayErrorDialog(msg);
				return;
			}
		}
		update();
	}

	private void doNewRecipe() {
		Recipe newRecipe = new Recipe();
		InputDialog dlg = new InputDialog(this.view, "Create Recipe",
				"Enter a name for the new recipe.", "Unnamed", new LengthValidator(1, 128));
		boolean created = false;
		// Each pass reopens the name dialog; the loop ends on a successful save, a cancel in
		// either dialog, or a save error.
		while (dlg.open() == Window.OK) {
			String name = dlg.getValue();
			if (RecipeManager.getInstance().containsRecipeWithName(name)) {
				int confirmation = SStandardDialog.displayConfirmDialog("A recipe with this name already exists. Replace it?");
				// Cancel abandons creation, No returns to the name dialog, and Yes falls through
				// to save over the existing recipe of that name.
				if (confirmation == SWT.CANCEL) {
					return;
				} else if (confirmation == SWT.NO) {
					continue;
				}
			}
			// The same object is reused across retries; only its name changes.
			newRecipe.setName(name);
			try {
				RecipeManager.getInstance().saveRecipe(newRecipe);
			} catch (IOException e) {
				log.error(e, e);
				SStandardDialog.displayErrorDialog("Unable to create recipe.");
				return;
			}
			created = true;
			break;
		}
		// the name dialog was cancelled, nothing was created
		if (!created) {
			return;
		}
		update();
		// equals compares names only, so this finds the row whose recipe has the new name.
		int i = ArrayUtils.indexOf(this.recipes, newRecipe);
		view.getTable().select(i);
		showRecipeEditorFor(newRecipe);
	}

	@CallbackTarget
	public void update() {
		// The table and recipes are replaced inside the posted Runnable, not during this call.
		SwtThread.asyncExec(new Runnable() {

			@Override
			public void run() {
				recipes = RecipeManager.getInstance().getRecipes();
				// All rows are rebuilt, which clears the selection; refresh then sets the buttons
				// to match.
				view.getTable().removeAll();
				for (Recipe recipe : recipes) {
					TableItem item = new TableItem(view.getTable(), SWT.NONE);
					// The checkbox mirrors RecipeManager's automatic flag for the recipe.
					item.setChecked(recipe.isAutomatic());
					item.setText(new String[]{recipe.getName(), recipe.getDescription()});
					item.setData(recipe);
				}
				refresh();
			}
		});
	}
	
	private void refresh() {
		// Remove and export are enabled only while at least one row is selected.
		view.getRemoveButton().setEnabled(view.getTable().getSelectionCount() > 0);
		view.getExportButton().setEnabled(view.getTable().getSelectionCount() > 0);
	}
}
