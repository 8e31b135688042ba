package com.selsavio.plugins.modules.fedexsmartpost.sftp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the user the questions an SFTP server puts during keyboard-interactive login (usually the
 * password), one field per question; answers that should not be shown are typed hidden.
 */
public class KeyboardInteractiveAuthDialog {

	@Nullable private final Shell parent;
	@NotNull private final String destination;
	@Nullable private final String instruction;
	@NotNull private final String[] prompts;
	@NotNull private final boolean[] echo;
	/**
	 * This stays null until OK is pressed. Cancel sets it back to null.
	 */
	@Nullable private String[] results;

	public KeyboardInteractiveAuthDialog(@Nullable Shell parent, @NotNull String destination, @Nullable String instruction,
			@NotNull String[] prompts, @NotNull boolean[] echo) {
		this.parent = parent;
		this.destination = destination;
		this.instruction = instruction;
		this.prompts = prompts;
		this.echo = echo;
	}

	/**
	 * Shows the dialog and waits until it is closed; must run on the SWT thread.
	 * @return the answers in the order of the questions, or null when the user cancelled
	 */
	@Nullable
	public String[] openAndGetResults() {
		// Without a parent, the dialog opens as a top-level shell on the default display.
		Display display = parent != null ? parent.getDisplay() : Display.getDefault();
		// APPLICATION_MODAL blocks input to the application's other windows while the questions
		// are open.
		final Shell shell = parent != null ? new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL)
				: new Shell(display, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("Log in to " + destination);
		shell.setLayout(new GridLayout(2, false));

		if (instruction != null && !instruction.isEmpty()) {
			Label info = new Label(shell, SWT.WRAP);
			GridData infoData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
			// The width hint makes a long instruction wrap at 300 pixels instead of widening the
			// dialog to one line.
			infoData.widthHint = 300;
			info.setLayoutData(infoData);
			info.setText(instruction);
		}

		final Text[] fields = new Text[prompts.length];
		for (int i = 0; i < prompts.length; i++) {
			new Label(shell, SWT.NONE).setText(prompts[i]);
			// A question without a matching echo flag is typed hidden, so an echo array shorter
			// than prompts errs toward masking.
			boolean shown = i < echo.length && echo[i];
			fields[i] = new Text(shell, SWT.BORDER | (shown ? SWT.NONE : SWT.PASSWORD));
			GridData fieldData = new GridData(SWT.FILL, SWT.CENTER, true, false);
			fieldData.widthHint = 200;
			fields[i].setLayoutData(fieldData);
		}

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
		buttons.setLayout(new GridLayout(2, true));
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText("Cancel");
		cancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				results = null;
				shell.close();
			}
		});
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK");
		ok.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The answers are read before the shell closes, because its Text widgets are
				// disposed with it.
				String[] answers = new String[fields.length];
				for (int i = 0; i < fields.length; i++) {
					answers[i] = fields[i].getText();
				}
				results = answers;
				shell.close();
			}
		});
		// Pressing Enter in any field presses OK.
		shell.setDefaultButton(ok);

		shell.pack();
		shell.open();
		// This runs its own event loop. The method returns only once the shell is disposed, by OK,
		// Cancel or the window's close box.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return results;
	}
}
