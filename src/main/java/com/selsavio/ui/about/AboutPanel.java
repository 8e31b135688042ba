package com.selsavio.ui.about;

import com.swtdesigner.SWTResourceManager;
import com.selsavio.base.Application;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.gui.SGuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.NotNull;

public class AboutPanel extends Composite {

    private Label versionLabelT;
    private Label licenceeLabelT;
    private Label buildNumberLabelT;
    private Label memoryLabelT;
    private Label legalNotices;

    /**
     * Fixed at construction because createContents reads it to decide whether the memory row
     * exists; controllers check it before writing to that row.
     */
    private final boolean showMemoryUsage;

    public boolean isShowMemoryUsage() {
        return showMemoryUsage;
    }

    private Label readyshipperLabel;
    private final boolean showProgressBar;
    private boolean showLegalNotes;
    private ProgressBar progressBar;
    /**
     * Number of major steps the progress bar is divided into, set through setSteps and used as the
     * divisor in refresh.
     */
    private int steps;

    public String readyMsg = "Initializing...";
    /**
     * Progress state read by refresh: done counts finished steps, and microDone is progress within
     * the current step in bar percent units.
     */
    public int microDone = 0;
    public int done = 0;
    private Label licenceKeyLabelT;

    /**
     * Stand-alone launcher that shows the panel with a fixed notice string and runs the SWT event
     * loop until the shell is closed.
     */
    public static void main(String args[]) {
        try {
            Display display = Display.getDefault();
            AboutPanel about = AboutPanel.openInShell(display);

            Shell shell = about.getShell();
            about.setThirdPartyLegalNotices("UPS, THE UPS SHIELD TRADEMARK, THE UPS READY MARK, THE UPS ONLINE TOOLS MARK AND THE COLOR BROWN ARE TRADEMARKS OF UNITED PARCEL SERVICE OF AMERICA, INC. ALL RIGHTS RESERVED\n\nDazzle trademark is a registered trademark of Endicia Dazzle");
            shell.open();
            shell.pack();
            while (!shell.isDisposed()) {
                // Sleeping when no events are pending keeps the loop from spinning.
                if (!display.readAndDispatch()) display.sleep();
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static AboutPanel openInShell(Display display) {
        // The shell gets title, close and minimize buttons, a minimum size of 300 by 420, and a
        // FillLayout so the panel fills it. The panel is created with the memory, progress bar and
        // legal notice sections all off.
        Shell shell = new Shell(display, SWT.TITLE | SWT.CLOSE | SWT.MIN);
        shell.setText("About ReadyShipper");
        shell.setMinimumSize(300, 420);
        shell.setLayout(new FillLayout());

        return new AboutPanel(shell, SWT.NONE, false, false, false);
    }

    public AboutPanel(@NotNull Shell shell, int style, boolean showMemoryUsage, boolean showProgressBar, boolean showLegalNotes) {
        super(shell, style);
        // The flags are stored before createContents runs, because it reads them to choose which
        // widgets to build.
        this.showMemoryUsage = showMemoryUsage;
        this.showProgressBar = showProgressBar;
        this.showLegalNotes = showLegalNotes;
        // Vertical spacing comes from marginTop and marginBottom of 22 with marginHeight zeroed,
        // while both sides get 20 from marginWidth.
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginBottom = 22;
        gridLayout.marginTop = 22;
        gridLayout.marginHeight = 0;
        gridLayout.marginLeft = 0;
        gridLayout.marginRight = 0;
        gridLayout.marginWidth = 20;
        gridLayout.numColumns = 1;
        this.setLayout(gridLayout);

        shell.setImage(SGuiUtil.getIconForShell());

        createContents();
    }

    /**
     * Create contents of the window.
     */
    protected void createContents() {
        
        // With a single column, widgets stack top to bottom in the order they are created here.
        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        label.setImage(Images.imageWithName(Application.getSharedApplication().getIconPath(128)));
        
        readyshipperLabel = new Label(this, SWT.NONE);
        readyshipperLabel.setFont(SWTResourceManager.getFont("Impact", 25, SWT.NORMAL));
        GridData gd_readyshipperLabel = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        gd_readyshipperLabel.verticalIndent = 20;
        readyshipperLabel.setLayoutData(gd_readyshipperLabel);
        readyshipperLabel.setText("ReadyShipper");

        versionLabelT = new Label(this, SWT.NONE);
        versionLabelT.setForeground(SWTResourceManager.getColor(68, 68, 68));
        versionLabelT.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        versionLabelT.setText("Version 4.0.0");

        // The composite takes spare vertical space. Inside it, each caption is right-aligned in
        // the first column next to its value label in the second.
        Composite composite = new Composite(this, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, true));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        composite.setLayout(gridLayout);

        Label licensedToLabel = new Label(composite, SWT.NONE);
        licensedToLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        licensedToLabel.setText("Licensed To:");

        licenceeLabelT = new Label(composite, SWT.NONE);
        licenceeLabelT.setText("Noone");
        
        Label licenceKeyLabel = new Label(composite, SWT.NONE);
        licenceKeyLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
        licenceKeyLabel.setText("License Key:");
        
        licenceKeyLabelT = new Label(composite, SWT.NONE);
        licenceKeyLabelT.setText("");

        Label buildNumberLabel = new Label(composite, SWT.NONE);
        buildNumberLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        buildNumberLabel.setText("Build:");

        buildNumberLabelT = new Label(composite, SWT.NONE);
        buildNumberLabelT.setText("Unknown");

        if (showMemoryUsage) {
            Label memoryLabel = new Label(composite, SWT.NONE);
            memoryLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
            memoryLabel.setText("Memory Usage:");

            memoryLabelT = new Label(composite, SWT.NONE);
            memoryLabelT.setText("Unknown");
        }

        if (showProgressBar) {
            // The bar fills its row horizontally and works in percent from 0 to 100, which refresh
            // relies on.
            progressBar = new ProgressBar(this, SWT.HORIZONTAL | SWT.SMOOTH);
            progressBar.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, true));
            progressBar.setMinimum(0);
            progressBar.setMaximum(100);
            progressBar.setSelection(0);
        }

        // An empty label that takes all spare space, pushing the lines below it to the bottom of
        // the panel.
        Label resizableArea = new Label(this, SWT.NONE);
        GridData resizableArea_gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        resizableArea.setLayoutData(resizableArea_gd);

        Label copyrightSelsavioLabel = new Label(this, SWT.NONE);
        copyrightSelsavioLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
        copyrightSelsavioLabel.setFont(SWTResourceManager.getFont("Helvetica", Fonts.SMALL_SIZE, SWT.NORMAL));
        copyrightSelsavioLabel.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, false, false));
        copyrightSelsavioLabel.setText("Copyright 2006-2017 Acme Parcel Co.");

        Label allRightsReservedLabel = new Label(this, SWT.NONE);
        allRightsReservedLabel.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
        allRightsReservedLabel.setFont(SWTResourceManager.getFont("Helvetica", Fonts.SMALL_SIZE, SWT.NORMAL));
        allRightsReservedLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
        allRightsReservedLabel.setText("All Rights Reserved.");

        if (showLegalNotes) {
            // An empty label that acts as a spacer row above the notices.
            new Label(this, SWT.WRAP);

            legalNotices = new Label(this, SWT.WRAP);
            legalNotices.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY));
            legalNotices.setFont(SWTResourceManager.getFont("Helvetica", Fonts.SMALL_SIZE, SWT.NORMAL));
            legalNotices.setText("");
            GridData gd = new GridData(SWT.CENTER, SWT.CENTER, true, false);
            // A width hint of 280 makes the wrapping label break long notices onto new lines
            // instead of widening the panel.
            gd.widthHint = 280;
            legalNotices.setLayoutData(gd);
        }
    }

    @Override
    protected void checkSubclass() {
        // Disable the check that prevents subclassing of SWT components
    }

    protected Label getReadyshipperLabel() {
        return readyshipperLabel;
    }

    protected Label getMemoryLabelT() {
        return memoryLabelT;
    }

    protected Label getBuildNumberLabelT() {
        return buildNumberLabelT;
    }

    protected Label getLicenceeLabelT() {
        return licenceeLabelT;
    }

    public Label getVersionLabelT() {
        return versionLabelT;
    }

    public void setThirdPartyLegalNotices(String third_party_legal_notice) {
        if (legalNotices.isDisposed()) return;
        
        legalNotices.setText(third_party_legal_notice);
        // Packing after setting the text resizes the panel to the new notice height.
        this.pack();
    }
    
    public void clearLegalNotices() {
        // The label is a child of this panel, so a panel that is not disposed also has a live
        // label.
        if (isDisposed()) return;
        
        legalNotices.setText("");
        this.pack();
    }

    public void setSteps(int steps) {
        this.steps = steps;
        // Refreshes at once so the bar reflects the new step size.
        refresh();
    }

    public void refresh() {
        if (isDisposed()) return;

        // Each step spans 100/steps percent, and microDone is capped one below that span so
        // progress within a step never reaches the next step's mark. With 4 steps, done 2 and
        // microDone 30, the span is 25 and the bar goes to 2*25 + min(30, 24) = 74.
        double baseStep = 100d / steps;
        progressBar.setSelection((int) (done * baseStep + Math.min(microDone, baseStep - 1)));
        redraw();
    }

    protected Label getLicenceKeyLabelT() {
        return licenceKeyLabelT;
    }
}
