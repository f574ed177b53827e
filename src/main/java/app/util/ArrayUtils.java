/*
 * Static array helpers: concat joins Object arrays end to end, and containsInt and containsEqual
 * scan linearly, treating a null array as empty.
 */
package app.util;

import common.ObjectUtil;

import java.lang.reflect.Array;
import java.util.Arrays;

public abstract class ArrayUtils {
	public static Object[] concat(Object[] ... arrays) {
		int length= 0;
		if (arrays.length==0)
			return (Object[])Array.newInstance(arrays.getClass(),0);
		for (int i= 0; i<arrays.length; i++)
			length+= arrays[i].length;
		// copyOf keeps the first array's runtime type; later arrays follow at a running offset,
		// e.g. lengths 2 and 3 give 5 slots, with the second starting at index 2.
		Object[] result= Arrays.copyOf(arrays[0],length);
		length= arrays[0].length;
		for (int i= 1; i<arrays.length; i++) {
			Object[] src= arrays[i];
			int srcLength= src.length;
			System.arraycopy(src,0,result,length,srcLength);
			length+= srcLength;
		}
		return result;
	}
	public static boolean containsInt(int[] list, int value) {
		if (list==null) 
			return false;
		for (int i=0; i<list.length; i++) {
			if (list[i]==value) 
				return true;
		}
		return false;
	}
	public static boolean containsEqual(Object[] array, Object value) {
		int length= array!=null? array.length: 0;
		for (int i=0; i<length; i++) {
			if (ObjectUtil.equal(array[i],value)) 
				return true; 
		}
		return false;
	}
}
