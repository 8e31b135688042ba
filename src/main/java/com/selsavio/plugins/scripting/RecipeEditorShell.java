/*
 * Lays out the recipe editor: name and description fields, three trigger checkboxes and a priority
 * field on top, a vertical split with the script source above a read-only message pane, and Test
 * and Save buttons at the bottom right. Every widget is built in the constructor and held in a
 * final field. The shell attaches no listeners of its own and exposes the widgets through getters
 * for another class to read, fill and wire up.
 */
package com.selsavio.plugins.scripting;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class RecipeEditorShell extends Shell {
	@NotNull private final Text nameText;
	private final Text descriptionText;
	private final Text sourceText;
	private final Button saveButton;
	private final Composite composite;
	private final SashForm sashForm;
	private final Text messagesText;
	private final Button testButton;
	private final Button btnOnImport;
	private final Button btnBeforeShipping;
	private final Button btnAfterShipping;
	private final Label lblPriority;
	private final Text priorityText;
	
	/**
	 * Standalone preview that runs the usual SWT event loop until the window is disposed.
	 */
	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			RecipeEditorShell shell = new RecipeEditorShell(display);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public RecipeEditorShell(Display display) {
		super(display, SWT.SHELL_TRIM);
		// Four columns: a label plus a field spanning three in the name and description rows, then
		// label, checkboxes, label and field in the triggers row.
		final GridLayout gridLayout = new GridLayout(4, false);
		gridLayout.marginWidth = 10;
		gridLayout.marginHeight = 10;
		setLayout(gridLayout);

		final Label lblName = new Label(this, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText("Name:");

		nameText = new Text(this, SWT.BORDER);
		final GridData gd_nameText = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		// The width hint sets a small preferred width, while fill and grab still stretch the field
		// to the shell's width.
		gd_nameText.widthHint = 90;
		nameText.setLayoutData(gd_nameText);
		
		Label lblDescription = new Label(this, SWT.NONE);
		GridData gd_lblDescription = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_lblDescription.horizontalIndent = 5;
		lblDescription.setLayoutData(gd_lblDescription);
		lblDescription.setText("Description:");

		descriptionText = new Text(this, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		
		Label lblTrigger = new Label(this, SWT.NONE);
		lblTrigger.setText("Triggers:");
		
		Composite triggerComposite = new Composite(this, SWT.NONE);
		triggerComposite.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 1, 1));
		// One column per checkbox keeps Import, Ship and Post Ship on a single row.
		triggerComposite.setLayout(new GridLayout(3, false));
		
		btnOnImport = new Button(triggerComposite, SWT.CHECK);
		btnOnImport.setText("Import");
		
		btnBeforeShipping = new Button(triggerComposite, SWT.CHECK);
		btnBeforeShipping.setText("Ship");
		
		btnAfterShipping = new Button(triggerComposite, SWT.CHECK);
		btnAfterShipping.setText("Post Ship");
		
		lblPriority = new Label(this, SWT.NONE);
		lblPriority.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblPriority.setText("Priority:");
		
		priorityText = new Text(this, SWT.BORDER);
		getPriorityText().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// The split grabs all spare space, so it is what grows with the window; its hints ask for
		// a preferred size of 600 by 400 pixels.
		sashForm = new SashForm(this, SWT.VERTICAL);
		final GridData gd_sashForm = new GridData(SWT.FILL, SWT.FILL, true, true, 6, 1);
		gd_sashForm.heightHint = 400;
		gd_sashForm.widthHint = 600;
		sashForm.setLayoutData(gd_sashForm);

		// Multi-line with both scroll bars and no wrapping, so long script lines scroll sideways;
		// the font is fixed at 12 points.
		sourceText = new Text(sashForm, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		sourceText.setFont(SWTResourceManager.getFont("Monaco", 12, SWT.NORMAL));

		// Read-only and wrapping, for the results a test run writes here.
		messagesText = new Text(sashForm, SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		// Equal weights split the height evenly between source and messages.
		sashForm.setWeights(new int[] {1, 1});

		composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 6, 1));
		final GridLayout gl_composite = new GridLayout(2, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite.setLayout(gl_composite);

		testButton = new Button(composite, SWT.NONE);
		// Only the Test cell grabs horizontal space and aligns right, which pushes both buttons to
		// the right edge.
		final GridData gd_testButton = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		gd_testButton.widthHint = 80;
		testButton.setLayoutData(gd_testButton);
		testButton.setText("Test");

		saveButton = new Button(composite, SWT.NONE);
		final GridData gd_saveButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1);
		gd_saveButton.widthHint = 80;
		saveButton.setLayoutData(gd_saveButton);
		saveButton.setText("Save");

		// Runs last, so the title and the 450 by 300 size are set once all children exist.
		createContents();
	}

	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		setText("Recipe Editor");
		setSize(450, 300);
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	protected Text getNameTextWithoutWarning() {
		return nameText;
	}
	protected Text getDescriptionText() {
		return descriptionText;
	}
	protected Text getSourceText() {
		return sourceText;
	}
	protected Button getSaveButton() {
		return saveButton;
	}
	protected Button getTestButton() {
		return testButton;
	}
	protected Text getMessagesText() {
		return messagesText;
	}
	protected Button getBtnOnImport() {
		return btnOnImport;
	}
	protected Button getBtnBeforeShipping() {
		return btnBeforeShipping;
	}
	protected Button getBtnAfterShipping() {
		return btnAfterShipping;
	}
	public Text getPriorityText() {
		return priorityText;
	}
}
