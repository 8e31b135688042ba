package com.selsavio.cordage.data;

import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreLinkHandlerBase;
import com.selsavio.cordage.util.LinkHandlerProvider;
import com.selsavio.cordage.util.LinkManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link, carried by messages and issues, that opens the order inspector at the row of a field of
 * an order, box or item.
 */
public class InspectorLink {

	@NotNull
	private final FieldDescription field;
	@Nullable
	private final Object subject;
	@NotNull
	private final Object target;

	private InspectorLink(@NotNull FieldDescription field, @Nullable Object subject, @NotNull Object target) {
		this.field = field;
		this.subject = subject;
		this.target = target;
	}

	/**
	 * @param field the field whose row is opened
	 * @param subject what the message is about
	 * @param target the order, box or item whose field it is
	 * @return the link
	 */
	@NotNull
	public static InspectorLink create(@NotNull FieldDescription field, @Nullable Object subject, @NotNull Object target) {
		return new InspectorLink(field, subject, target);
	}

	/**
	 * @param field a field of the order
	 * @param order the order
	 * @return an HTML anchor to the field's row, showing the field's name
	 */
	@NotNull
	public static String createHtml(@NotNull FieldDescription field, @NotNull Order order) {
		// The order is both the subject and the target.
		return create(field, order, order).toHtml();
	}

	@NotNull
	public FieldDescription getField() {
		return field;
	}

	@Nullable
	public Object getSubject() {
		return subject;
	}

	@NotNull
	public Object getTarget() {
		return target;
	}

	/**
	 * @return the path of the field's row within the inspector of its target
	 */
	@NotNull
	public String getInspectorPath() {
		// A display name "Weight" gives "name:Weight". Fields with the same display name get the
		// same path, and one without a display name gives "name:".
		return "name:" + (field.getDisplayName() != null ? field.getDisplayName() : "");
	}

	/**
	 * @return the link
	 * @throws IllegalStateException if the program's link handler can't make inspector links
	 */
	@NotNull
	public String getPath() {
		// The handler is looked up on every call, so toHtml and toString throw too when it makes
		// no inspector links.
		CoreLinkHandlerBase handler = LinkHandlerProvider.getInstance().getLinkHandler();
		if (!(handler instanceof LinkManager)) {
			throw new IllegalStateException("The link handler makes no inspector links.");
		}
		return ((LinkManager) handler).getLink(target, getInspectorPath());
	}

	/**
	 * @return an HTML anchor to the field's row, showing the field's name
	 */
	@NotNull
	public String toHtml() {
		// String.format prints a null display name as "null".
		return String.format("<a href='%s'>%s</a>", getPath(), field.getDisplayName());
	}

	@Override
	public String toString() {
		return getPath();
	}
}
