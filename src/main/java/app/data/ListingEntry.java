package app.data;

import java.util.ArrayList;

/**
 * Like ListingList, but also carries a free-text description.
 */
public class ListingEntry extends LabeledItem {
	public String description;
	public ArrayList items= new ArrayList();
	public ListingEntry(String key, String label, String description) {
		super(key, label);
		this.description= description;
	}
}
