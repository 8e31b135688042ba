package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

public class SwtText extends Text {

    public SwtText(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Adjustment for the layout data in the case of Windows or Mac, to ensure
     * that the grid window fits the contents of the parent container.
     *
     * @param layoutData the new layout data
     */
    @Override
    public void setLayoutData(Object layoutData) {

        // custom tweak only if we've got grid data.
        if (layoutData instanceof GridData) {

            // specialized calculations platform by platform.
            if (CoreUtil.isMac())
                // handle screen on Mac.
                this.handleGridDataOnMac(layoutData);

            else if (CoreUtil.isWindows())
                // handle special windows crop
                this.handleGridDataOnWindows(layoutData);
        }

        // call super.
        super.setLayoutData(layoutData);
    }

    /**
     * Handle setting grid data on windows.
     *
     * @param layoutData The layout data.
     */
    private void handleGridDataOnWindows(@NotNull Object layoutData) {
        // account for border when setting the width
        int CROP_X = 12;
        // On Windows 12 pixels are taken off a set width hint to allow for the border; -1
        // (SWT.DEFAULT) is not changed.
        if(((GridData)layoutData).widthHint != -1)
            ((GridData)layoutData).widthHint -= CROP_X;
    }

    /**
     * Handle setting grid data on Mac.
     *
     * @param layoutData The layout data.
     */
    private void handleGridDataOnMac(@NotNull Object layoutData) {
        // On Mac 2 pixels are taken off, plus 12 more when bordered; for example a hint of 200
        // becomes 198, or 186 with SWT.BORDER.
        int CROP_X = 2;
        // The GridData is changed in place, so setting the same object again shrinks it again.
        if (((GridData) layoutData).widthHint != -1) {
            ((GridData) layoutData).widthHint -= CROP_X;

            // increase padding if this text has a border.
            if ((this.getStyle() & SWT.BORDER) == SWT.BORDER)
                ((GridData) layoutData).widthHint -= 12;
        }
    }

    /**
     * SWT forbids subclassing Text unless this check is overridden.
     */
    @Override
    protected void checkSubclass(){ /* allow text subclassing */ }
}
