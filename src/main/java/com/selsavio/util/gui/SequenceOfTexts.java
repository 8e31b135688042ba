/*
 * Shows one value split across a row of text boxes separated by dash labels, each box with its own
 * character limit. Verify and Modify listeners on every box route into doVerify and handleModify,
 * which push overflow into later boxes, move focus when a box fills, and fire a Modify event on
 * this composite carrying the concatenated text. holdModificationEvents suppresses that handling
 * while setText writes the boxes. Limits start unlimited and are set through setLengthLimits,
 * which also sizes the boxes and redistributes the current text.
 */
package com.selsavio.util.gui;

import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Small composite containing a parameterizable sequence of text controls
 */
public class SequenceOfTexts extends Composite {
	/**
	 * Style bit tested in the constructor; when present, every box with a nonzero limit is sized
	 * by the largest limit.
	 */
	public static int MAKE_TEXT_EQUAL_WIDTH = 2;
	@NotNull
	private final Text[] boxes;
	private int lengthLimits[];
	private boolean makeTextEqualWidth = false;
	private boolean holdModificationEvents = false;

	public SequenceOfTexts(final Composite parent, final int style) {
		this(parent, style, 3);
	}

	public SequenceOfTexts(final Composite parent, final int style, final int boxes) {
		super(parent, style);

		if ((style & MAKE_TEXT_EQUAL_WIDTH) == MAKE_TEXT_EQUAL_WIDTH) {
			makeTextEqualWidth = true;
		}
		// Boxes and dash labels alternate, so 3 boxes need 5 columns: box, dash, box, dash, box.
		final GridLayout layout = new GridLayout(2 * boxes - 1, false);
		layout.horizontalSpacing = 5;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.makeColumnsEqualWidth = false;
		setLayout(layout);
		this.boxes = new Text[boxes];
		lengthLimits = new int[boxes];

		for (int i = 0; i < boxes; ++i) {
			this.boxes[i] = new Text(this, SWT.BORDER);
			this.boxes[i].addListener(SWT.Verify, new Listener() {
				@Override
				public void handleEvent(@NotNull final Event event) {doVerify(event);}
			});
			this.boxes[i].addListener(SWT.Modify, new Listener() {
				@Override
				public void handleEvent(@NotNull final Event event) {handleModify(event);}
			});
			// Integer.MAX_VALUE means unlimited until setLengthLimits is called.
			lengthLimits[i] = Integer.MAX_VALUE;
			if (i + 1 < boxes) {
				Label dash = new Label(this, SWT.NONE);
				dash.setText("-");
				GridData gdata2 = new GridData();
				gdata2.grabExcessHorizontalSpace = false;
				gdata2.horizontalAlignment = SWT.CENTER;
				dash.setLayoutData(gdata2);
			}
		}
	}

	private void doVerify(@NotNull final Event event) {
		// Deletions arrive with empty text and always pass, as does everything while programmatic
		// writes are in progress.
		if ((event.text.length() == 0) || holdModificationEvents) {
			return;
		}
		// Only the last box rejects input at its limit; earlier boxes may overflow, and
		// handleModify moves the excess forward.
		if ((event.widget == boxes[boxes.length - 1]) && (boxes[boxes.length - 1].getText().length() >= lengthLimits[boxes.length - 1])) {
			event.doit = false;
		}
	}

	private void handleModify(@NotNull final Event event) {
		if (holdModificationEvents) {
			return;
		}
		// Defaults to 0 when the event's widget is not one of the boxes.
		int boxIndex = 0;
		for (int i = 0; i < boxes.length; ++i) {
			if (event.widget == boxes[i]) {
				boxIndex = i;
				break;
			}
		}
		// With limits {3, 3, 4} and box 0 holding "1234" and box 1 "56", the text from box 0
		// onward is joined to "123456", dashes are removed, and it is redistributed as "123",
		// "456", "".
		for (int j = boxIndex; j < boxes.length; ++j) {
			if (boxes[j].getText().length() > lengthLimits[j]) {
				final String base = getText(j);
				final String totalText = base.replaceAll("-", "");
				setText(totalText, j);
				break;
			}
		}
		// A focused box whose caret sits exactly at its limit hands focus to the next box.
		for (int i = 0; i < boxes.length - 1; ++i) {
			if (boxes[i].isFocusControl() && (boxes[i].getCaretPosition() == lengthLimits[i])) {
				boxes[i + 1].setFocus();
			}
		}
		fireModifyEvent();
	}

	private void fireModifyEvent() {
		final Event myEvent = new Event();
		myEvent.item = this;
		myEvent.text = getText();
		notifyListeners(SWT.Modify, myEvent);
	}

	private void setText(@NotNull final String text, final int boxIndex) {
		// The previous flag is restored rather than cleared, so a nested call does not end an
		// outer hold early.
		final boolean oldValue = holdModificationEvents;
		try {
			holdModificationEvents = true;
			String nText = text;
			for (int i = boxIndex; i < boxes.length; ++i) {
				// Text left over after the last box is dropped, and boxes past the end of the text
				// are cleared.
				if (nText.length() > 0) {
					final int canFit = Math.min(nText.length(), lengthLimits[i]);
					boxes[i].setText(nText.substring(0, canFit));
					nText = nText.substring(canFit);
				} else {
					boxes[i].setText("");
				}
			}
		}
        finally{
            holdModificationEvents = oldValue;
			// Listeners are notified once the boxes are written, even if writing threw.
			fireModifyEvent();
        }
	}

	@NotNull
	private String getText(final int boxIndex) {
		final StringBuilder result = new StringBuilder();
		for (int i = boxIndex; i < boxes.length; ++i) {
			// Each box is trimmed and joined without separators.
			result.append(boxes[i].getText().trim());
		}
		return result.toString();
	}

	public void setLengthLimits(final int[] limits) {
		// The array is stored as given and must have at least as many entries as there are boxes;
		// a zero entry leaves that box's layout data unchanged.
		lengthLimits = limits;
		final int maxLimit = Collections.max(Arrays.asList(ArrayUtils.toObject(limits)));
		for (int i = 0; i < boxes.length; ++i) {
			if (limits[i] != 0) {
				final GridData gdata  = new GridData();
				final int      limit  = makeTextEqualWidth ? maxLimit : limits[i];
				// Each character is given 12 pixels, so a limit of 4 yields 48; an unlimited box
				// gets -1 and falls back to its default width.
				gdata.widthHint = (limit != Integer.MAX_VALUE ? limit * 12 : -1);
				boxes[i].setLayoutData(gdata);
			}
		}
		layout(true);
		// Rewriting the current text redistributes it under the new limits.
		setText(getText());
	}

	public void setText(@NotNull final String text) {
		setText(text, 0);
	}

	@NotNull
	public String getText() {
		return getText(0);
	}

	@Override
	public boolean setFocus() {
		// Focus goes to the first box.
		return (boxes != null) && (boxes.length > 0) && (boxes[0] != null) && boxes[0].setFocus();
	}
}
