package com.selsavio.cordage.plugins;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * One check of a shipping module's rules on an order (or another subject).
 *
 * @param <T> the kind of subject checked.
 */
public abstract class OrderIssueRule<T> {

	/**
	 * Adds the issues found on the subject to the list.
	 */
	protected abstract void collectIssuesFor(@NotNull T subject, @NotNull List<OrderIssue> issues);

	/**
	 * The issues found on the subject; issues that name no subject are about this one.
	 */
	@NotNull
	public List<OrderIssue> getIssues(@NotNull T subject) {
		// A fresh list per call, so issues from earlier calls are not mixed in.
		List<OrderIssue> issues = new ArrayList<OrderIssue>();
		collectIssuesFor(subject, issues);
		for (OrderIssue issue : issues) {
			// Issues that already name a box or item keep their own subject.
			if (issue.subject == null) {
				issue.subject = subject;
			}
		}
		return issues;
	}
}
