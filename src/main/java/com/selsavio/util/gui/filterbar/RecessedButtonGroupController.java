/*
 * Each added button gets a Selection listener that deselects the group's other buttons and then
 * forwards the same event to the callback given at construction.
 */
package com.selsavio.util.gui.filterbar;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps a group of buttons mutually exclusive: selecting one deselects the rest.
 */
public class RecessedButtonGroupController {

	private ArrayList<RecessedButton> buttons;
	private Listener buttonSelectedCallback;

	public RecessedButtonGroupController(Listener buttonSelectedCallback) {
		this.buttonSelectedCallback = buttonSelectedCallback;
		buttons = new ArrayList<RecessedButton>();
	}

	public void addButton(@NotNull RecessedButton button) {
		registerButton(button);
		buttons.add(button);
	}

	private void registerButton(@NotNull RecessedButton button) {
		button.addListener(SWT.Selection, new Listener() {
			public void handleEvent(@NotNull Event event) {
				handleSwitch(event);
			}}
		);
	}

	/**
	 * The event's widget is the button that fired it, so that button stays selected; deselecting
	 * first means the callback already sees a single selection.
	 */
	public void handleSwitch(@NotNull Event e) {
		deselectRestOfButtons(e.widget);
		buttonSelectedCallback.handleEvent(e);
	}

	private void deselectRestOfButtons(Object selectedButton) {
		for (RecessedButton button : buttons) {
			if (button == selectedButton) {
				continue;
			}
			button.setSelected(false);
		}
	}

	/**
	 * Programmatic selection skips the callback, so no listener hears about it; an index outside
	 * the list throws from buttons.get.
	 */
	public void setSelectedItemByIndex(int index) {
		RecessedButton selectedButton = buttons.get(index);
		deselectRestOfButtons(selectedButton);
		selectedButton.setSelected(true);
	}
}
