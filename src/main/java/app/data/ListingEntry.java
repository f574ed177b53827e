package app.data;

import java.util.ArrayList;

/**
 * A unit entry: like ListingList, but also carries the key of the org it belongs to.
 */
public class ListingEntry extends LabeledItem {
	public String org;
	public ArrayList items= new ArrayList();
	public ListingEntry(String key, String label, String org) {
		super(key, label);
		this.org= org;
	}
}
