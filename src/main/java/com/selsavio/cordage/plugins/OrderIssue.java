package com.selsavio.cordage.plugins;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.orders.Order;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A problem a shipping module finds with an order before shipping: how grave it is, what it is
 * about (the order, a box or an item, and the field), and a message that may hold links.
 * Issues are built in a chain: {@code OrderIssue.with().error().message("...").at(field)}.
 */
public class OrderIssue {

	/**
	 * How grave an issue is. An error stops shipping; a warning does not. Each severity has one
	 * bit in an order's issue mask.
	 */
	public enum Severity {
		/**
		 * Each bit is a distinct power of two so the bits can be ORed into one mask. Keep the
		 * constants in rising order of gravity: getHighestSeverityIssueIcon takes the last one
		 * present.
		 */
		WARNING(1, "/com/selsavio/images/icons/warning-icon-16x16.png"),
		ERROR(2, "/com/selsavio/images/icons/error-icon-16x16.png");

		final int bit;
		@NotNull
		final String imagePath;

		Severity(int bit, @NotNull String imagePath) {
			this.bit = bit;
			this.imagePath = imagePath;
		}
	}

	@NotNull
	public Severity severity = Severity.ERROR;

	/**
	 * The order, box or item the issue is about; set by the rule that found it when the issue
	 * names none.
	 */
	@Nullable
	public Object subject;

	/**
	 * The field the issue is about, or null.
	 */
	@Nullable
	public FieldDescription field;

	@NotNull
	private String message = "";

	/**
	 * Starts a new issue (an error until told otherwise).
	 */
	@NotNull
	public static OrderIssue with() {
		return new OrderIssue();
	}

	@NotNull
	public OrderIssue error() {
		severity = Severity.ERROR;
		return this;
	}

	@NotNull
	public OrderIssue warning() {
		severity = Severity.WARNING;
		return this;
	}

	@NotNull
	public OrderIssue message(@NotNull String message) {
		this.message = message;
		return this;
	}

	@NotNull
	public OrderIssue at(@Nullable FieldDescription field) {
		this.field = field;
		return this;
	}

	/**
	 * The message; it may hold html links.
	 */
	@NotNull
	public String getMessage() {
		return message;
	}

	/**
	 * Where the issue is: the subject (order, box or item) and the field's name when there is one.
	 */
	@NotNull
	public String getReferenceLocation() {
		StringBuilder sb = new StringBuilder();
		// The "Order " prefix is added only for orders; boxes and items print by their own
		// toString.
		if (subject instanceof Order) {
			sb.append("Order ");
		}
		if (subject != null) {
			sb.append(subject);
		}
		if (field != null) {
			// With a subject and a field, the result is "<subject>, <field name>"; a field alone
			// gives just its name.
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(field.getDisplayName());
		}
		return sb.toString();
	}

	/**
	 * The bits of the severities present among the issues.
	 */
	public static int getIssueMask(@Nullable List<OrderIssue> issues) {
		// A warning and an error give 1 | 2 = 3; null or an empty list gives 0.
		int mask = 0;
		if (issues != null) {
			for (OrderIssue issue : issues) {
				mask |= issue.severity.bit;
			}
		}
		return mask;
	}

	/**
	 * The icon of the gravest severity in the mask, or null when the mask is empty.
	 */
	@Nullable
	public static String getHighestSeverityIssueIcon(int issueMask) {
		Severity highest = null;
		for (Severity severity : Severity.values()) {
			// Later constants overwrite earlier ones, so mask 3 gives the error icon and mask 1
			// the warning icon.
			if ((issueMask & severity.bit) != 0) {
				highest = severity;
			}
		}
		return highest != null ? highest.imagePath : null;
	}

	@Nullable
	public static String getImagePathForIssue(@Nullable Severity severity) {
		return severity != null ? severity.imagePath : null;
	}

	@Override
	public String toString() {
		return severity + ": " + message;
	}
}
