/*
 * Lets the user edit a module's policy number and e-mail in a modal dialog and reports whether
 * they were saved. The constructor builds every widget, setModel fills the fields from the model
 * and clears the accepted flag, and open runs a nested event loop until the shell is disposed.
 * Save copies the fields into the model and sets the flag before disposing, while Cancel only
 * disposes, so open returns true only after Save. The plugin UI runs this dialog on the UI thread
 * and, after a failed check, calls setLoginValidationWasFailed before open.
 */
package com.selsavio.shipsurance.ui;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.cordage.shipsurance.ShipsuranceModule;
import com.selsavio.shipsurance.ShipsuranceModulePluginUI;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class LoginDialog extends Dialog {

	private static final String LOGIN_VALIDATION_FAILED = "Login failed. Correct your credentials to try again.";

    private final Display display;
	private Shell shell;
	private boolean isAccepted = false; // true when user selects ok, after setModel() and open()
    private ShipsuranceModule model;
	private Text policyNoField;
	private Text emailField;
    private Label infoLabel;

	/**
	 * The style argument is not passed on, so the dialog always gets dialog trim and
	 * application-modal style; the parent's display drives the loop in open.
	 */
	public LoginDialog(@NotNull Shell parent, int style) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		display = parent.getDisplay();
        createContents();
    }

	/**
	 * Create contents of the shell.
     *
	 */
	private void createContents() {
		shell = new Shell(getParent(), getStyle());
        shell.setText("Shipsurance Login");
		// Widgets fill the two columns row by row: logo and message, a spacer spanning both
		// columns, label and field for the policy, then for the e-mail, an empty cell and the
		// signup link, and finally the settings link beside the buttons.
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginHeight = Native.V_MARGIN;
		gridLayout.marginWidth = 15;
		shell.setLayout(gridLayout);

        Label label = new Label(shell, SWT.NONE);
        label.setImage(SWTResourceManager.getImage(LoginDialog.class, "/com/selsavio/plugins/modules/shipsurance/shipsurance-2color2.png"));
        
		
		infoLabel = new Label(shell, SWT.NONE);
		infoLabel.setText("Enter your Shipsurance credentials.");
		infoLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		
		Label spacer = new Label(shell, SWT.NONE);
		spacer.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false, 2, 1));
		
		Label policyNoLabel = new Label(shell, SWT.NONE);
		policyNoLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		policyNoLabel.setText("Policy #:");
		
		policyNoField = new Text(shell, SWT.BORDER);
		GridData policyFieldNo_gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
		policyFieldNo_gd.widthHint = 200;
		policyNoField.setLayoutData(policyFieldNo_gd);
		
		Label emailLabel = new Label(shell, SWT.NONE);
		emailLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		emailLabel.setText("E-mail:");
		
		emailField = new Text(shell, SWT.BORDER);
		emailField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        
        // Fills the left cell so the signup link lines up under the input fields.
        new Label(shell, SWT.NONE);
        
        Link signupLink = new Link(shell, SWT.NONE);
        signupLink.setText("<a>Save up to 90% on your shipping insurance</a>");
        signupLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doSignupLinkClicked();
            }
        });
		
		Link settingsLink = new Link(shell, SWT.NONE);
		GridData gd_settingsLink = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_settingsLink.verticalIndent = 10;
		settingsLink.setLayoutData(gd_settingsLink);
		settingsLink.setText("<a>All Settings</a>");
		settingsLink.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                doSettingsLinkClicked();
            }
		});
		
		Composite buttons = new Composite(shell, SWT.NONE);
		GridData gd_buttons = new GridData(SWT.END, SWT.DEFAULT, false, false, 1, 1);
		gd_buttons.verticalIndent = 10;
		buttons.setLayoutData(gd_buttons);
        RowLayout rl = new RowLayout(SWT.HORIZONTAL);
        rl.marginBottom = 0; rl.marginLeft = 0; rl.marginRight = 0; rl.marginTop = 0;
		buttons.setLayout(rl);
        Button cancel = new Button(buttons, SWT.PUSH);
        cancel.setLayoutData(new RowData(80, SWT.DEFAULT));
        cancel.setText("Cancel");
		cancel.setSize(60, SWT.DEFAULT);
		cancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                doCancel();
            }
		});
        
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setLayoutData(new RowData(80, SWT.DEFAULT));
		ok.setText("Save");
		ok.setSize(60, SWT.DEFAULT);
		// Pressing Enter triggers Save, which stores the fields.
		shell.setDefaultButton(ok);
		ok.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
                doOk();
            }
		});
	}

    /**
     * isAccepted stays false, so open returns false and the model keeps its values.
     */
    public void doCancel() {
        shell.dispose();
    }

    public void doOk() {
        saveMe();
        shell.dispose();
    }

    private void saveMe() {
        updateModelFromView();
        isAccepted = true;
    }

    private void updateModelFromView() {
        // Without a model, as when run from main, Save still marks the dialog accepted but writes
        // nothing.
        if (model==null) return;
        model.setPolicyNo(policyNoField.getText());
        model.setEmailId(emailField.getText());  
    }

	/**
	 * Open the dialog window.
     *
	 * @return true when the user hit the OK button, otherwise false
     * (cancel was selected).
	 */
	public boolean open() {
        // Packing first gives the shell its final size, so centering on the parent uses that size.
        shell.pack();
        SGuiUtil.centerShellRelative(shell, getParent());
        shell.open();
		// Blocks the caller until Save or Cancel disposes the shell, so it must run on the UI
		// thread, which OpenLoginDialog ensures through SwtThread.syncExec.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return isAccepted;
	}

    public void setModel(ShipsuranceModule model) {

        // a new model has been set so we must prompt the user
        isAccepted = false;

        this.model = model;
        updateViewFromModel();
    }
    
    private void updateViewFromModel() {
        // Overwrites anything typed in the fields with the model's current values.
        policyNoField.setText(this.model.getPolicyNo().toString(""));
        emailField.setText(this.model.getEmailId().toString(""));
	}

	public static void main(String[] args) {
		try {
			Display display = Display.getDefault();
			Shell sh = new Shell(display);
			LoginDialog shell = new LoginDialog(sh, SWT.SHELL_TRIM);
			shell.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public void setLoginValidationWasFailed() {
        infoLabel.setText(LOGIN_VALIDATION_FAILED);
        // Re-lays out the shell so the label is sized for the longer message.
        infoLabel.getParent().layout(true);
        infoLabel.setForeground(new Color(shell.getDisplay(), 255, 0, 0));
    }

    /**
     * Opens the quote url
     */
    private void doSignupLinkClicked() {
        Native.openURL("http://www.shipsurance.com/?refId=175&pageType=quote");
    }

    /**
     * Stores the entered credentials, opens the settings dialog and
     * shows the possibly changed credentials afterwards.
     */
    private void doSettingsLinkClicked() {
        // The settings window is parented to this shell and openSettingsWithParent blocks until it
        // closes, so the fields are refreshed only after that; the typed values reach the model
        // here even if this dialog is later cancelled.
        updateModelFromView();
		((ShipsuranceModulePluginUI) this.model.getPluginUI()).openSettingsWithParent(this.shell);
        updateViewFromModel();
    }

}
