/*
 * Declares reading a value by string name and setting a value under a name.
 */
package org.eclipse.swt.keyvaluecoding;

public interface KeyValueCoding {

	Object valueForKey(String name);
	
    void setValueForKey(Object object, String name);

}
