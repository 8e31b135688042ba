/*
 * Abstracts the part-number entry dialog so callers can show it, close it, and read its fields and
 * button.
 */
package com.selsavio.ui.createorder;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public interface SelectPartNumberDialog {
    public void show();
    public void close();
    public boolean isDisposed();
    public Text getPartNumberText();
    public Spinner getQuantitySpinner();
    public Button getAddItemButton();
}
