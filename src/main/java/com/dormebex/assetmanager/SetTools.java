/*
 * Set-difference helpers for file lists and hashtables.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

public class SetTools {
	/**
	 * Returns files in before but not in after, sorted and without duplicates: before [a, b, c]
	 * and after [b] give [a, c]. A null element throws NullPointerException, as Hashtable refuses
	 * null keys.
	 */
	public static ArrayList<File> diff(ArrayList<File> before, ArrayList<File> after) {
		Hashtable<File,String> compare = new Hashtable<File,String>(); 
		
		for (File f : before) {
			compare.put(f, new String(""));
		}

		for (File f : after) {
			compare.remove(f);
		}
		
		ArrayList<File> result = new ArrayList<File>(compare.keySet());
		Collections.sort(result);
		
		return result;
	}

	/**
	 * Returns null when before is null. Otherwise it returns the entries of before whose key is
	 * missing from after or maps to an unequal value: {x=1, y=2} against {x=1, y=3} gives {y=2}.
	 * Keys only in after are ignored; a null after returns all of before.
	 */
	public static <K,V> Hashtable<K,V> diff(Hashtable<K,V> before, Hashtable<K,V> after) {
		Hashtable<K,V> result = null;
		V a,b;
		
		if (before != null) {
			result = new Hashtable<K,V>();
			if (after != null) {
				for (K k : before.keySet()) {
					b = before.get(k);
					a = after.get(k);
					
					if (a != null && a.equals(b)) continue;
					else result.put(k, b);
				}
			} else {
				result.putAll(before);
			}
		} 
		return result;
	}
}
