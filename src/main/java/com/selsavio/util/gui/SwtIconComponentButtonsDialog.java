package com.selsavio.util.gui;

import com.selsavio.base.SwtThread;
import com.selsavio.ui.Fonts;
import com.selsavio.ui.Images;
import com.selsavio.util.Native;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.jetbrains.annotations.Nullable;

/**
 * Generic Icon-Component-Button dialog panel. The basic form of this panel is made up of:
 *
 * 1. an icon as the header of the dialog, followed by
 * 2. a description field, describing the dialog action, optionally followed by
 * 3. a special "component" which the child dialog class can fill in,
 * then
 * 4. several action buttons.
 */
@SuppressWarnings("unused")
public abstract class SwtIconComponentButtonsDialog {

    // the window
    @Nullable
    private Shell shell;

    // parent
    private Shell parent;

    // the title
    private final String title;

    // the header (if required)
    private final String header;

    // resource path to icon image
    private final String iconResourcePath;

    // the message
    private final String message;

    // the position of the icon on the dialog. Default: center
    private int iconPosition = SWT.CENTER;

    /**
     * Create an Icon-Component-Button dialog
     *
     * @param title Title of dialog.
     * @param iconResource Resource path to icon.
     * @param message Description of dialog action.
     */
    public SwtIconComponentButtonsDialog(String title, String iconResource, String message) {
        // No parent given, so initWidgets falls back to the display's active shell.
        this (title, iconResource, message, null);
    }

    /**
     * Create an Icon-Component-Button dialog
     *
     * @param title Title of dialog.
     * @param iconResource Resource path to icon.
     * @param message Description of dialog action.
     * @param parent The parent window. If null, opens relative to active shell.
     */
    public SwtIconComponentButtonsDialog(String title, String iconResource, String message, Shell parent) {
        this (title, iconResource, message, parent, SWT.NONE);
    }

    /**
     * Create an Icon-Component-Button dialog
     *
     * @param title Title of dialog.
     * @param iconResource Resource path to icon.
     * @param message Description of dialog action.
     * @param parent The parent window. If null, opens relative to active shell.
     * @param iconPos The vertical alignment of the icon within the dialog.
     */
    public SwtIconComponentButtonsDialog(String title, String iconResource, String message, Shell parent, int iconPos) {
        // No header is shown for this constructor.
        this (title, iconResource, null, message, parent, iconPos);
    }

    /**
     * Create an Icon-Component-Button dialog
     *
     * @param title Title of dialog.
     * @param iconResource Resource path to icon.
     * @param header The header of the dialog.
     * @param message Description of dialog action.
     * @param parent The parent window. If null, opens relative to active shell.
     * @param iconPos The vertical alignment of the icon within the dialog.
     */
    public SwtIconComponentButtonsDialog(String title, String iconResource, String header, String message, Shell parent, int iconPos) {
        this.iconResourcePath = iconResource;
        this.title = title;
        this.header = header;
        this.parent = parent;
        this.message = message;
        // iconPos is used as the vertical alignment of the icon cell, so it should be SWT.TOP,
        // SWT.CENTER, SWT.BOTTOM or SWT.FILL.
        this.iconPosition = iconPos;
    }

    /**
     * Initialize widgets.
     */
    private void initWidgets() {
        // make sure our parent shell is initiated properly.
        if (parent == null)
            parent = SwtThread.getDisplay().getActiveShell();

        // initialize our window
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(title);
        shell.setImage(SGuiUtil.getIconForShell());

        // initialize the layout, etc
        FormLayout layout = new FormLayout();
        // The shell uses FormLayout: icon and text on top, then the optional special composite,
        // then the buttons, each attached below the previous one.
        layout.marginHeight = Native.V_MARGIN;
        layout.marginWidth = Native.H_MARGIN;
        layout.spacing = Native.V_SPACING;
        shell.setLayout(layout);

        // make a composite for the icon and description
        Composite iconAndDesc = new Composite(shell, SWT.NONE);
        FormData data = new FormData();
        data.left = new FormAttachment(0);
        data.right = new FormAttachment(100);
        data.top = new FormAttachment(0);
        iconAndDesc.setLayoutData(data);
        // Two columns: the icon on the left and the text on the right.
        GridLayout compLayout = new GridLayout(2, false);
        compLayout.marginWidth = 0;
        compLayout.marginHeight = 0;
        // The gap between icon and text is 1.5 times the platform horizontal spacing.
        compLayout.horizontalSpacing = (int) (1.5 * Native.H_SPACING);
        iconAndDesc.setLayout(compLayout);

        // add the icon image
        Label icon = new Label(iconAndDesc, SWT.CENTER);
        Image image = Images.imageWithName(iconResourcePath);
        icon.setImage(image);
        GridData iconData = new GridData(SWT.LEFT, this.iconPosition, false, false);
        icon.setLayoutData(iconData);

        // add the header if needed
        if (header != null) {
            Label headerLabel = new Label(iconAndDesc, SWT.WRAP);
            headerLabel.setFont(Fonts.boldSystemFont());
            headerLabel.setText(header);
            GridData labelData = new GridData(SWT.LEFT, SWT.TOP, true, false);
            // Wrapping labels need a width hint; without one they grow to the full text length on
            // a single line.
            labelData.widthHint = 320;
            headerLabel.setLayoutData(labelData);
            // The filler takes the icon column of the next row so the description lines up under
            // the header.
            new Label(iconAndDesc, SWT.NONE); // filler
        }

        // add the description
        Label description = new Label(iconAndDesc, SWT.WRAP);
        description.setText(this.message);
        GridData labelData = new GridData(SWT.LEFT, SWT.TOP, true, false);
        labelData.widthHint = 320;
        description.setLayoutData(labelData);

        // attempt to add a special composite, where it is permitted
        Composite specialComposite;
        // getSpecialComposite returns null when the subclass added nothing, so the buttons then
        // attach straight below the description.
        if ((specialComposite = getSpecialComposite(shell, 0)) != null) {
            data = new FormData();
            data.top = new FormAttachment(iconAndDesc);
            data.left = new FormAttachment(0);
            data.right = new FormAttachment(100);
            specialComposite.setLayoutData(data);
            this.modifySpecialCompositeLayoutData(specialComposite);

            // make the description be as wide as the component.
            int width = specialComposite.getBounds().width;
            // 10 pixels narrower than the composite; if the width is 10 or less (for example 0
            // before layout), the default 320 is used.
            labelData.widthHint = (width - 10 > 0) ? (width - 10) : 320;
            description.setLayoutData(labelData);
        }

        // make button composite
        Composite buttonComp = new Composite(shell, SWT.NONE);
        RowLayout buttonLayout = new RowLayout();
        buttonLayout.wrap = true;
        buttonLayout.marginWidth = 0;
        buttonLayout.marginHeight = 0;
        buttonComp.setLayout(buttonLayout);
        // Subclasses fill the button row here; RowLayout with wrap lets many buttons flow onto
        // more lines.
        this.initButtons(buttonComp);
        data = new FormData();

        // attempt to attach to speciality component.
        if (specialComposite != null)
            data.top = new FormAttachment(specialComposite);
        else
            data.top = new FormAttachment(iconAndDesc);

        // The buttons are attached to the right edge only, so they sit right-aligned.
        data.right = new FormAttachment(100);
        buttonComp.setLayoutData(data);

        // pack and center.
        shell.pack(true);
        SGuiUtil.centerShellRelative(shell, this.parent);

        // Closing the window disposes the shell and clears the field, so the next setVisible(true)
        // builds the widgets again.
        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event e) {
                handleClose();
            }
        });
    }

    /**
     * Method called when the shell is closed.
     */
    @SuppressWarnings("EmptyMethod")
    private void handleClose() {
        // hide and dispose.
        setVisible(false);
    }

    /**
     * Initialize the special component of this dialog. Overridden.
     *
     * @param specialComposite The container Composite for this.
     */
    protected void initSpecialComposite(Composite specialComposite) {
        // overridden
    }

    /**
     * Get the special component of this dialog.
     *
     * @param parent The parent Composite of the special Composite.
     * @param flags Currently no flags used.
     * @return The special composite to be used, or null indicating that this component is not initialized.
     */
    @Nullable
    protected Composite getSpecialComposite(Composite parent, int flags) {
        // make composite
        Composite specialComposite = new Composite(shell, SWT.NONE);

        // delegate to child class to init this composite.
        this.initSpecialComposite(specialComposite);

        // if the children are all zero, then dispose of the composite.
        if (specialComposite.getChildren().length == 0) {
            specialComposite.dispose();
            specialComposite = null;
        }

        // return
        return specialComposite;
    }

    /**
     * Initialize the buttons for this window.
     *
     * @param buttonComposite The button composite to be initialized.
     */
    protected abstract void initButtons(Composite buttonComposite);

    /**
     * Show this dialog.
     *
     * @param b boolean
     */
    public void setVisible(boolean b) {
        // Widgets are built lazily on the first show and again after each close.
        if (b) {
            // initialize on demand if needed
            if (this.shell == null)
                this.initWidgets();

            // create shell.
            this.shell.open();
        } else {
            // set visibility false.
            if (this.shell == null)
                return;
            else if (!this.shell.isDisposed())
                this.shell.dispose();

            // The field is cleared even if the shell was already disposed, so isVisible and later
            // shows start fresh.
            this.shell = null;
        }
    }

    /**
     * Make this dialog visible (ie. opened) and block until it is be disposed.
     */
    public void openAndWaitUntilClosed() {
        // make this dialog visible.
        setVisible(true);

        // block until we are closed.
        SwtThread.blockUntilDisposed(this.shell);
    }

    /**
     * Whether or not this dialog is visible.
     *
     * @return boolean
     */
    public boolean isVisible() {
        // False before the first show, after close, and while the shell is still hidden.
        return this.shell != null && !this.shell.isDisposed() && this.shell.isVisible();
    }

    /**
     * Method for modifying the spacing data of a the special component (perhaps a text field).
     *
     * @param specialComposite The initialized specialized composite of this dialog.
     */
    protected void modifySpecialCompositeLayoutData(Composite specialComposite) {
        // overridden
    }

    /**
     * Get the shell
     *
     * @return shell.
     */
    @Nullable
    protected Shell getShell() {
        // Null until the dialog is shown and again after it closes.
        return this.shell;
    }
}
