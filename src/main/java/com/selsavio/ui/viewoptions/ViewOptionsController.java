/*
 * Abstract controller for a modal dialog with one check box for each view option the subclass
 * offers. initView creates the shell, ticks each option found in the active list, and stores the
 * option on its check box. OK gathers the ticked options, passes them to setActiveViewOptions and
 * hides the dialog. Cancel and closing the window only hide it.
 */
package com.selsavio.ui.viewoptions;

import com.selsavio.base.MainFrame;
import com.selsavio.controllers.ShellController;
import com.selsavio.util.gui.SGuiUtil;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

public abstract class ViewOptionsController extends ShellController{

	/**
	 * The shell is held per controller, so each controller keeps its own reference; a newer
	 * initView replaces only that controller's older one.
	 */
	private ViewOptionsShell view = null;

	public abstract class ViewOption{
		public abstract String getName();
		
		/**
		 * Options with equal names are equal, so the active list can hold different instances from
		 * the available list. Null or a non-ViewOption gives false.
		 */
		public boolean equals(@Nullable Object obj) {
			if(obj == null) return false;
			if(!(obj instanceof ViewOptionsController.ViewOption)) return false;
			return getName().equals(((ViewOption) obj).getName());
		}
	}
	
	private Button[] optionChecks;
	private Shell parent;		

	public ViewOptionsController(Shell parent) {
		super("com.ui.viewoptions.ViewOptionsController");

		// A null parent falls back to the main frame's shell, which is also what
		// setDefaultViewBounds centers on.
		if(parent != null)	this.parent = parent;
		else				this.parent = MainFrame.getShell();
	}
	
	protected abstract ArrayList<ViewOption> getAvailableViewOptions();
	protected abstract ArrayList<ViewOption> getActiveViewOptions();

	@Override
	protected void initView() {
		view = new ViewOptionsShell(parent, SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.PRIMARY_MODAL);

		setView(view);

		ArrayList<ViewOption> available = getAvailableViewOptions();

		// The array is sized to the available options, and i walks it in step with the loop.
		optionChecks = new Button[available.size()];

		int i=0;
		for(ViewOption option : available) {
			optionChecks[i] = new Button(view.getCheckBoxComposite(), SWT.CHECK);
			optionChecks[i].setText( option.getName() );
			// contains relies on ViewOption.equals, so a match is made by name.
			if(getActiveViewOptions().contains(option)) {
				optionChecks[i].setSelection(true);
			}
			// Storing the option as widget data lets doOk map each ticked box back to its option.
			optionChecks[i].setData(option);
			i++;
		}

		view.getOkButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e){
				doOk();
			}
		});

		view.getCancelButton().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCancel();
			}
		});

		// Closing the window is handled like Cancel, so the ticked choices are discarded.
		view.addListener(SWT.Close, new Listener() {
			@Override
			public void handleEvent(Event e){
				doCancel();
			}
		});
	}

	@Override
	protected void destroyView() {
		if (view != null)
			view.dispose();

		// The view reference is cleared even when no shell was created.
		setView(null);
	}

	@Override
	public void setDefaultViewBounds() {
		// initView must have run first. The shell is packed to its preferred size and then
		// centered on the parent.
		view.pack();
		SGuiUtil.centerShellRelative(view, parent);
	}

	private void doCancel () {
		setVisible(false);
	}
	
	protected abstract void setActiveViewOptions(ArrayList<ViewOption> options);

	
	
	private void doOk(){
		ArrayList<ViewOption> selected = new ArrayList<ViewOption>();
		
		// The selected list follows the order of getAvailableViewOptions. It is empty when nothing
		// is ticked, and that empty list is still passed on.
		for (Button check : optionChecks) {
			if(check.getSelection())
				selected.add( (ViewOption) check.getData() );
		}
		
		setActiveViewOptions(selected);
		
		setVisible(false);
	}
}
