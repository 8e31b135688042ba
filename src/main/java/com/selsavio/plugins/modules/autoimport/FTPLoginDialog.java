/*
 * Shows a modal SWT dialog that collects an FTP username, password and passive-mode flag, and
 * reports whether the user confirmed it. The constructor builds every widget and sets the neutral
 * prompt, so the setters and setLoginValidationWasFailed can prefill fields or show an error
 * before open is called. open packs and centres the shell, then runs its own event loop until Ok,
 * Cancel or the window close box disposes the shell. Only Ok copies the widget values into the
 * plain fields that the getters read, so after a cancel those getters still return whatever they
 * held before.
 */
package com.selsavio.plugins.modules.autoimport;

import com.swtdesigner.SWTResourceManager;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.Nullable;

public class FTPLoginDialog extends Dialog {
  private Display display;
  private Shell shell;
  //output info
  private boolean isAccepted = false;
  private Text usernameField;
  private Text passwordField;
  private Label infoLabel;
  private Button passiveModeButton;

  /**
   * Values captured from the widgets when Ok is pressed. They stay at their defaults (null or
   * false) until doOk runs, and they are the only copy left once the widgets are disposed.
   */
  private String title;
  private String username;
  private String password;
  private boolean passiveMode;

  public FTPLoginDialog(Shell parent, String title) {
    // Requests a system-modal shell with a title bar and border.
    super(parent, SWT.SYSTEM_MODAL | SWT.DIALOG_TRIM);

    display = parent.getDisplay();
    this.title = title;
    createContents();
    setDefaults();
  }

  private void setDefaults() {
    // Black is the normal prompt colour; setLoginValidationWasFailed switches the same label to
    // red.
    infoLabel.setText("Please enter login credentials");
    infoLabel.setForeground(new Color(shell.getDisplay(), 0, 0, 0));
  }

  private void createContents() {
    shell = new Shell(getParent(), getStyle());
    shell.setText(title);
    GridLayout gridLayout = new GridLayout();
    // The grid has three columns. The icon takes the first column of the top row, and each later
    // row starts with an empty label, so the captions and inputs line up in columns two and three.
    gridLayout.numColumns = 3;
    gridLayout.marginHeight = Native.V_MARGIN;
    gridLayout.marginWidth = Native.H_MARGIN;
    gridLayout.horizontalSpacing = Native.H_SPACING;
    shell.setLayout(gridLayout);

    final Label icon = new Label(shell, SWT.NONE);
    icon.setImage(SWTResourceManager.getImage(FTPLoginDialog.class, "Preferences (Alt 2).png"));

    infoLabel = new Label(shell, SWT.NONE);
    infoLabel.setText("");
    // Spans the two remaining columns of the first row. Its text is set later in setDefaults, and
    // its final size is taken when open packs the shell.
    infoLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));

    final Label label_0 = new Label(shell, SWT.NONE);
    label_0.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false));

    final Label usernameLabel = new Label(shell, SWT.NONE);
    usernameLabel.setText("Username");
    usernameLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    usernameField = new Text(shell, SWT.BORDER);
    GridData policyFieldNo_gd = new GridData(SWT.FILL,
        SWT.CENTER, false, false);
    // Fixes the preferred width of the username box at 200 pixels. The password box fills the same
    // column, so it ends up the same width.
    policyFieldNo_gd.widthHint = 200;
    usernameField.setLayoutData(policyFieldNo_gd);

    final Label label_1 = new Label(shell, SWT.NONE);
    label_1.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false));

    final Label passwordLabel = new Label(shell, SWT.NONE);
    passwordLabel.setText("Password");
    passwordLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

    passwordField = new Text(shell, SWT.PASSWORD | SWT.BORDER);
    passwordField.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

    final Label label_2 = new Label(shell, SWT.NONE);
    label_2.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT, false, false));

    passiveModeButton = new Button(shell, SWT.CHECK);
    passiveModeButton.setText("Passive Mode");
    // The checkbox spans columns two and three, after the spacer label in column one.
    passiveModeButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));

    Composite buttons = new Composite(shell, SWT.NONE);
    // Spans all three columns so the Cancel and Ok row is centred under the form.
    buttons.setLayoutData(new GridData(SWT.CENTER, SWT.DEFAULT, false, false, 3, 1));
    RowLayout rl = new RowLayout(SWT.HORIZONTAL);
    buttons.setLayout(rl);

    Button cancel = new Button(buttons, SWT.PUSH);
    cancel.setText("Cancel");
    cancel.setLayoutData(new RowData(Native.BUTTON_SML, SWT.DEFAULT));
    cancel.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doCancel();
      }
    });

    Button ok = new Button(buttons, SWT.PUSH);
    ok.setText("Ok");
    ok.setLayoutData(new RowData(Native.BUTTON_SML, SWT.DEFAULT));
    // Making Ok the default button lets Enter in either text field accept the dialog.
    shell.setDefaultButton(ok);
    ok.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doOk();
      }
    });
  }

  /**
   * Disposing the shell ends the loop in open, which then returns false because isAccepted was
   * never set.
   */
  public void doCancel() {
    // close dialog without accepting
    shell.dispose();
  }

  public void doOk() {
    // The values must be read before dispose, because the Text and Button widgets are gone
    // afterwards.
    saveMe();
    shell.dispose();
  }

  private void saveMe() {
    this.isAccepted = true;
    username = usernameField.getText();
    password = passwordField.getText();
    passiveMode = passiveModeButton.getSelection();
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isPassiveMode() {
    return passiveMode;
  }

  /**
   * Blocks the caller until the dialog closes and returns true only if Ok was pressed. The shell
   * is disposed afterwards, so each instance can be opened once.
   */
  public boolean open() {
    shell.pack();
    SGuiUtil.centerShellRelative(shell, getParent());
    shell.open();
    // Nested event loop: it dispatches pending events and sleeps while the queue is empty, until
    // doOk, doCancel or closing the window disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    return isAccepted;
  }

  /**
   * Stand-alone check that opens the dialog on a fresh shell and prints the entered credentials or
   * a cancellation message.
   */
  public static void main(String[] args) {
    try {
      Display display = Display.getDefault();
      Shell sh = new Shell(display);

      FTPLoginDialog login = new FTPLoginDialog(sh, "Test Login");
      if (login.open()) {
        System.out.println("Username: " + login.getUsername());
        System.out.println("Password: " + login.getPassword());
      } else
        System.out.println("User cancelled login");
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Replaces the prompt with the given message in red. Call it before open so the user sees why
   * the previous attempt failed.
   */
  public void setLoginValidationWasFailed(final String textDescribingLoginFailure) {
    infoLabel.setText(textDescribingLoginFailure);
    infoLabel.setForeground(new Color(shell.getDisplay(), 255, 0, 0));
  }

  private void safeSetFieldText(Text control, @Nullable String text) {
    // A null value becomes an empty string, so the field is cleared instead of receiving null.
    if (text == null)
      text = "";
    control.setText(text);
  }

  public void setUsername(String username) {
    safeSetFieldText(usernameField, username);
  }

  public void setPassword(String password) {
    safeSetFieldText(passwordField, password);
  }

  /**
   * Presets the checkbox. Like the text setters, it must run before open returns, while the
   * widgets still exist.
   */
  public void setPassiveMode(boolean passiveMode) {
    passiveModeButton.setSelection(passiveMode);
  }

  public boolean isAccepted() {
    return isAccepted;
  }
}
