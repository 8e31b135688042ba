/*
 * Text field on SwtExtendedControl that shows a hint in dark gray while it is empty and unfocused.
 * The hintOn flag marks when the inner Text holds the hint instead of user text. While hintOn is
 * set, getText returns "" and events from the inner Text are not passed to this control's
 * listeners. Gaining focus removes the hint, and losing focus or setting blank text while
 * unfocused brings it back.
 */
package com.selsavio.util.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Text widget displaying a hint string when empty.
 *
 * @see SwtExtendedControl
 */
public class SHintText extends SwtExtendedControl {
	@Nullable
	private String hint = null;
	/**
	 * True while the inner Text displays the hint rather than user input.
	 */
	private boolean hintOn = false;
	/**
	 * Foreground of the Text when created; restored once the hint is removed and used while
	 * enabled.
	 */
	private Color normalColor;
	private Color hintColor;

	public SHintText(Composite parent, int style) {
		super(parent, style);
		// The inner Text must exist before initialize() and before any listeners are added below.
		control = new Text(this, style);
		initialize();

		// Runs before the colors are read; hint is still null here, so no hint is shown.
		setText("");

		normalColor = control.getForeground();
		hintColor = getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
		control.addListener(SWT.FocusIn, new Listener() {
			public void handleEvent(Event e) {
				focusReceived();
			}
		});
		control.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(@NotNull Event e) {
				focusLost(e);
			}
		});
		control.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(@NotNull Event e) {
				SHintText.this.handleEvent(e);
			}
		});
		control.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(@NotNull Event e) {
				SHintText.this.handleEvent(e);
			}
		});
		control.addListener(SWT.Modify, new Listener() {
			public void handleEvent(@NotNull Event e) {
				SHintText.this.handleEvent(e);
			}
		});
		control.addListener(SWT.Selection, new Listener() {
			public void handleEvent(@NotNull Event event) {
				SHintText.this.handleEvent(event);
			}
		});
		control.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(@NotNull Event e) {
				SHintText.this.handleEvent(e);
			}
		});

		// Sets the field editable and applies the normal color.
		setEnabled(true);
	}

	/**
	 * If any modifications will be made to the text field the given listener will be notified
	 *
	 * @param modifyListener - listener ti modify event
	 */
	public void addModifyListener(@NotNull ModifyListener modifyListener) {
		((Text) control).addModifyListener(modifyListener);
	}

	void handleEvent(@NotNull Event e) {
		// Because showHint and hideHint change the text while hintOn is true, their Modify events
		// are swallowed here.
		if (hintOn) return; // we should never send messages when hint is on
		notifyListeners(e.type, e);
	}

	void focusLost(@NotNull Event e) {
		// Listeners see the focus-out event before the hint may be put back.
		handleEvent(e);
		maybeShowHint();
	}

	@Override
	void focusReceived() {
		super.focusReceived();
		if (hint == null)
			return;

		if (hintOn)
			hideHint();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEditable(enabled);

		// While the hint shows, showHint rewrites the hint text and gray color; otherwise a
		// disabled field uses the hint gray.
		if (hintOn) {
			// force repaint of color
			showHint();
		} else {
			control.setForeground(enabled ? normalColor : hintColor);
		}
	}

	/**
	 * Gets the text
	 *
	 * @return Empty string if hint is on or the text otherwise
	 */
	public String getText() {
		if (hintOn) {
			return "";
		} else {
			return ((Text) control).getText();
		}
	}

	private void hideHint() {
		Text styled = (Text) control;
		// Clears the text while hintOn is still true, so the Modify this causes is not forwarded.
		styled.setText("");
		hintOn = false;
		control.setForeground(normalColor);
	}

	public void setHint(String nHint) {
		hint = nHint;
		if (hint != null) {
			// Whitespace-only text counts as empty, so "   " is replaced by the hint.
			if (((Text) control).getText().trim().equals("")) {
				showHint();
			}
		} else if (hintOn) {
			hideHint();
		}
	}

	public void setText(String text) {
		// Read before the text changes; with focus in the field no hint is shown, so an empty
		// field stays empty for editing.
		boolean editMode = getControl().isFocusControl();
		if (hintOn) {
			hideHint();
		}
		((Text) control).setText(text);
		if (!editMode) {
			maybeShowHint();
		}
	}

	private void maybeShowHint() {
		if (hint == null)
			return;

		// Whitespace-only content is overwritten by the hint.
		if (((Text) control).getText().trim().equals("")) {
			showHint();
		} else {
			hintOn = false;
		}
	}

	private void showHint() {
		// Set before the text changes so the Modify event from writing the hint is suppressed.
		hintOn = true;
		Text text = (Text) control;
		// The hint is shown after one leading space.
		text.setText(" " + hint);
		text.setForeground(hintColor);
	}

	public void setEditable(boolean editable) {
		((Text) control).setEditable(editable);
	}

	@NotNull
	public Text getControl() {
		return (Text) control;
	}

	/**
	 * Demo: a disabled hint field, a button that clears its text five seconds later through
	 * timerExec then asyncExec, and a second Text that focus can move to.
	 */
	public static void main(String[] args) {
		try {
			final Display display = Display.getDefault();
			Shell shell = new Shell(display);
			shell.setLayout(new RowLayout());
			final SHintText text = new SHintText(shell, SWT.BORDER);
			text.setText("");
			text.setHint("Default");
			text.setLayoutData(new RowData(100, SWT.DEFAULT));
			text.setEnabled(false);
			text.setText("");
			text.setText("");
			Button updateTextAfterMoment = new Button(shell, SWT.PUSH);
			updateTextAfterMoment.setText("Update text after 5 seconds");
			Label info = new Label(shell, SWT.NONE);
			info.setText("Click on update button then click on hint text field");
			final Runnable updateTextAfterMomentAction = new Runnable() {
				public void run() {
					display.timerExec(5000, new Runnable() {
						public void run() {
							display.asyncExec(new Runnable() {
								public void run() {
									text.setText("");
								}
							});
						}
					});
				}
			};
			updateTextAfterMoment.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) {
					updateTextAfterMomentAction.run();
				}
			});

			Text text2 = new Text(shell, SWT.BORDER);
			text2.setLayoutData(new RowData(100, SWT.DEFAULT));

			shell.setSize(400, 300);
			shell.open();
			shell.layout();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) display.sleep();
			}
			shell.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
