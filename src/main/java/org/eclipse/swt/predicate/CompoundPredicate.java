/*
 * Groups child predicates under an ANY, ALL or NONE type and keeps each child's parent link
 * pointing back here, so changes deep in the tree reach the root's listener. getChildren hands out
 * the live list, which the converter edits in place. subpredicates gives a read-only view. Adding,
 * removing and splicing children report the change with a null old value and the non-null children
 * list, so every such change is forwarded upward.
 */
package org.eclipse.swt.predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompoundPredicate extends Predicate {

	@Nullable 
	private CompoundPredicateType compoundPredicateType;
	
	@NotNull
	private List<Predicate> children = new ArrayList<>();

	public CompoundPredicate() {
	}

    /**
     * ALL maps to the AND type and ANY to OR. Anything else, including a null type, maps to NOT.
     */
    public PredicateEditor.CompoundPredicateType compoundPredicateType() {
    	if (compoundPredicateType == CompoundPredicateType.ALL) {
    		return PredicateEditor.CompoundPredicateType.NSAndPredicateType;
    	}
    	else if (compoundPredicateType == CompoundPredicateType.ANY) {
    		return PredicateEditor.CompoundPredicateType.NSOrPredicateType;
    	}
    	else {
    		return PredicateEditor.CompoundPredicateType.NSNotPredicateType;
    	}
    }

    @NotNull
	public List<Predicate> subpredicates() {
    	// This is a view, so later edits to the children list show through it.
    	return Collections.unmodifiableList(getChildren());
    }

    public void addChild(@NotNull Predicate child) {
		// Passing the current size appends the child at the end.
		addChild(children.size(), child);
	}

	public void addChild(int index, @NotNull Predicate child) {
		if (child == null) {
			// Rejects null before the parent link is set or the list is touched.
			throw new NullPointerException();
		}
		// The parent is set first, so the notification below can already climb through this node.
		child.setParent(this);
		// List.add rejects an index outside 0..size with IndexOutOfBoundsException.
		children.add(index, child);
		
		// fire change to parent
		// The parent links will then be used to notify the top predicate
		notifyChangeListenerIfChanged(null, children);
	}

	public void removeChild(@NotNull Predicate childToRemove) {
		// Predicate does not override equals, so this removes the first entry that is this same
		// instance. The removed child keeps its parent link.
		children.remove(childToRemove);

		notifyChangeListenerIfChanged(null, children);
	}
	
	public void replaceInParentWithChildren() {
		// Replaces this predicate with its children in the parent; requires a parent.
		int indexInParent = getParent().getChildren().indexOf(this);
		getParent().getChildren().remove(indexInParent);
		getParent().getChildren().addAll(indexInParent, children);
		
		for (Predicate child : children) {
			// Children are re-linked to the grandparent so their later changes skip the removed
			// node.
			child.setParent(getParent());
		}
		
		// This node still keeps its own parent link, so the notification reaches the root.
		notifyChangeListenerIfChanged(null, children);
	}

    @NotNull
    public List<Predicate> getChildren() {
        return children;
    }
    
    public void setChildren(@NotNull List<Predicate> children) {
		// Takes the list as given, without setting children's parent links or notifying.
		this.children = children;
	}

	@Nullable
    public CompoundPredicateType getCompoundPredicateType() {
        return compoundPredicateType;
    }

	public void setCompoundPredicateType(@Nullable CompoundPredicate.CompoundPredicateType compoundPredicateType) {
		CompoundPredicateType oldValue = this.compoundPredicateType;
		this.compoundPredicateType = compoundPredicateType;
		
		// fire change to parent
		// The parent links will then be used to notify the top predicate
		notifyChangeListenerIfChanged(oldValue, compoundPredicateType);
	}

	@Override
	public String toString() {
		return toString(true);
	}

	@Override
	public String toString(boolean withChildren) {
		String result = "\nCompoundPredicate{" +
				"\n\t" +
				", compoundPredicateType=" + getCompoundPredicateType() +
				"";
		if (withChildren) {
			// Indents each nested child's lines one level deeper than this node's fields.
			result += "\n\t, children=" + children.toString().replace("\n", "\n\t\t") +
					"";
		}
		result += "\n}";
		return result;
	}
	
	public enum CompoundPredicateType {
		ANY,
		ALL,
		NONE;
		
		@NotNull
		public String getLabel() {
			// Turns the constant name into a capitalised word, for example ALL becomes "All".
			return StringUtils.capitalize(name().toLowerCase());
		}
		
		@Override
		public String toString() {
			return getLabel();
		}
		
		/**
		 * Matches are exact and case-sensitive, so "all" or null finds nothing and throws
		 * IllegalStateException.
		 */
		public static CompoundPredicateType getByLabel(@Nullable String label) {
			for (CompoundPredicateType type : values()) {
				if (type.getLabel().equals(label)) {
					return type;
				}
			}
			
			throw new IllegalStateException(String.format("Couldn't find compound predicate type by label '%s'", label));
		}
	}
}
