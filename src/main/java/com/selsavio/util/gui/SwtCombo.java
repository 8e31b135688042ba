/*
 * Combo subclass that shrinks GridData layout values per platform before passing them on. On
 * Windows it reduces the width hint; on Mac it reduces the horizontal indent of a read-only combo.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreUtil;

import java.util.Collection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.jetbrains.annotations.NotNull;

public class SwtCombo extends Combo {

    public SwtCombo(Composite parent, int style) {
        super(parent, style);
    }

    @Override
    public void setLayoutData(Object layoutData) {
        if (layoutData instanceof GridData) {
            if (CoreUtil.isWindows()) {
                int CROP_WIDTH = 30;
                // The value -1 equals SWT.DEFAULT, so an unset hint is left alone; a hint of 200
                // becomes 170. The caller's GridData object itself is changed.
                if(((GridData)layoutData).widthHint != -1)
                    ((GridData)layoutData).widthHint -= CROP_WIDTH;
            } else if(CoreUtil.isMac()) {
                if((this.getStyle() & SWT.READ_ONLY) == SWT.READ_ONLY) {
                    // we're a dropdown-style combo box
                    int CROP_X = 3;
                    ((GridData)layoutData).horizontalIndent -= CROP_X;
                }
            }
        }

        super.setLayoutData(layoutData);
    }

    @Override
    protected void checkSubclass(){ /* allow combo subclassing */ }

    public void addAll(@NotNull Collection<String> items) {
        for(String item : items) {
            this.add(item);
        }
    }
}
