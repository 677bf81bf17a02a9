/*
 * Vector of strings that can hand its current contents out as a plain String array.
 */
package com.nokia.phone.sdk.util;

import java.util.Vector;

public class StringVector extends Vector<String> {
	
	public String[] toStringArray() {
		String[] array = new String[size()];
		copyInto(array);
		return array;
	}
	
}
