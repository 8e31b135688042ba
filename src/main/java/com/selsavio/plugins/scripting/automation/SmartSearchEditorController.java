/*
 * Lets the user edit a saved search's display name and predicate in a small tool window, then
 * hands any saved change to SmartSearchManager. The static edit method closes any open editor
 * (saving its changes) and builds a new one parented to the active shell, or else the first shell.
 * It places the window to the right of the given bounds and centres it vertically on them. Save,
 * Cancel, Escape and, when the developer setting is on, deactivation all go through close. The
 * closed flag makes sure only the first of these takes effect. The static current field holds the
 * one editor that is open.
 */
package com.selsavio.plugins.scripting.automation;

import com.selsavio.orders.scripting.ScriptingProperty;
import com.selsavio.ui.DeveloperMenuController;
import com.selsavio.ui.automation.PredicateEditorBuilderImpl;

import java.util.EnumSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.predicateeditor.CompoundPredicateEditorRowTemplateBuilder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.PredicateEditor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Edits the name and the conditions of a saved search in a small window opened beside the
 * search's item in the outline. Save stores the changes; Cancel or Escape drops them. When the
 * developer setting makes the editor transient, it also saves and closes once it loses focus.
 */
public class SmartSearchEditorController {

	/**
	 * The open editor, or null. close clears it only while it still points at the closing
	 * instance, so an older editor that closes late cannot clear a newer one.
	 */
	@Nullable private static SmartSearchEditorController current;

	@NotNull private final SmartSearch smartSearch;
	@NotNull private final Shell shell;
	@NotNull private final Text nameText;
	@NotNull private final PredicateEditor predicateEditor;
	/**
	 * Set by the first call to close, so later Save, Escape or deactivation events on the same
	 * editor do nothing.
	 */
	private boolean closed;

	private SmartSearchEditorController(@NotNull SmartSearch smartSearch, @NotNull Shell parent) {
		this.smartSearch = smartSearch;

		shell = new Shell(parent, SWT.TOOL | SWT.RESIZE);
		shell.setText("Edit Saved Search");
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		shell.setLayout(layout);

		new Label(shell, SWT.NONE).setText("Name:");
		nameText = new Text(shell, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.setText(smartSearch.getDisplayName());

		predicateEditor = new PredicateEditor(shell, SWT.NONE);
		GridData editorData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		editorData.widthHint = 520;
		predicateEditor.setLayoutData(editorData);
		predicateEditor.addRowTemplate(new CompoundPredicateEditorRowTemplateBuilder()
				.withCompoundTypes(EnumSet.allOf(PredicateEditor.CompoundPredicateType.class)).build());
		PredicateEditorBuilderImpl builder = new PredicateEditorBuilderImpl(predicateEditor);
		// ORDER's template is added ahead of the templates of allProperties.
		ScriptingProperty.ORDER.addRowTemplateToPredicateEditor(builder);
		for (ScriptingProperty p : ScriptingProperty.allProperties()) {
			p.addRowTemplateToPredicateEditor(builder);
		}
		// The template set is fixed here, and only after that is the stored search text loaded
		// into the rows.
		predicateEditor.setRowTemplates();
		predicateEditor.setPredicateWithFormat(smartSearch.getRawSearchText());
		predicateEditor.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.layout(true, true);
				// Passing the current width and SWT.DEFAULT for the height lets the window grow or
				// shrink to fit rows that were added or removed, without changing its width.
				shell.setSize(shell.computeSize(shell.getSize().x, SWT.DEFAULT));
			}
		});

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		buttons.setLayout(new GridLayout(2, true));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close(false);
			}
		});
		Button save = new Button(buttons, SWT.PUSH);
		save.setText("Save");
		save.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		save.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				close(true);
			}
		});
		// Pressing Return in the window activates Save.
		shell.setDefaultButton(save);

		shell.addListener(SWT.Traverse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					// Clearing doit stops SWT's own Escape handling, which would close the shell
					// outside close(); close(false) then drops the changes and clears current.
					event.doit = false;
					close(false);
				}
			}
		});
		if (DeveloperMenuController.getInstance().isSmartSearchPopoverTransient()) {
			shell.addListener(SWT.Deactivate, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// The close is deferred until after the deactivate event has been handled. If
					// the editor was already closed by then, the guard in close makes this run a
					// no-op.
					shell.getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							close(true);
						}
					});
				}
			});
		}
	}

	/**
	 * Opens the editor for the search beside the given bounds, which are in the coordinates of
	 * the control under the mouse (the outline the search was picked in). An editor already open
	 * is closed first, keeping its changes.
	 */
	public static void edit(@Nullable SmartSearch smartSearch, @NotNull Rectangle bounds) {
		// The open editor is saved and closed before the null check, so passing a null search
		// still closes it.
		if (current != null) {
			current.close(true);
		}
		if (smartSearch == null) {
			return;
		}
		Display display = Display.getCurrent();
		Shell parent = display.getActiveShell();
		if (parent == null && display.getShells().length > 0) {
			parent = display.getShells()[0];
		}
		// With no shell at all, nothing opens; any earlier editor has already been closed and
		// current cleared.
		if (parent == null) {
			return;
		}
		SmartSearchEditorController controller = new SmartSearchEditorController(smartSearch, parent);
		current = controller;

		Control reference = display.getCursorControl();
		// Maps the bounds from the coordinates of the control under the cursor to display
		// coordinates. When no control is under the cursor, the bounds are used as they are.
		Rectangle onDisplay = reference != null ? display.map(reference, null, bounds) : bounds;
		controller.shell.pack();
		Point size = controller.shell.getSize();
		// Example: onDisplay (100, 200, 150, 20) with a packed height of 300 gives x 250 and y 200
		// + 10 - 150 = 60, so the window's middle lines up with the middle of the item.
		controller.shell.setLocation(onDisplay.x + onDisplay.width, onDisplay.y + onDisplay.height / 2 - size.y / 2);
		controller.shell.open();
		controller.nameText.setFocus();
	}

	private void close(boolean saveChanges) {
		// The disposed check also covers a shell that was closed some other way.
		if (closed || shell.isDisposed()) {
			return;
		}
		closed = true;
		if (current == this) {
			current = null;
		}
		if (saveChanges) {
			String name = nameText.getText().trim();
			// A blank or all-whitespace name keeps the old display name, but the predicate text is
			// always written.
			if (!name.isEmpty()) {
				smartSearch.setDisplayName(name);
			}
			smartSearch.setRawSearchText(predicateEditor.getPredicate().predicateFormat());
		}
		shell.dispose();
		// The manager is called only after current is cleared and the shell disposed. Anything
		// reacting to its notification therefore sees no open editor, and a nested call to edit
		// does not close this one again.
		if (saveChanges) {
			SmartSearchManager.getInstance().updateSmartSearch(smartSearch);
		}
	}
}
