/*
 * Defines three integer levels for a file hierarchy and a shared static map from each level's name
 * to its value; the map stays empty until setHierarchyList is called.
 */
package com.dormebex.assetmanager;

import java.util.HashMap;

public class FileHierarchyEnums {
	public static final int TOP_LEVEL = 0;
	public static final int DIRECTORY_LEVEL = 1;
	public static final int FILE_LEVEL = 2;
	
	public static HashMap hierarchyList = new HashMap();
	
	public FileHierarchyEnums(){}
	
	public static void setHierarchyList(){
		hierarchyList.put("TOP_LEVEL",new Integer(TOP_LEVEL));
		hierarchyList.put("DIRECTORY_LEVEL",new Integer(DIRECTORY_LEVEL));
		hierarchyList.put("FILE_LEVEL",new Integer(FILE_LEVEL));		
	}
	public static HashMap getHierarchyList(){		
		return hierarchyList;
	}
}
