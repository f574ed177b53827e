/*
 * Labeled item holding an untyped list of entries in items.
 */
package app.data;

import java.util.ArrayList;

public class ListingList extends LabeledItem {
	public ArrayList items= new ArrayList();
	public ListingList(String key, String label) {
		super(key, label);
	}
}
