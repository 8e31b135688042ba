/*
 * Returns right-hand value choices for a key path; dynamic templates carry one.
 */
package org.eclipse.swt.predicateeditor;

import java.util.List;

public interface RightValuesCallback {

	List<String> getRightValues(String keyPath);
}
