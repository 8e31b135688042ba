package com.selsavio.cordage.email;

import com.selsavio.cordage.orders.Order;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Fills the variable tags of an HTML e-mail template with an order's values.
 */
public class TemplateEngine
{
	private static final Logger log = Logger.getLogger(TemplateEngine.class);

	/**
	 * Replaces every variable tag in the HTML with the order's value, HTML escaped and with line
	 * breaks kept. A value that can't be read is left empty.
	 */
	@NotNull
	public String render(@NotNull String html, @NotNull Order order)
	{
		String result = html;
		for (TemplateVariable v : TemplateVariable.values()) {
			String tag = v.getTemplate();
			// A tag the template doesn't hold is skipped, so its value is never read and a failing
			// one is never logged.
			if (!result.contains(tag))
				continue;
			String value;
			try {
				value = v.valueFor(order);
			} catch (RuntimeException e) {
				// One unreadable value is logged and left empty rather than stopping the whole
				// e-mail.
				log.error("Unable to fill " + tag, e);
				value = "";
			}
			// Escaping comes before the line break swap so the inserted "<br>" stays markup; e.g.
			// "a<b\nc" becomes "a&lt;b<br>c".
			result = result.replace(tag, StringEscapeUtils.escapeHtml4(value).replace("\n", "<br>"));
		}
		return result;
	}
}
