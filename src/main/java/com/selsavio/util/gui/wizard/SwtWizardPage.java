package com.selsavio.util.gui.wizard;

import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.Nullable;

public abstract class SwtWizardPage {
    protected SwtWizard wizard;

    public SwtWizardPage(SwtWizard wizard) {
        this.wizard = wizard;
    }

    public abstract Composite getView(Composite parent);

    /**
     * Answers whether the user may advance to the next page.
     *
     * @return <code>true</code> if Next button should be enabled, <code>false</code> if Next button should be disabled.
     */
    protected boolean isNextAllowed() {
        // Checked when Next is pressed and whenever the wizard refreshes; call
        // wizard.pageChanged(this) after this answer changes so the button state follows it.
        return true;
    }

    /**
     * Prepares this page for displaying on screen.
     */
    protected void prepare() {
    }

    /**
     * Called when the user presses the Next button.
     */
    protected void next() {
    }

    /**
     * Called when the user presses the Back button.
     */
    protected void previous() {
    }

    /**
     * Returns page title to display in step list pane.
     *
     * @return title or <code>null</code> to use default.
     */
    @Nullable
    public String getTitle() {
        return null;
    }

    /**
     * Called when the user tries to close the window.
     *
     * @return <code>true</code> to allow the cancel operation, <code>false</code> to prevent it.
     */
    public boolean cancel() {
        return true;
    }

    /**
     * Whether this page should be skipped.
     */
    public boolean shouldBeSkipped() {
        // A skipped page must not be the first or last one.
        return false;
    }
}
