package com.dormebex.assetmanager;

import java.io.File;

/**
 * packageHash the purpose of this class is to represent an Asset with an id and
 * its corresponding File entry, hashcode is the hashcode of contents of all
 * files in that asset [if a zip package, then the hashcode of the zip file] and
 * the lastupdate time is the last update time of the asset
 * 
 */
public class Asset {

	private String id = null;
	private File file = null;
	private long time = 0;
	private int hash = 0;

	/**
	 * Argument order is file, id, time, hash. getAssetsFromDB passes ProgramVersion as time and
	 * the stored HashCode as hash.
	 */
	public Asset(File f, String id, long time, int hash) {
		this.file = f;
		this.id = id;
		this.time = time;
		this.hash = hash;
	}

	public String getId() {
		return id;
	}

	public File getFile() {
		return file;
	}

	public long getLastUpdate() {
		return time;
	}

	/**
	 * @return hashcode of file contents of asset
	 */
	public int getHashCode() {
		return hash;
	}

	public String print() {
		return "id=" + id + " file=" + file + " hash=" + hash;
	}
}
