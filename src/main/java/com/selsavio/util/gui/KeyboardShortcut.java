/*
 * Each constant wraps a Condition that tests a SWT key event. matches first turns the event's
 * character into an uppercase key code and masks the modifier bits, then hands both to the
 * constant's condition.
 */
package com.selsavio.util.gui;

import com.selsavio.cordage.util.CoreUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.jetbrains.annotations.NotNull;

/**
 * Defines keyboard shortcuts in a cross-platform fashion.
 */
public enum KeyboardShortcut {
	SELECT_ALL(new KeyboardShortcut.Condition() {
		@Override
		public boolean matches(@NotNull Event e, int key, int mods) {
			// Mac tests Command with the raw character, Windows tests Ctrl with the normalized
			// key; on any other platform this is false.
			return (CoreUtil.isMac() && (e.stateMask & SWT.COMMAND) != 0 && (e.character == 'a' || e.character == 'A'))
					|| (CoreUtil.isWindows() && (mods & SWT.CTRL) != 0 && (key == 97 || key == 65));
		}
	}),
	DELETE(new KeyboardShortcut.Condition() {
		@Override
		public boolean matches(@NotNull Event e, int key, int mods) {
			return (e.keyCode == SWT.DEL)
					|| (CoreUtil.isMac() && e.keyCode == SWT.BS);
		}
	}),
	;

	private KeyboardShortcut.Condition condition;

	private KeyboardShortcut(KeyboardShortcut.Condition condition) {
		this.condition = condition;
	}

	public boolean matches(@NotNull Event e) {
		// Character
		int key = e.character;
		if (key == 0) key = e.keyCode;
		else if ((0 <= key) && (key <= 31)) {
			// With Ctrl pressed the character is a control code, map it back to the letter
			if ((e.stateMask & SWT.CTRL) != 0) {
				// Ctrl+A arrives as character 1; adding 64 gives 65, which is 'A'.
				key += 64;
			}
		} else if ((97 <= key) && (key <= 122)) {
			// Lowercase 'a' (97) becomes 65, so conditions compare only against uppercase codes.
			key -= 32;
		}
		int mods = e.stateMask & SWT.MODIFIER_MASK;
		return condition.matches(e, key, mods);
	}

	private interface Condition {
		boolean matches(Event e, int key, int mods);
	}
}
