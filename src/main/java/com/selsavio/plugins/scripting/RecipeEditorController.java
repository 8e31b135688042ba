/*
 * Drives the recipe editor window by copying a Recipe into a RecipeEditorShell and, on Save or
 * Test, copying the fields back into a recipe. initView builds the shell and wires Test, Save and
 * window close to doTest, doSave and close, and update pushes currentRecipe into the widgets.
 * Saving goes through the RecipeManager singleton, which holds both the list and the files, so
 * doSave unregisters the recipe, edits it and registers it again, in that order. Testing runs the
 * edited script against a sample order and leaves the stored recipe alone.
 */
package com.selsavio.plugins.scripting;

import com.selsavio.base.Application;
import com.selsavio.base.SwtThread;
import com.selsavio.controllers.ShellController;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.orders.OrderBox;
import com.selsavio.cordage.orders.OrderItem;
import com.selsavio.cordage.plugins.automation.AutomationTrigger;
import com.selsavio.cordage.util.dbtypes.DBInt;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.util.gui.SStandardDialog;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.Nullable;
import org.python.core.PyException;

public class RecipeEditorController extends ShellController {
	private static Logger log = Logger.getLogger(RecipeEditorController.class);
	private static RecipeEditorController instance;
	
	/**
	 * Null until initView runs and again after destroyView, which is why update checks it before
	 * touching any widget.
	 */
	@Nullable RecipeEditorShell view;
	Recipe currentRecipe;
	
	protected RecipeEditorController() {
		super("com.selsavio.plugins.scripting.RecipeEditorController");
	}
	
	public static synchronized RecipeEditorController getInstance() {
		if (instance == null) {
			instance = new RecipeEditorController();
		}
		return instance;
	}

	@Override
	protected void destroyView() {
		if (view != null) {
			view.dispose();
		}
		view = null;
		setView(null);
	}

	@Override
	protected void initView()
	{
		this.view = new RecipeEditorShell(SwtThread.getDisplay());
		this.view.getTestButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doTest();
			}
		});
		this.view.getSaveButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doSave();
			}
		});
		
		// Closing the window from its frame also goes through close, the same call Save makes
		// after a successful write.
		this.view.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event e) {
				close();
			}
		});
		
		setView(view);
		// Fills the new widgets from currentRecipe, so a recipe set before the view existed shows
		// up once the view is built; update dereferences currentRecipe, so one must be set by
		// then.
		update();
	}
	
	protected void setRecipe(Recipe aRecipe) {
		this.currentRecipe = aRecipe;
		update();
	}
	
	private void update() {
		// With no live view the recipe is only stored, and its values reach the widgets on the
		// next update.
		if (view == null || view.isDisposed()) return;
		
		this.view.getNameTextWithoutWarning().setText(currentRecipe.getName());
		this.view.getDescriptionText().setText(currentRecipe.getDescription());
		this.view.getSourceText().setText(currentRecipe.getCode());
		
		this.view.getBtnOnImport().setSelection(currentRecipe.getTriggers().contains(AutomationTrigger.ON_ORDER_IMPORT));
		this.view.getBtnBeforeShipping().setSelection(currentRecipe.getTriggers().contains(AutomationTrigger.BEFORE_SHIPPING));
		this.view.getBtnAfterShipping().setSelection(currentRecipe.getTriggers().contains(AutomationTrigger.AFTER_SHIPPING));
		
		this.view.getPriorityText().setText("" + currentRecipe.getPriority());
	}
	
	private void doSave() {
		// Check if recipe with name exists.
		Recipe existing = RecipeManager.getInstance().recipeWithName(view.getNameTextWithoutWarning().getText());
		// Only a different recipe with the same name triggers the prompt; finding currentRecipe
		// itself means its name is unchanged, and nothing is asked.
		if (existing != null && existing != currentRecipe) {
			int confirmation = SStandardDialog.displayConfirmDialog("A recipe with this name already exists. Replace it?");
			// Any answer other than Cancel or No is taken as consent to replace.
			if (confirmation == SWT.CANCEL || confirmation == SWT.NO) {
				// Return so user can fix the name.
				return;
			}
			// Replace.
			RecipeManager.getInstance().removeRecipe(existing);
		}
		
		// This must run before updateRecipeFromUi. The recipe is unregistered and its file noted
		// while the file name is still derived from the old, unedited state. The old file is
		// deleted only once the recipe is written under its new name.
		final File oldFile = RecipeManager.getInstance().getRecipePath(currentRecipe);
		final boolean wasListed = RecipeManager.getInstance().removeRecipe(currentRecipe);

		// At this point, either the name is unique or user decided to overwrite the existing recipe.
		updateRecipeFromUi(currentRecipe);
		
		try {
			RecipeManager.getInstance().saveRecipe(currentRecipe);
			// The old file is removed only if the recipe was listed before and its new name gives
			// a different path; when the path is the same, saveRecipe has already written over
			// that file.
			if (wasListed && !oldFile.equals(RecipeManager.getInstance().getRecipePath(currentRecipe))) oldFile.delete();
			close();
		} catch (IOException e) {
			log.error(e, e);
			// When the write fails, a recipe that was listed is put back, now holding the edited
			// values; a recipe that was not listed stays out.
			if (wasListed) RecipeManager.getInstance().addRecipe(currentRecipe);
			Application.getSharedApplication().displayErrorDialog("Recipe could not be saved.", false);
		}
	}
	
	private void updateRecipeFromUi(Recipe aRecipe) {
		aRecipe.setName(view.getNameTextWithoutWarning().getText());
		aRecipe.setDescription(view.getDescriptionText().getText());
		
		// Turn carriage returns into newlines.
		aRecipe.setCode(view.getSourceText().getText().replaceAll("\r\n?", "\n"));
		
		// The triggers are rebuilt from scratch in a fixed order, so unchecking a box drops that
		// trigger.
		ArrayList<AutomationTrigger> newTriggers = new ArrayList<AutomationTrigger>();
		if (view.getBtnOnImport().getSelection()) newTriggers.add(AutomationTrigger.ON_ORDER_IMPORT);
		if (view.getBtnBeforeShipping().getSelection()) newTriggers.add(AutomationTrigger.BEFORE_SHIPPING);
		if (view.getBtnAfterShipping().getSelection()) newTriggers.add(AutomationTrigger.AFTER_SHIPPING);
		aRecipe.setTriggers(newTriggers);
		
		try {
			// Long.parseLong accepts no surrounding spaces or decimals, so " 5" or "5.0" keep the
			// previous priority, while "-3" is accepted.
			aRecipe.setPriority(Long.parseLong(view.getPriorityText().getText()));
		} catch (NumberFormatException e) {
			// Ignore invalid input and keep the current priority.
		}
	}
	
	private void doTest() {
		view.getMessagesText().setText("");
		
		// A throwaway recipe is filled from the form, so a test never changes currentRecipe or the
		// stored list.
		Recipe aRecipe = new Recipe();
		updateRecipeFromUi(aRecipe);
		
		// Sample order: id 101 with one box of weight 100 holding item101 with quantity 2 and
		// item202 with quantity 1.
		Order o = new Order();
		o.setId("101");
		OrderBox b = new OrderBox();
		b.setWeight(DBWeight.of(100));
		o.addBox(b);
		
		OrderItem itema = new OrderItem();
		itema.setPartNumber(DBString.of("item101"));
		itema.setQuantity(DBInt.of(2));
		b.addItem(itema);
		
		OrderItem itemb = new OrderItem();
		itemb.setPartNumber(DBString.of("item202"));
		itemb.setQuantity(DBInt.of(1));
		b.addItem(itemb);
		
		StringWriter output = new StringWriter();

		try {
			// The interpreter writes into output; destroyInterpreter runs in finally, so it is
			// torn down even when the script throws.
			aRecipe.prepareInterpreter(output);
			try {
				aRecipe.performOnOrder(o);
			} finally {
				aRecipe.destroyInterpreter();
			}
		} catch (PyException e) {
			StringWriter result = new StringWriter();
			PrintWriter pw = new PrintWriter(result);
			e.printStackTrace(pw);
			String msg = result.toString();
			
			// Cut off the Jython internals of the stack trace.
			final int jythonInternalsIndex = msg.indexOf("at org.python.core.PyException.fillInStackTrace(PyException.java");
			if (jythonInternalsIndex > 0) {
				msg = msg.substring(0, jythonInternalsIndex);
			}
			
			output.write(msg);
			log.error("Recipe test error: " + msg);
		} catch (Exception e) {
			log.error(e, e);
			if (e.getMessage() != null) {
				output.write(e.getMessage());
			} else {
				output.write("Recipe could not be run.");
			}
		}
		
		String outputString = output.toString();
		// Script output and error text share one buffer, and only an empty buffer shows the
		// success text.
		if (outputString.length() > 0) {
			view.getMessagesText().setText(outputString);
		} else {
			view.getMessagesText().setText("No errors.");
		}
	}
	
	/**
	 * Standalone harness: opens a new controller on a freshly constructed Recipe and blocks until
	 * its window is disposed.
	 */
	public static void main(String[] args) {
		SwtThread.launchInDebugEnvironment(new Runnable() {
		  public void run() {
			  RecipeEditorController controller = new RecipeEditorController();
			  
			  Recipe aRecipe = new Recipe();
			  controller.setRecipe(aRecipe);
			  controller.setVisible(true);
			  
			  SwtThread.blockUntilDisposed(controller.getView());
		  }
		});
	}
}
