/*
 * Declares a single load method over a file and attribute list.
 */
package com.dormebex.assetmanager;

public interface RuleManagerPlugin {
	public String load(BaseFile file, AttributeList attributes) throws Exception;
}
