package com.selsavio.util.inspector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;

/**
 * Helps editing a money value in a text field, where the amount is written together with its
 * currency (e.g. "12.50 USD").
 */
public class DBMoneyTextFieldController {

	/**
	 * The first match is selected: "12.50 USD" selects "12.50", "-1,000 EUR" selects "-1,000", and
	 * ".5 USD" selects ".5".
	 */
	private static final Pattern AMOUNT = Pattern.compile("-?[0-9][0-9,]*(\\.[0-9]*)?|-?\\.[0-9]+");

	@NotNull private final Text text;

	public DBMoneyTextFieldController(@NotNull Text text) {
		this.text = text;
	}

	/**
	 * Selects the amount in the field, so typing replaces it and keeps the currency; selects all
	 * when the field holds no amount.
	 */
	public void selectValuePart() {
		// After disposal the field can neither be read nor selected.
		if (text.isDisposed()) {
			return;
		}
		String s = text.getText();
		Matcher m = AMOUNT.matcher(s);
		if (m.find()) {
			text.setSelection(m.start(), m.end());
		} else {
			text.selectAll();
		}
	}
}
