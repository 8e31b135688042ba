/*
 * Shows a modal SWT dialog where the user edits FTP account settings: user name, password, host,
 * an optional port and a folder. open() builds the widgets as a two-column grid of right-aligned
 * labels beside stretching text fields, fills the fields from FTPSettings, then runs its own event
 * loop until the shell is disposed. Save writes all five field values back through
 * FTPSettings.setFTPdata and closes the dialog, while Cancel or the window's close box disposes
 * the shell without saving. The Text fields stay null until open() runs, so the button handlers
 * only work while the dialog is showing.
 */
package com.selsavio.plugins.modules.ftp;

import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class FTPSettingsDialog extends Dialog {
  private final Display display;
  private Shell shell;
  private Text userName;
  private Text password;
  private Text host;
  private Text folder;
  private Button okButton;
  private Button cancelButton;
  private Text port;
  private GridData passwordLabelData;
  private GridData hostLabelData;
  private GridData portLabelData;
  private GridData folderLabelData;
  private GridData userNameData;
  
  public FTPSettingsDialog(@NotNull final Shell parent) {
    // The shell is created later in initWidgets with these style bits via getStyle();
    // APPLICATION_MODAL keeps the user from working in other windows of the application while the
    // dialog is open.
    super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.CLOSE);
    // Kept for the event loop in open(), which has to pump the same display that the parent shell
    // lives on.
    display = parent.getDisplay();
  }
  
  private void initWidgets() {
    // A new shell is made on every call, so each open() builds a fresh set of widgets.
    shell = new Shell(getParent(), getStyle());
    shell.setText("FTP Settings");
    shell.setImage(SGuiUtil.getIconForShell());
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    gridLayout.marginHeight = Native.V_MARGIN;
    gridLayout.marginWidth = Native.H_MARGIN;
    shell.setLayout(gridLayout);

    GridData textData = new GridData();
    textData.horizontalAlignment = GridData.FILL;
    // Spanning both columns lets the wrapping description run across the label and field columns;
    // its wrap width comes from the 350-pixel width passed to computeSize below.
    textData.horizontalSpan = 2;
    textData.grabExcessHorizontalSpace = true;

    Label description1 = new Label(shell, SWT.WRAP);
    description1.setText("Please enter your FTP account information. This information will be used to connect to the FTP server and upload your data.");
    description1.setLayoutData(textData);

    userNameData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    // The 10-pixel indent on both cells of the first row separates the form from the description
    // above it.
    userNameData.verticalIndent = 10;

    GridData labelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    labelData.verticalIndent = 10;
    labelData.verticalAlignment = SWT.CENTER;
    labelData.horizontalAlignment = SWT.RIGHT;
    userNameData.grabExcessHorizontalSpace = true;

    Label userLabel = new Label(shell, SWT.NONE);
    userLabel.setText("User name:");
    userLabel.setLayoutData(labelData);

    userName = new Text(shell, SWT.BORDER | SWT.SINGLE);
    userName.setLayoutData(userNameData);

    // A fresh GridData for every control, because SWT layout data must not be shared between
    // controls.
    textData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);

    passwordLabelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    passwordLabelData.horizontalAlignment = SWT.RIGHT;
    textData.grabExcessHorizontalSpace = true;

    Label passLabel = new Label(shell, SWT.NONE);
    passLabel.setText("Password:");
    passLabel.setLayoutData(passwordLabelData);

    password = new Text(shell, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
    password.setLayoutData(textData);

    textData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    hostLabelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    hostLabelData.horizontalAlignment = SWT.RIGHT;
    textData.grabExcessHorizontalSpace = true;

    Label hostLabel = new Label(shell, SWT.NONE);
    hostLabel.setText("Host:");
    hostLabel.setLayoutData(hostLabelData);

    host = new Text(shell, SWT.BORDER | SWT.SINGLE);
    host.setLayoutData(textData);

    textData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    portLabelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    portLabelData.horizontalAlignment = SWT.RIGHT;
    textData.grabExcessHorizontalSpace = true;

    Label portLabel = new Label(shell, SWT.NONE);
    portLabel.setText("Port (optional):");
    portLabel.setLayoutData(portLabelData);

    port = new Text(shell, SWT.BORDER | SWT.SINGLE);
    port.setLayoutData(textData);

    textData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    folderLabelData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
    folderLabelData.horizontalAlignment = SWT.RIGHT;
    textData.grabExcessHorizontalSpace = true;

    Label folderLabel = new Label(shell, SWT.NONE);
    folderLabel.setText("Folder:");
    folderLabel.setLayoutData(folderLabelData);

    folder = new Text(shell, SWT.BORDER | SWT.SINGLE);
    folder.setLayoutData(textData);

    Composite bComp = new Composite(shell, SWT.NONE);
    GridData bCompData = new GridData(GridData.HORIZONTAL_ALIGN_END);
    bCompData.horizontalSpan = 2;
    bComp.setLayoutData(bCompData);
    // Two equal-width columns make Cancel and Save the same width, and HORIZONTAL_ALIGN_END on the
    // composite pushes the pair to the right edge.
    GridLayout bcbLayout = new GridLayout(2, true);
    bcbLayout.marginHeight = 0;
    bcbLayout.marginWidth = 0;
    bcbLayout.horizontalSpacing = 10;
    bcbLayout.verticalSpacing = 10;
    bComp.setLayout(bcbLayout);

    cancelButton = new Button(bComp, SWT.PUSH);
    GridData gd_cancelButton = new GridData(SWT.LEFT, SWT.BOTTOM, false, false, 1, 1);
    gd_cancelButton.widthHint = 100;
    cancelButton.setLayoutData(gd_cancelButton);
    cancelButton.setText("Cancel");
    GridData cData = new GridData();
    cData.verticalIndent = 10;
    cData.verticalAlignment = SWT.BOTTOM;
    cData.grabExcessHorizontalSpace = true;
    cData.horizontalAlignment = GridData.FILL;
    cData.widthHint = Native.BUTTON_SML;
    cancelButton.setLayoutData(cData);
    cancelButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doCancelButton();
      }
    });

    okButton = new Button(bComp, SWT.PUSH);
    okButton.setText("Save");
    GridData cData2 = new GridData();
    cData2.verticalIndent = 10;
    cData2.grabExcessHorizontalSpace = true;
    cData2.horizontalAlignment = GridData.FILL;
    cData2.widthHint = Native.BUTTON_SML;
    okButton.setLayoutData(cData2);

    // Pressing Enter in any text field triggers Save.
    shell.setDefaultButton(okButton);

    okButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        doOkButton();
      }
    });

    // The width is fixed at 350, and the height is whatever the wrapped description and the rows
    // need at that width.
    shell.setSize(shell.computeSize(350, SWT.DEFAULT));
    SGuiUtil.centerShellRelative(shell, getParent());
  }
  
  private void fillInData() {
    // Text.setText rejects null, so each FTPSettings getter has to return a non-null string here.
    userName.setText(FTPSettings.getUser());
    password.setText(FTPSettings.getPassword());
    host.setText(FTPSettings.getHost());
    port.setText(FTPSettings.getPort());
    folder.setText(FTPSettings.getFolder());
  }

  public void open() {
    // The widgets must exist before fillInData writes into them.
    initWidgets();
    fillInData();
    shell.open();
    // Blocks the caller until Save, Cancel or the close box disposes the shell.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }    
  }

  public void doCancelButton() {
    shell.dispose();
  }
  
  public void doOkButton() {
    // Fields are passed exactly as typed, with no trimming and no check of the port value.
    FTPSettings.setFTPdata(userName.getText(), password.getText(), 
      host.getText(), port.getText(), folder.getText());
    shell.dispose();
  }
}
