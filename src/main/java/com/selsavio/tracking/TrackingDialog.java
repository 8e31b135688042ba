/*
 * Shows retrieved tracking results one package at a time in an embedded browser, with Previous and
 * Next buttons to step between packages. open first runs a TrackingInformationRetrievingTask under
 * a TaskProgressDialog. When the task succeeds, the widgets are built on the display thread
 * through asyncExec and filled with the per-package strings. currentPackageIndex indexes
 * packageInfoList, and updateDisplayedPackageInfo brings the browser, the "Package n of m" label
 * and the button states into line with it. open returns without waiting for the dialog to close.
 */
package com.selsavio.tracking;

import com.selsavio.base.MainFrame;
import com.selsavio.cordage.tracking.TrackingInformationProvider;
import com.selsavio.cordage.util.DoneMethod;
import com.selsavio.util.Native;
import com.selsavio.util.gui.SGuiUtil;
import com.selsavio.util.gui.SStandardDialog;
import com.selsavio.util.gui.task.TaskProgressDialog;

import java.util.ArrayList;
import java.util.Collections;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * TrackingDialog provides a dialog that displays the package tracking
 * information for a set of tracking numbers for a given shippers. 
 *
 */
public class TrackingDialog extends Dialog {

    private final String noticeStr;
    private Browser browser;
    private Shell shell;
    private Button nextButton;
    private Button previousButton;
    private Label packageNumberLbl;
    private TrackingInformationProvider trackingInformationProvider;

    /**
     * Parallel to trackingNumbers and handed unchanged to the retrieval task.
     */
    protected Long[] orderIds;
    /**
     * Zero-based index into packageInfoList; doNext and doPrevious keep it between 0 and size
     * minus 1.
     */
    protected int currentPackageIndex;
    protected ArrayList<String> packageInfoList;
    private final String[] trackingNumbers;
    private final Image carrierIcon;
    private String[] perPackageInfo;
    private TrackingInformationRetrievingTask task;
    private final String carrierTitle;

    /**
     * Appends without clearing, so calling it twice leaves duplicate entries.
     */
    protected void setPackageInfoList(String[] packageInfo) {
        Collections.addAll(packageInfoList, packageInfo);
    }

    /**
     * Constructor.
     * 
     * @param parent                         dialog's parent shell
     * @param noticeStr                      notice string to display
     * @param carrierIcon                    company's icon
     * @param trackingNumbers                  tracking number for packages 
     * @param orderIds                       array of order ids on which the packages are assoicated with
     * @param trackingInformationProvider    generic tracker responsible for retrieving tracking information
     */
    public TrackingDialog(
        Shell parent, 
        String noticeStr, 
        Image carrierIcon, 
        String[] trackingNumbers, Long[] orderIds, 
        TrackingInformationProvider trackingInformationProvider)
    {
        // Uses "Package Tracking" as the title-bar text.
        this(parent, noticeStr, carrierIcon, "Package Tracking", trackingNumbers, orderIds, trackingInformationProvider);
    }

    /**
     * Constructor.
     * 
     * @param parent                         dialog's parent shell
     * @param noticeStr                      notice string to display
     * @param carrierIcon                    company's icon
     * @param carrierTitle                   carrier's title, displayed in a title bar 
     * @param trackingNumbers                tracking number for packages 
     * @param orderIds                       array of order ids on which the packages are assoicated with
     * @param trackingInformationProvider    generic tracker responsible for retrieving tracking information
     */
    public TrackingDialog(
        Shell parent, 
        String noticeStr,
        Image carrierIcon, 
        String carrierTitle,
        String[] trackingNumbers, 
        Long[] orderIds, 
        TrackingInformationProvider trackingInformationProvider)
    {
        // The style is always application-modal with dialog trim, and callers cannot override it.
        super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        this.noticeStr = noticeStr;
        this.trackingNumbers = trackingNumbers;
        this.orderIds = orderIds;
        this.carrierIcon = carrierIcon;
        this.carrierTitle = carrierTitle;
        packageInfoList = new ArrayList<>();
        setTrackingInformationProvider(trackingInformationProvider);
    }

    /**
     * Moves to the next package, if there is one, and refreshes
     * the displayed information.
     */
    public void doNext() {

        int totalPackages = packageInfoList.size();
        // For 3 packages, index 2 is the last one, so a press at index 2 changes nothing.
        if (currentPackageIndex < (totalPackages - 1)) {
            currentPackageIndex++;

            updateDisplayedPackageInfo();
        }
    }

    public void doOk() {
        // Disposing the shell closes the dialog; this class runs no event loop that waits for
        // this.
        shell.dispose();
    }

    /**
     * Moves to the previous package, if there is one, and refreshes
     * the displayed information.
     */
    public void doPrevious() {

        // Stops at index 0, in the same way doNext stops at the last package.
        if (currentPackageIndex >= 1) {
            currentPackageIndex--;

            updateDisplayedPackageInfo();
        }
    }

    protected void initWidgets() {

        shell = new Shell(getParent(), getStyle());
        shell.setText(carrierTitle);
        shell.setMinimumSize(550, 370);
        shell.setImage(SGuiUtil.getIconForShell());

        FormLayout shellLayout = new FormLayout();
        shellLayout.spacing = Native.H_MARGIN / 2;
        shellLayout.marginHeight = Native.V_MARGIN;
        shellLayout.marginWidth = Native.H_MARGIN;
        shellLayout.marginBottom = 0;
        shell.setLayout(shellLayout);

        Composite topPanel = new Composite(shell, SWT.NONE);
        GridLayout topPanelGL = new GridLayout();
        topPanelGL.horizontalSpacing = 8;
        topPanelGL.numColumns = 2;
        topPanel.setLayout(topPanelGL);

        FormData fData = new FormData();
        fData.top = new FormAttachment(0);
        fData.left = new FormAttachment(0);
        fData.width = 530;
        topPanel.setLayoutData(fData);

        Label icon = new Label(topPanel, SWT.NONE);
        icon.setImage(carrierIcon);
        icon.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        int companyIconWidth = 0;
        if (carrierIcon != null) {
          companyIconWidth = carrierIcon.getBounds().width;
        }

        Label topText = new Label(topPanel, SWT.WRAP);
        topText.setText("Your tracking results are below. For additional information on your tracked results, please contact your carrier.");

        GridData topText_gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Narrows the text's wrap width by the icon width so icon and text share the panel; a
        // 32-pixel icon gives 468, and no icon leaves it at 500.
        topText_gd.widthHint = 500 - companyIconWidth;
        topText.setLayoutData(topText_gd);

        browser = new Browser(shell, SWT.NONE | SWT.BORDER);
        fData = new FormData();
        fData.top = new FormAttachment(topPanel);
        fData.left = new FormAttachment(0);
        fData.right = new FormAttachment(100);
        // The browser has a fixed height of 300 and stretches across the full width.
        fData.height = 300;
        browser.setLayoutData(fData);

        Group noticeGroup = new Group(shell, SWT.NONE);

        FormLayout groupLayout;
        groupLayout = new FormLayout();
        groupLayout.marginWidth = Native.H_MARGIN / 2;
        groupLayout.spacing = Native.H_MARGIN;
        noticeGroup.setLayout(groupLayout);

        fData = new FormData();
        fData.top = new FormAttachment(browser);
        fData.left = new FormAttachment(0);
        fData.right = new FormAttachment(100);
        noticeGroup.setLayoutData(fData);

        Label noticeLabel = new Label(noticeGroup, SWT.WRAP);
        noticeLabel.setText(noticeStr);

        fData = new FormData();
        fData.top = new FormAttachment(0);
        fData.left = new FormAttachment(0);
        fData.right = new FormAttachment(100);
        noticeLabel.setLayoutData(fData);


        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText("OK");
        fData = new FormData();
        fData.width = Native.BUTTON_SML;
        // The OK button's left edge sits 30 pixels left of the horizontal center, which places the
        // button near the middle.
        fData.left = new FormAttachment(50, -30);
        fData.top = new FormAttachment(noticeGroup, 30);
        okButton.setLayoutData(fData);


        previousButton = new Button(shell, SWT.PUSH);
        previousButton.setText("Previous Package");
        fData = new FormData();
        // Previous ends at OK's left edge and Next starts at OK's right edge, so the two buttons
        // sit on either side of OK.
        fData.right = new FormAttachment(okButton);
        fData.top = new FormAttachment(noticeGroup, 30);
        fData.width = Native.BUTTON_MED;
        previousButton.setLayoutData(fData);
        // Both navigation buttons start disabled; updateDisplayedPackageInfo enables them
        // according to the current index.
        previousButton.setEnabled(false);

        nextButton = new Button(shell, SWT.PUSH);
        nextButton.setText("Next Package");
        fData = new FormData();
        fData.left = new FormAttachment(okButton);
        fData.top = new FormAttachment(noticeGroup, 30);
        fData.width = Native.BUTTON_MED;
        nextButton.setLayoutData(fData);
        nextButton.setEnabled(false);

        packageNumberLbl = new Label(shell, SWT.NONE);
        fData = new FormData();
        fData.left = new FormAttachment(0);
        fData.top = new FormAttachment(noticeGroup);
        fData.width = 200;
        packageNumberLbl.setLayoutData(fData);

        okButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doOk();
            }
        });


        previousButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doPrevious();
            }
        });

        nextButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                doNext();
            }
        });

        

        // Sizes the shell for a width hint of 350; setMinimumSize above still keeps it at least
        // 550 by 370.
        shell.setSize(shell.computeSize(350, SWT.DEFAULT));

        SGuiUtil.centerShellRelative(shell, getParent());
    }

    public void open() {
        // Each call to open creates a new task using the provider held at that moment.
        task = new TrackingInformationRetrievingTask(trackingInformationProvider, trackingNumbers, orderIds);
        task.done = new DoneMethod() {
            @Override
            public void done() {
                // On failure no tracking window is built, and only an error dialog with the
                // exception message appears.
                if (task.isExceptionOccured()) {
                    SStandardDialog.displayErrorDialog("Unable to get tracking results:\n\n" + task.getException().getMessage(), false);
                }
                else {
                    // asyncExec puts the widget work on the display thread, whichever thread calls
                    // done.
                    MainFrame.getDisplay().asyncExec(new Runnable() {
                        public void run() {
                            // The result is stored in a field so that reallyOpenTrackingDialog can
                            // read it.
                            perPackageInfo = task.getPerPackageInfo();
                            reallyOpenTrackingDialog();
                        }
                    });
                }
            }
        };
        TaskProgressDialog.execute(task);
    }

    private void reallyOpenTrackingDialog() {
        initWidgets();
        // The index is reset before the list is filled and the display refreshed, so the first
        // package is shown first.
        currentPackageIndex = 0;
        setPackageInfoList(perPackageInfo);
        updateDisplayedPackageInfo();
        shell.open();
    }

    /*
     * Updates the browser window to show the information for the package.
     * There is also a label that displays the current package number
     * and the total number of packages.
     */
    public void updateDisplayedPackageInfo() {

        // With an empty list the label and browser stay blank, and both buttons stay disabled from
        // initWidgets.
        if (!packageInfoList.isEmpty()) {
            int totalPackages = packageInfoList.size();
            setLabelText(
                    "Package " + 
                    (currentPackageIndex + 1) +
                    " of " +
                    totalPackages);

            // The browser renders the string as its page content.
            browser.setText(packageInfoList.get(currentPackageIndex));

            previousButton.setEnabled(currentPackageIndex > 0);
            // At index 1 of 3 the label reads "Package 2 of 3" and both buttons are enabled; at
            // index 2 Next is disabled.
            nextButton.setEnabled(currentPackageIndex + 1 < totalPackages);
        }
    }

    /**
     * Only tasks created by later calls to open use a provider set here.
     */
    public void setTrackingInformationProvider(
            TrackingInformationProvider trackingInformationProvider)
    {
        this.trackingInformationProvider = trackingInformationProvider;
    }

    public TrackingInformationProvider getTrackingInformationProvider() {
        return trackingInformationProvider;
    }
    
    /**
     * Needs initWidgets to have created the label first.
     */
    public void setLabelText(String text) {
        packageNumberLbl.setText(text);
    }
}
