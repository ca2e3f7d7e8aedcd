package com.dormebex.assetmanager;

public class Attribute implements Comparable {
	/**
	 * Static and shared by all Attributes. setDelimiter changes how every instance parses and
	 * prints, including instances that already exist.
	 */
	private static String DELIM = "=";
	private String key;
	private String value;

	/**
	 * Set delimiter
	 * 
	 * @param delim
	 */
	public static void setDelimiter(String delim) {
		Attribute.DELIM = delim;
	}

	/**
	 * Create Blank Attribute
	 */
	public Attribute() {
	}

	/**
	 * Create Attribute from String
	 * 
	 * @param attrString
	 */
	public Attribute(String attrString) {
		this();
		set(attrString);
	}

	/**
	 * Create Attribute from key and value
	 * 
	 * @param key
	 * @param val
	 */
	public Attribute(String key, String val) {
		this();
		set(key, val);
	}

	/**
	 * Get key
	 * 
	 * @return String
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Get value
	 * 
	 * @return String
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Set key
	 * 
	 * @param key
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * Set value
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Get attribute as String, separated by the delimiter specified
	 * 
	 * @return String
	 */
	public String toString() {
		// A null value prints as "null". Cloning key k with a null value therefore gives the value
		// string "null".
		return getKey() + DELIM + getValue();
	}

	/**
	 * Parse attribute string into attribute
	 * 
	 * @param attrString
	 * @return Attribute
	 */
	public static Attribute parse(String attrString) {
		return new Attribute(attrString);
	}

	/**
	 * Clone an Attribute into a new one
	 * 
	 * @return Attribute
	 */
	public Attribute clone() {
		return parse(this.toString());
	}

	/**
	 * Create an Attribute from an attribute string, i.e. parse an attribute
	 * string
	 * 
	 * @param attrString
	 */
	public void set(String attrString) {
		// DELIM is a regex, and the limit of 2 splits only at the first match. "a=b=c" gives key a
		// and value "b=c". With no delimiter the value is null.
		String[] keyval = attrString.split(DELIM, 2);
		if (keyval.length > 1) {
			set(keyval[0], keyval[1]);
		} else if (keyval.length > 0) {
			set(keyval[0], null);
		}
	}

	/**
	 * Set a new key and value upon this Attribute, replacing any previous
	 * key-value
	 * 
	 * @param key
	 * @param val
	 */
	public void set(String key, String val) {
		setKey(key);
		setValue(val);
	}

	/**
	 * Compare if 2 attributes are the same
	 * 
	 * @return boolean
	 */
	public boolean equals(Object o) {
		// Equality is by string form. A non-Attribute argument throws ClassCastException.
		return this.toString().equals(((Attribute) o).toString());
	}

	/**
	 * Compare 2 attributes
	 * 
	 * @return int
	 */
	public int compareTo(Object arg0) {
		return this.toString().compareTo(arg0.toString());
	}
}
