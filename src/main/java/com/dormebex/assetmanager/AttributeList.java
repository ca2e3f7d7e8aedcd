/*
 * Holds key/value attributes as a list and converts it to and from text with one attribute per
 * line, joined by the platform line separator. Lookups and replacements match entries by key only:
 * set removes every entry whose key appears in the given text and then appends the parsed entries,
 * so sort rebuilds the list in string order through that same path.
 */
package com.dormebex.assetmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributeList extends ArrayList<Attribute> {

	private static final long serialVersionUID = 1L;
	private static final String LINE_SEP = System.getProperty("line.separator");

	public AttributeList() {
	}

	public AttributeList(String attrListString) {
		this();
		set(attrListString);
	}

	public String toString() {
		return StringTools.join(toStringList(), LINE_SEP);
	}

	public static AttributeList parse(String attrList) {
		return parse(StringTools.toList(attrList, LINE_SEP));
	}

	public AttributeList clone() {
		return parse(this.toString());
	}

	public ArrayList<String> keys() {
		ArrayList<String> keys = new ArrayList<String>();
		for (Attribute a : this) {
			// Keeps each key once, in first-seen order.
			if (!keys.contains(a.getKey())) keys.add(a.getKey());
		}
		return keys;
	}

	public ArrayList<String> values() {
		ArrayList<String> vals = new ArrayList<String>();
		for (Attribute a : this) {
			vals.add(a.getValue());
		}
		return vals;
	}

	public void set(String attrList) {
		if (attrList != null) {
			remove(attrList);
			add(attrList);
		}
	}

	/**
	 * Returns null only for null input; otherwise it returns the entries it removed, which may be
	 * an empty list.
	 */
	public AttributeList remove(String attrList) {
		AttributeList result = null;
		if (attrList != null) {
			result = get(attrList);
			if (result != null) {
				removeAll(result);
			}
		}
		return result;
	}

	/**
	 * A negative index counts from the end, so for the values a, b, c an index of -1 gives c; a
	 * missing key or an out-of-range index yields an empty string.
	 */
	public String getValue(String attr, int index) {
		String result = "";
		try {
			AttributeList al = get(attr);
			ArrayList<String> sl = al.values();
			if (index < 0) {
				result = sl.get(sl.size() + index);
			} else {
				result = sl.get(index);
			}
		} catch (Exception e) {
		}
		return result;
	}

	public AttributeList get(String attrList) {
		if (attrList == null) return null;
		AttributeList al = new AttributeList();
		List<String> keys = parse(attrList).keys();
		for (Attribute a : this) {
			if (keys.contains(a.getKey())) al.add(a);
		}
		return al;
	}

	public void add(String attrList) {
		if (attrList != null) {
			AttributeList adds = parse(attrList);
			addAll(adds);
		}
	}

	public void sort() {
		List<String> list = toStringList();
		Collections.sort(list);
		set(parse(list).toString());
	}

	public static AttributeList parse(List<String> attrList) {
		if (attrList == null) return null;
		AttributeList al = new AttributeList();
		for (String s : attrList) {
			al.add(new Attribute(s));
		}
		return al;
	}

	public List<String> toStringList() {
		List<String> sl = new ArrayList<String>();
		for (Attribute a : this) {
			sl.add(a.toString());
		}
		return sl;
	}

}
