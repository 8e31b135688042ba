/*
 * Holds one comparison: a left expression, an operator, a right expression, and a map of extra
 * named parameter values. The setters for left side, right side and operator pass the old and new
 * value to notifyChangeListenerIfChanged, which does nothing when the two are equal and otherwise
 * walks up the parent links so only the root predicate's listener fires. Template-based behaviour
 * such as the default right side reads through the attached row widget.
 */
package org.eclipse.swt.predicate;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.PredicateEditor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComparisonPredicate extends Predicate {
		
		@Nullable 
		private PredicateEditor.PredicateOperatorType operator;
		
		@Nullable 
		private Object lhs;
		
		@Nullable 
		private Object rhs;

		@NotNull
		private Map<String, String> additionalParametersValues = new HashMap<>();
		
        /**
         * Throws NullPointerException when no left side has been set.
         */
        public String leftExpressionString() {
        	return getLhs().toString();
        }

        public String rightExpressionString() {
        	// Throws NullPointerException when no right side has been set.
        	return getRhs().toString();
        }

        public PredicateEditor.PredicateOperatorType predicateOperatorType() {
        	return getOperator();
        }

        @Nullable
		public Object getLhs() {
			return lhs;
		}

		public void setLhs(@Nullable Object lhs) {
			Object oldValue = this.lhs;
			this.lhs = lhs;
			// Setting the same or an equal value notifies nobody; a real change travels up to the
			// root's listener.
			notifyChangeListenerIfChanged(oldValue, lhs);
		}

		@Nullable
		public Object getRhs() {
			return rhs;
		}

		public void setRhs(@Nullable Object rhs) {
			Object oldValue = this.rhs;
			this.rhs = rhs;
			notifyChangeListenerIfChanged(oldValue, rhs);
		}

		@Nullable
		public PredicateEditor.PredicateOperatorType getOperator() {
			return operator;
		}

		public void setOperator(@Nullable PredicateEditor.PredicateOperatorType operator) {
			PredicateEditor.PredicateOperatorType oldValue = this.operator;
			this.operator = operator;
			notifyChangeListenerIfChanged(oldValue, operator);
		}

	    @NotNull
		public Map<String, String> getAdditionalParametersValues() {
			return additionalParametersValues;
		}

		public void setAdditionalParametersValues(@NotNull Map<String, String> additionalParametersValues) {
			// Swaps the map reference without notifying any listener.
			this.additionalParametersValues = additionalParametersValues;
		}

		/**
		 * Set the right hand side value for this comparison predicate to the default
		 * right hand side value of the predicate template for this predicate.
		 */
		public void setDefaultRhs() {
    		// The template comes from the row widget, so a row widget must be attached first;
    		// going through setRhs makes listeners hear about the new value.
    		setRhs(getTemplate().getDefaultRhs());
		}

		@Override
		public String toString() {
			return toString(true);
		}

		@Override
		public String toString(boolean withChildren) {
			// The flag is ignored, since a comparison has no children to print.
			String result = "\nComparisonPredicate{" +
					"\n\t operator=" + getOperator() +
					"\n\t, lhs=" + getLhs() +
					"\n\t, rhs=" + getRhs();
			result += "\n}";
			return result;
		}
	}
