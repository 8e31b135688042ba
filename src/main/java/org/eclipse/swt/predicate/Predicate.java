package org.eclipse.swt.predicate;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.eclipse.swt.keyvaluecoding.KeyValueCoding;
import org.eclipse.swt.predicateeditor.PredicateEditorRowTemplate;
import org.eclipse.swt.widgets.PredicateEditorRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Predicate {

	@Nullable
	private CompoundPredicate parent;

	@Nullable
	private PredicateEditorRow rowWidget;

	/**
	 * Listens to changes to the predicate state. Called on any change.
	 */
	@Nullable
	private ChangeListener changeListener;

	/**
	 * Not supported; use FormatStringConverter.parse to build a tree.
	 */
	public static Predicate predicateWithFormat(String format, List<String> args) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the format string representation of this predicate.
	 */
	@NotNull
	public String predicateFormat() {
		return FormatStringConverter.toFormatString(this);
	}

	/**
	 * Not supported; calling it always throws.
	 */
	public boolean evaluateWithObject(KeyValueCoding object) {
		throw new UnsupportedOperationException();
	}

	@NotNull
	public ComparisonPredicate getComparisonPredicate() {
		if (!isComparisonPredicate()) {
			throw new IllegalStateException("Not a comparison predicate!");
		}
		return (ComparisonPredicate) this;
	}

	public boolean isComparisonPredicate() {
		return this instanceof ComparisonPredicate;
	}

	@NotNull
	public CompoundPredicate getCompoundPredicate() {
		if (!isCompoundPredicate()) {
			throw new IllegalStateException("Not a compound predicate!");
		}
		return (CompoundPredicate) this;
	}

	public boolean isCompoundPredicate() {
		return this instanceof CompoundPredicate;
	}

	@Nullable
	public CompoundPredicate getParent() {
		return parent;
	}

	public void setParent(@Nullable CompoundPredicate parent) {
		this.parent = parent;
	}

	/**
	 * Counts ancestors, so the root is 0 and its direct children are 1.
	 */
	public int getNestingLevel() {
		int nestingLevel = 0;
		Predicate parent = this.parent;
		while (parent != null) {
			parent = parent.parent;
			nestingLevel++;
		}
		return nestingLevel;
	}

	protected void notifyChangeListenerIfChanged(@Nullable Object oldValue, @Nullable Object newValue) {

		// Null-safe equality, so null to null is not a change.
		if (ObjectUtils.equals(oldValue, newValue)) {
			return;
		}

		// notify parent instead - only the top predicate notifies its listener
		if (parent != null) {
			parent.notifyChangeListenerIfChanged(oldValue, newValue);
		} else if (changeListener != null) {
			changeListener.changed();
		}
	}

	@Nullable
	public PredicateEditorRow getRowWidget() {
		return rowWidget;
	}

	public boolean isDynamic() {
		return getTemplate().isDynamic();
	}

	public void setCriterion(String criterion) {
		// Requires a row widget to be attached first.
		rowWidget.criterionChanged(criterion);
	}

	public void setRowWidget(@NotNull PredicateEditorRow rowWidget) {
		this.rowWidget = rowWidget;
	}

	/**
	 * Listen to changes to the predicate state. Called on any change.
	 */
	public void setChangeListener(@Nullable ChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	@NotNull
	PredicateEditorRowTemplate getTemplate() {
		return getRowWidget().getTemplate();
	}

	/**
	 * Fails on a root predicate, which has no parent.
	 */
	public void removeFromParent() {
		getParent().removeChild(this);
	}

	/* Notified every time the predicate tree changes (not delivering which element changed). */
	public interface ChangeListener {
		void changed();
	}

	public void addSiblingOrChild(@NotNull Predicate predicateToBeAdded) {
		if (isCompoundPredicate()) {
			// If this is a compound predicate, insert predicateToBeAdded as its first child
			getCompoundPredicate().addChild(0, predicateToBeAdded);
		} else {
			// Else insert as sibling (after this), in the same parent
			int insertIndex = getParent().getChildren().indexOf(this) + 1;
			getParent().addChild(insertIndex, predicateToBeAdded);
		}
	}

	public abstract String toString(boolean withChildren);
}
