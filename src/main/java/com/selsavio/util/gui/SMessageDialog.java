package com.selsavio.util.gui;

import com.selsavio.cordage.config.Preferences;
import com.selsavio.ui.messageconsole.LinkHandler;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple-to-use dialog that provides a variety of possible options to the user, one button per option.
 */
public class SMessageDialog extends Dialog {

	private Display display;
	@Nullable
	private Shell shell;
	@Nullable
	private Button check;

	private final String title;
	private final String message;
	private final String[] options;
	private final String disableName;
	private final int dialogType;

	private int responseValue;

	/**
	 * creates a modal information dialog of the given style, eg {@link SWT#ICON_ERROR} {@link SWT#ICON_QUESTION}
	 * {@link SWT#ICON_WARNING} {@link SWT#ICON_INFORMATION}
	 */
	public SMessageDialog(Shell parent, String title, String message, String[] options, String disableName,
			int dialogType) {
		this(parent, title, message, options, disableName, dialogType, true);
	}

	/**
	 * creates an information dialog of the given style, eg {@link SWT#ICON_ERROR} {@link SWT#ICON_QUESTION}
	 * {@link SWT#ICON_WARNING} {@link SWT#ICON_INFORMATION}
	 */
	public SMessageDialog(Shell parent, String title, String message, String[] options, String disableName,
			int dialogType, boolean modal) {
		super(parent, SWT.TITLE | SWT.BORDER | (modal ? SWT.APPLICATION_MODAL : 0) | SWT.DIALOG_TRIM | SWT.ON_TOP);
		this.title = title;
		this.message = message;
		this.options = options;
		this.disableName = disableName;
		this.dialogType = dialogType;
	}

	private void doButtonPress(@NotNull SelectionEvent event) {
		// Reads check without a null guard, because check is created exactly when disableName is
		// non-null. Keep these two conditions in step.
		if (disableName != null && check.getSelection()) {
			Preferences.getInstance().setDialogOption(disableName, true);
		}

		// Each button's data holds its index in options, so the response is that button's position
		// in the array.
		responseValue = (Integer) event.widget.getData();
		// Disposing the shell is what ends the event loop in open(), which then returns
		// responseValue.
		shell.dispose();
	}

	private void doLinkClicked(@NotNull SelectionEvent e) {
		LinkHandler hand = new LinkHandler();
		hand.handleLink(e.text);
	}

	private void initWidgets() {
		display = getParent().getDisplay();
		// The shell is built on each call to setVisible(true), using the style given to the
		// constructor.
		shell = new Shell(getParent(), getStyle());
		shell.setText(title);
		shell.setImage(SGuiUtil.getIconForShell());

		FormLayout layout = new FormLayout();
		layout.marginHeight = Native.V_MARGIN;
		layout.marginWidth = Native.H_MARGIN;
		layout.spacing = Native.V_SPACING;
		shell.setLayout(layout);

		Composite iconAndDesc = new Composite(shell, SWT.NULL);
		FormData data = new FormData();
		data.left = new FormAttachment(0);
		data.right = new FormAttachment(100);
		data.top = new FormAttachment(0);
		iconAndDesc.setLayoutData(data);
		GridLayout compLayout = new GridLayout(2, false);
		compLayout.marginWidth = 0;
		compLayout.marginHeight = 0;
		compLayout.horizontalSpacing = Native.H_MARGIN;
		iconAndDesc.setLayout(compLayout);

		Label icon = new Label(iconAndDesc, SWT.CENTER);
		// dialogType doubles as the SWT system image id, so it has to be one of the SWT.ICON_*
		// constants.
		icon.setImage(display.getSystemImage(dialogType));
		GridData iconData = new GridData(SWT.CENTER, SWT.CENTER, false, false);
		iconData.widthHint = Native.DIALOG_ICON_SIZE;
		iconData.heightHint = Native.DIALOG_ICON_SIZE;
		icon.setLayoutData(iconData);

		Link description = new Link(iconAndDesc, SWT.WRAP);
		description.setText(message);
		GridData labelData = new GridData(SWT.LEFT, SWT.TOP, true, false);
		labelData.widthHint = 320; // arbitrary width hint, so that text wraps
		description.setLayoutData(labelData);

		if (disableName != null) {
			@SuppressWarnings("unused")
			Label dummy = new Label(iconAndDesc, SWT.NONE); // dummy for layout
			check = new Button(iconAndDesc, SWT.CHECK);
			// If dialogType is any other constant, such as ICON_ERROR, the checkbox gets no text.
			if (dialogType == SWT.ICON_QUESTION) {
				check.setText("Don't ask this question again");
			} else if (dialogType == SWT.ICON_INFORMATION) {
				check.setText("Don't show this message again");
			} else if (dialogType == SWT.ICON_WARNING) {
				check.setText("Don't show this warning again");
			}

			GridData gdata = new GridData();
			gdata.horizontalAlignment = SWT.FILL;
			gdata.grabExcessHorizontalSpace = true;
			check.setLayoutData(gdata);
		}

		// button bar, have one button or more
		Composite buttonComp = new Composite(shell, SWT.NONE);
		// With four columns, a fifth option starts a new row of buttons.
		GridLayout buttonLayout = new GridLayout(4, false);
		buttonLayout.horizontalSpacing = Native.H_SPACING;
		buttonLayout.verticalSpacing = 0;
		buttonLayout.marginWidth = 0;
		buttonLayout.marginHeight = 0;
		buttonComp.setLayout(buttonLayout);

		for (int i = 0; i < options.length; i++) {
			Button newB = new Button(buttonComp, SWT.PUSH);
			newB.setText(options[i]);
			newB.setData(i);
			GridData gData = new GridData();
			gData.widthHint = Native.BUTTON_SML;
			newB.setLayoutData(gData);
			newB.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(@NotNull SelectionEvent e) {
					doButtonPress(e);
				}
			});
		}

		description.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(@NotNull SelectionEvent e) {
				doLinkClicked(e);
			}
		});

		data = new FormData();
		// Places the button bar under the icon and text block, aligned to the right edge.
		data.top = new FormAttachment(iconAndDesc);
		data.right = new FormAttachment(100);
		buttonComp.setLayoutData(data);

		// Packing must happen before centering, because centering works from the packed size.
		shell.pack(true);
		SGuiUtil.centerShellRelative(shell, getParent());
	}

	/**
	 * Makes the dialog visible to the user. This method blocks.
	 * 
	 * @return the response code generated by the user. Return value is determined by the index of the button
	 *         pushed, or -1 if the dialog was disabled or closed without pressing a button
	 */
	public int open() {
		setVisible(true);
		// Runs a local event loop until a button press disposes the shell. If the preference check
		// skipped the dialog, shell stays null and the loop returns at once.
		while (shell != null && !shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return getResponse();
	}

	/**
	 * Sets the dialog's visibility state.
	 * 
	 * @param b
	 */
	public void setVisible(boolean b) {
		if (b) {
			// The stored option is keyed by disableName. A true value means the user earlier chose
			// not to see this dialog again.
			Boolean val = Preferences.getInstance().getDialogOption(disableName);
			if (val != null && val) {
				// no need for a dialog.
				responseValue = -1;
				return;
			}

			// init and open the dialog
			responseValue = -1;
			initWidgets();
			shell.open();
		} else {
			// make the dialog invisible and destroy the widgets
			shell.setVisible(false);
			shell.dispose();
			shell = null;
		}
	}

	/**
	 * Returns the response code generated by the user. Return value is determined by the index of the button
	 * pushed
	 * 
	 * @return
	 */
	public int getResponse() {
		return responseValue;
	}

	/**
	 * @return true if the dialog is visible to the user
	 */
	public boolean isVisible() {
		return shell != null && !shell.isDisposed() && shell.isVisible();
	}
}
