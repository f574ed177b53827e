package app.util;

import java.util.List;

public abstract class Lists {
	/**
	 * The index of the last element, -1 for an empty list.
	 */
	public static int lastIndex(List list) {
		return list.size() - 1;
	}
}
