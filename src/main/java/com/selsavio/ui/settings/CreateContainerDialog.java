/*
 * Common contract for the popover and shell container forms, giving the controller show, close,
 * the five input fields and the Add button.
 */
package com.selsavio.ui.settings;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public interface CreateContainerDialog {

    public void show();

    public void close();

    public Text getBoxName();

    public Text getLength();

    public Text getWidth();

    public Text getHeight();

    public Text getWeight();

    public Button getAddButton();
}
