/*
 * Lays out the keyed-import window on a three-column grid. The first row holds an icon beside a
 * wrapped instruction, followed by a row with the active-source name, a four-column row of from/to
 * order ID fields, and an Import button. Empty labels fill unused grid cells so that the real
 * widgets line up in the right columns. The controller sets the title and source name and reaches
 * the fields through the protected getters, while main opens the shell on its own.
 */
package com.selsavio.ui.keyedimportdialog;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class KeyedImportShell extends Shell
{
	private Label sourceLabel;
	private Button importButton;
	private Text orderNumberStart;
	private Label fromLabel;
	private Text orderNumberEnd;
	private Label toLabel;
	
	/**
	 * Standalone entry point that opens the shell on the default display and runs the event loop
	 * until the shell is disposed, printing any exception.
	 */
	public static void main(String[] args)
	{
		try
		{
			Display display = Display.getDefault();
			// The parent is null when no shell is active, which gives a top-level shell.
			KeyedImportShell shell = new KeyedImportShell(display.getActiveShell(), SWT.SHELL_TRIM);

			shell.open();
			shell.layout();
			// Dispatches pending events and sleeps when there are none, so the loop does not spin.
			while (!shell.isDisposed())
			{
				if (!display.readAndDispatch())
					display.sleep();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public KeyedImportShell(Shell shell, int style)
	{
		super(shell, style);
		createContents();
	}

	protected void createContents()
	{
		setText("Keyed Import");
		// Initial size only; the controller's setDefaultViewBounds packs the shell to its
		// preferred size.
		setSize(354, 207);

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 3;
		gridLayout.marginWidth = 15;
		gridLayout.marginHeight = 15;
		setLayout(gridLayout);

		// Only the icon sits in column one; the rows below it start with an empty label in that
		// column.
		final Label label = new Label(this, SWT.NONE);
		label.setImage(SWTResourceManager.getImage(KeyedImportShell.class, "Import_48.png"));

		final Label enterAnOrderLabel = new Label(this, SWT.WRAP);
		// The label spans the remaining two columns, and the 250-pixel width hint gives SWT.WRAP a
		// width to wrap at.
		final GridData gd_enterAnOrderLabel = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		gd_enterAnOrderLabel.widthHint = 250;
		enterAnOrderLabel.setLayoutData(gd_enterAnOrderLabel);
		enterAnOrderLabel.setText("Enter a Primary ID number to import data from your active import source.");

		// Filler for column one of the source row, under the icon.
		new Label(this, SWT.NONE);

		final Label activeSourceLabel = new Label(this, SWT.NONE);
		activeSourceLabel.setText("Active Source:");

		sourceLabel = new Label(this, SWT.NONE);
		// Placeholder text that the controller replaces with the source name.
		sourceLabel.setText("sourceLabel");
		// Filler for column one of the ID row.
		new Label(this, SWT.NONE);

		// A nested four-column grid with zero margins keeps label, field, label and field on one
		// line across columns two and three.
		final Composite compositeText = new Composite(this, SWT.NONE);
		final GridLayout compositeTextLayout = new GridLayout();
		compositeTextLayout.marginWidth = 0;
		compositeTextLayout.marginHeight = 0;
		compositeTextLayout.numColumns = 4;
		compositeTextLayout.makeColumnsEqualWidth = false;
		compositeText.setLayout(compositeTextLayout);
		final GridData compositeTextLayoutData = new GridData(SWT.LEFT, SWT.TOP, true, false, 2, 1);
		compositeText.setLayoutData(compositeTextLayoutData);

		final Label orderNumberLabelFrom = new Label(compositeText, SWT.NONE);
		orderNumberLabelFrom.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		orderNumberLabelFrom.setText("Order Id from:");

		orderNumberStart = new Text(compositeText, SWT.BORDER);
		final GridData gd_orderNumberText = new GridData(SWT.FILL, SWT.CENTER, false, false);
		orderNumberStart.setLayoutData(gd_orderNumberText);

		final Label orderNumberLabel = new Label(compositeText, SWT.NONE);
		orderNumberLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		orderNumberLabel.setText("to:");

		orderNumberEnd = new Text(compositeText, SWT.BORDER);
		final GridData gd_orderNumberEndText = new GridData(SWT.FILL, SWT.CENTER, false, false);
		orderNumberEnd.setLayoutData(gd_orderNumberEndText);

		// Two fillers push the button composite into column three of the last row.
		new Label(this, SWT.NONE);
		new Label(this, SWT.NONE);

		final Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false));
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginWidth = 0;
		gridLayout_1.marginHeight = 0;
		composite.setLayout(gridLayout_1);

		importButton = new Button(composite, SWT.NONE);
		// Making Import the default button means Enter in either field presses it.
		setDefaultButton(importButton);
		final GridData gd_importButton = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		// Adds 10 pixels of space above the button.
		gd_importButton.verticalIndent = 10;
		importButton.setLayoutData(gd_importButton);
		importButton.setText("Import");
		Native.setSizeButton(importButton, Native.BUTTON_SML);
	}

	/**
	 * Overridden as empty because SWT's default check rejects subclasses of Shell made outside
	 * SWT.
	 */
	protected void checkSubclass()
	{
	}

	protected Text getOrderNumberStart()
	{
		return orderNumberStart;
	}

	protected Text getOrderNumberEnd()
	{
		return orderNumberEnd;
	}

	protected Button getImportButton()
	{
		return importButton;
	}

	protected Label getSourceLabel()
	{
		return sourceLabel;
	}
}
