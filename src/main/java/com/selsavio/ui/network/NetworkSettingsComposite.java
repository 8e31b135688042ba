/*
 * Builds an SWT settings panel with a heading row, a three-column grid holding an optional
 * connection-status row, a read-only password field with its button, a wrapped hint and a
 * display-only table of network nodes. Style bits passed to the constructor pick the optional
 * parts: SHOW_SERVER_SELECTION adds the status row and change-server button, and
 * SHOW_GENERATE_PASSWORD adds a Generate button to the password sheet. The panel attaches no
 * handlers to its main buttons and fills no table rows. An owner reaches the widgets through the
 * protected getters, opens and closes the password sheet with setPasswordEditEnabled, and
 * registers the callback that Save runs.
 */
package com.selsavio.ui.network;

import com.selsavio.base.Application;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class NetworkSettingsComposite extends Composite {
	private static final int LABEL_WIDTH = 150;
	private static final int FIELD_WIDTH = 180;
	private static final int BUTTON_WIDTH = Native.BUTTON_MED;

	/**
	 * Static final, so Application.isServer() is read once when the class initializes, and the
	 * server or client wording is fixed after that.
	 */
	private static final String passwordDefaultDescription =
		Application.isServer() ?
			"Do not forget to inform all interested parties after new password is changed." :
			"Ensure your Network Password is is set to correct value. If you are" +
			" not sure what it is, please contact your server administrator.";

	/**
	 * Uses bit 31, the sign bit, so the value is negative. The whole style, including this bit,
	 * also goes to the Composite superclass, and setPasswordEditEnabled reads it back through
	 * getStyle().
	 */
	public static final int SHOW_GENERATE_PASSWORD = 1 << 31;

	/**
	 * Uses bit 30 and is tested against the raw constructor style in createBodyUI.
	 */
	public static final int SHOW_SERVER_SELECTION = 1 << 30;


	private Text passwordDisplayText;
	private Button changePasswordButton;
	/**
	 * Stays null unless SHOW_SERVER_SELECTION was set, as does changeServerButton, so callers must
	 * check before using either.
	 */
	private Label statusLabel;
	private Button changeServerButton;
	/**
	 * Null when no sheet has been opened or after it is closed through
	 * setPasswordEditEnabled(false). It can still point to a disposed shell if the sheet was
	 * closed some other way, which is why both branches check isDisposed().
	 */
	@Nullable
	private Shell editPasswordShell;
	private TableViewer nodesTableViewer;
	/**
	 * May be null, in which case Save only updates the display field.
	 */
	private Runnable savePasswordCallback;


	/**
	 * The layout must be set before the children are created. The same style value drives both the
	 * superclass and createBodyUI.
	 */
	public NetworkSettingsComposite(Composite parent, int style) {
		super(parent, style);

		GridLayout layout = new GridLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.verticalSpacing = 10;
		setLayout(layout);

		createDescriptionUI();
		createBodyUI(style);
	}


	private void createDescriptionUI() {
		Composite descriptionComposite = new Composite(this, SWT.NONE);
		descriptionComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GridLayout descriptionLayout = new GridLayout(2, false);
		descriptionLayout.verticalSpacing = 0;
		descriptionLayout.marginWidth = 0;
		descriptionLayout.marginHeight = 0;
		descriptionComposite.setLayout(descriptionLayout);

		Label helloLabel = new Label(descriptionComposite, SWT.NONE);
		helloLabel.setImage(Images.imageWithName("/com/selsavio/images/icons/network-settings-24.png"));
		Label description = new Label(descriptionComposite, SWT.WRAP);
		description.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		description.setText("Configure ReadyShipper networking options here."
		);
	}

	/**
	 * Each row of this three-column grid must fill exactly three cells: label, field, button. The
	 * bare Labels below are fillers that keep later widgets in their columns.
	 */
	private void createBodyUI(int style) {
		Composite bodyComposite = new Composite(this, SWT.NONE);
		bodyComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout bodyLayout = new GridLayout(3, false);
		bodyLayout.marginWidth = 0;
		bodyLayout.marginHeight = 0;
		bodyComposite.setLayout(bodyLayout);

		// Full mask comparison: both set bits must be present, and here the mask is a single bit.
		if ((style & SHOW_SERVER_SELECTION) == SHOW_SERVER_SELECTION) {
			Label rsConnectedToLabel = new Label(bodyComposite, SWT.NONE);
			rsConnectedToLabel.setText("Status:");
			rsConnectedToLabel.setAlignment(SWT.RIGHT);
			GridData rsConnectedData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			rsConnectedData.widthHint = LABEL_WIDTH;
			rsConnectedToLabel.setLayoutData(rsConnectedData);

			statusLabel = new Label(bodyComposite, SWT.NONE);
			statusLabel.setText("<not connected>");
			// Takes the first FontData of the label's current font and asks Fonts for a bold
			// variant of the same name and height.
			FontData sFontData = statusLabel.getFont().getFontData()[0];
			Font boldFont = Fonts.fontWithName(sFontData.getName(), sFontData.getHeight(), true, false);
			statusLabel.setFont(boldFont);

			changeServerButton = new Button(bodyComposite, SWT.PUSH);
			changeServerButton.setText("Change server...");
			changeServerButton.setToolTipText("Allows to switch to another ReadyShipper server instance. Requires restart.");
			GridData changeServerBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			changeServerBtnData.widthHint = BUTTON_WIDTH;
			changeServerButton.setLayoutData(changeServerBtnData);
		}


		Label passwordLabel = new Label(bodyComposite, SWT.NONE);
		passwordLabel.setText("Network Password:");
		passwordLabel.setAlignment(SWT.RIGHT);
		GridData passwordLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		passwordLabelData.widthHint = LABEL_WIDTH;
		passwordLabel.setLayoutData(passwordLabelData);

		passwordDisplayText = new Text(bodyComposite, SWT.BORDER);
		passwordDisplayText.setToolTipText(Application.isServer() ?
				"This password will be required from clients who want to connect to this instance of ReadyShipper." :
				"Password used to connect to ReadyShipper server.");
		GridData passwordTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		passwordTextData.widthHint = FIELD_WIDTH;
		passwordDisplayText.setLayoutData(passwordTextData);
		passwordDisplayText.setEditable(false);

		changePasswordButton = new Button(bodyComposite, SWT.PUSH);
		changePasswordButton.setText(Application.isServer() ? "Change password..." : "Set password...");
		GridData changePasswordBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		changePasswordBtnData.widthHint = BUTTON_WIDTH;
		changePasswordButton.setLayoutData(changePasswordBtnData);


		// Filler for column 1, so the hint label sits under the password field in column 2.
		new Label(bodyComposite, SWT.NONE);

		Label passwordDescriptionLabel = new Label(bodyComposite, SWT.WRAP);
		passwordDescriptionLabel.setText(passwordDefaultDescription);
		FontData fontData = passwordDescriptionLabel.getFont().getFontData()[0];
		// One point smaller than the label's default height, not bold.
		Font smallerFont = Fonts.fontWithName(fontData.getName(), fontData.getHeight()-1, false, false);
		passwordDescriptionLabel.setFont(smallerFont);
		GridData descLabelData = new GridData(SWT.LEFT, SWT.TOP, false, false);
		// Ten pixels wider than the password field, for example 180 + 10 = 190.
		descLabelData.widthHint = FIELD_WIDTH + 10;
		passwordDescriptionLabel.setLayoutData(descLabelData);


		// Filler for column 3, so the "Network nodes" label starts a new row and can span all
		// three columns.
		new Label(bodyComposite, SWT.NONE);

		Label networkNodesLabel = new Label(bodyComposite, SWT.NONE);
		GridData nodesLabelData = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
		nodesLabelData.verticalIndent = 10;
		networkNodesLabel.setLayoutData(nodesLabelData);
		networkNodesLabel.setText("Network nodes:");

		// NO_SCROLL means the table shows no scroll bars, so every row must fit in the height the
		// grid gives it.
		nodesTableViewer = new TableViewer(bodyComposite,
				SWT.NO_FOCUS | SWT.FULL_SELECTION | SWT.HIDE_SELECTION | SWT.BORDER | SWT.NO_SCROLL);
		final Table nodesTable = nodesTableViewer.getTable();
		nodesTable.setLinesVisible(false);
		nodesTable.setHeaderVisible(true);
		nodesTable.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 3, 1));

		// The table is display-only: suppress selection, hover and focus highlighting
		nodesTable.addListener(SWT.EraseItem, new Listener() {
			public void handleEvent(Event event) {
				// Clearing these bits in event.detail before the item is drawn makes the native
				// renderer skip its selected, hover and focus backgrounds.
				event.detail &= ~SWT.SELECTED;
				event.detail &= ~SWT.HOT;
				event.detail &= ~SWT.FOCUSED;
			}
		});
		// Any selection is undone at once, so selection state does not persist even though
		// FULL_SELECTION is set.
		nodesTable.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				if (nodesTable.getSelectionCount() > 0) {
					nodesTable.deselectAll();
				}
			}
		});

		// Narrow unnamed column with no header text. Its background is set from the node's colour
		// by the owner's label provider.
		final TableColumn colorColumn = new TableColumn(nodesTable, SWT.NONE);
		colorColumn.setText("");
		colorColumn.setWidth(22);
		colorColumn.setResizable(false);
		final TableColumn nameColumn = new TableColumn(nodesTable, SWT.NONE);
		nameColumn.setText("Node Name");
		nameColumn.setWidth(200);
		final TableColumn addressColumn = new TableColumn(nodesTable, SWT.NONE);
		addressColumn.setText("Hostname / Address");
		addressColumn.setWidth(200);
		final TableColumn statusColumn = new TableColumn(nodesTable, SWT.NONE);
		statusColumn.setText("Status");
		statusColumn.setWidth(130);

		// Column properties are the header texts in column order, the first being an empty string.
		nodesTableViewer.setColumnProperties(
			new String[] {colorColumn.getText(), nameColumn.getText(), addressColumn.getText(), statusColumn.getText()}
		);
	}


	/**
	 * Passing true opens a modal sheet pre-filled with the displayed password, unless a live sheet
	 * already exists. Passing false closes the sheet and drops the reference. Save does not close
	 * the sheet itself; it stays open unless the registered callback closes it.
	 */
	protected void setPasswordEditEnabled(boolean enabled) {
		if (enabled) {
			if (editPasswordShell != null && !editPasswordShell.isDisposed()) {
				return;
			}

			boolean showGenerateButton = (getStyle() & SHOW_GENERATE_PASSWORD) == SHOW_GENERATE_PASSWORD;

			// A sheet parented to this panel's shell and application-modal, so the rest of the
			// application is blocked while it is open.
			editPasswordShell = new Shell(getShell(), SWT.SHEET | SWT.APPLICATION_MODAL);
			editPasswordShell.setText((Application.isServer() ? "Change" : "Set") + " Network Password");

			// Three columns when Generate is shown, otherwise two. The button row's span at the
			// buttonsWrapper layout data must use the same count, or the grid misaligns.
			GridLayout layout = new GridLayout(showGenerateButton ? 3 : 2, false);
			layout.marginHeight = Native.V_MARGIN;
			layout.marginWidth = Native.H_MARGIN;
			editPasswordShell.setLayout(layout);

			editPasswordShell.setSize(300, 200);

			Label passwordLabel = new Label(editPasswordShell, SWT.NONE);
			passwordLabel.setText("Network Password:");
			passwordLabel.setAlignment(SWT.RIGHT);
			passwordLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

			final Text editPasswordText = new Text(editPasswordShell, SWT.BORDER);
			editPasswordText.setToolTipText(Application.isServer() ?
					"This password will be required from clients who want to connect to this instance of ReadyShipper." :
					"Password used to connect to ReadyShipper server.");
			GridData passwordTextData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
			passwordTextData.widthHint = FIELD_WIDTH;
			editPasswordText.setLayoutData(passwordTextData);
			// selectAll after setText means the first keystroke replaces the whole current
			// password.
			editPasswordText.setFocus();
			editPasswordText.setText(passwordDisplayText.getText());
			editPasswordText.selectAll();

			if (showGenerateButton) {
				Button generatePasswordButton = new Button(editPasswordShell, SWT.PUSH);
				generatePasswordButton.setText("Generate");
				generatePasswordButton.setToolTipText("Generates random password.");
				GridData generateBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
				generateBtnData.widthHint = 80;
				generatePasswordButton.setLayoutData(generateBtnData);
				generatePasswordButton.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						// Eight characters drawn from letters and digits using a new SecureRandom.
						// Passing 0 for both start and end lets the library use its default
						// character range, filtered by the two true flags.
						editPasswordText.setText(RandomStringUtils.random(8, 0, 0, true, true, null, new SecureRandom()));
					}
				});
			}

			Composite buttonsWrapper = new Composite(editPasswordShell, SWT.NONE);
			GridLayout buttonsLayout = new GridLayout(2, false);
			buttonsLayout.marginHeight = 0;
			buttonsLayout.marginWidth = 0;
			buttonsLayout.marginTop = 5;
			buttonsWrapper.setLayout(buttonsLayout);
			buttonsWrapper.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, showGenerateButton ? 3 : 2, 1));

			Button cancelButton = new Button(buttonsWrapper, SWT.PUSH);
			cancelButton.setText("Cancel");
			GridData cancelBtnData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			cancelBtnData.widthHint = 80;
			cancelButton.setLayoutData(cancelBtnData);
			cancelButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Closes through the same method with false, which disposes the edit and
					// clears editPasswordShell, so the typed text is discarded.
					setPasswordEditEnabled(false);
				}
			});

			Button savePasswordButton = new Button(buttonsWrapper, SWT.PUSH);
			savePasswordButton.setText("Save");
			GridData savePasswordBtnData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
			savePasswordBtnData.widthHint = 80;
			savePasswordButton.setLayoutData(savePasswordBtnData);
			savePasswordButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The display field is updated before the callback runs, so the callback can
					// read the new value through getPasswordDisplayText().
					passwordDisplayText.setText(editPasswordText.getText());
					if (savePasswordCallback != null) {
						savePasswordCallback.run();
					}
				}
			});

			// Pressing Enter in the sheet triggers Save.
			editPasswordShell.setDefaultButton(savePasswordButton);

			// pack() recomputes the size from the children's preferred sizes, replacing the
			// earlier setSize values.
			editPasswordShell.pack();
			editPasswordShell.open();

		} else {
			if (editPasswordShell != null && !editPasswordShell.isDisposed()) {
				editPasswordShell.close();
			}
			// Cleared in every case, so the next call with true builds a fresh sheet.
			editPasswordShell = null;
		}
	}

	protected Button getChangePasswordButton() { return changePasswordButton; }

	protected Text getPasswordDisplayText() { return passwordDisplayText; }

	/**
	 * Does nothing when the status row was not built. For example, ("srv1", true) shows "Connected
	 * to srv1" in dark green, and any host with false shows "Disconnected" in dark red.
	 */
	protected void setNetworkStatus(String serverHost, boolean isConnected) {
		if (statusLabel != null) {
			statusLabel.setForeground(getDisplay().getSystemColor(isConnected ? SWT.COLOR_DARK_GREEN : SWT.COLOR_DARK_RED));
			statusLabel.setText(isConnected ? "Connected to " + serverHost : "Disconnected");
		}
	}

	protected Button getChangeServerButton() { return changeServerButton; }

	protected TableViewer getNodesTableViewer() {
		return nodesTableViewer;
	}

	protected void setSavePasswordCallback(Runnable callback) {
		savePasswordCallback = callback;
	}

}
