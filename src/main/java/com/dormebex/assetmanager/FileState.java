/*
 * Records a file's size, modification time and directory flag so a later check can tell whether
 * the file changed. A state comes from a File, a copy, explicit values, or parse of the colon text
 * that text() writes. equals(File) compares it with the file as it is now, and equals and hashCode
 * use the same three fields.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class FileState implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final String DATE_FMT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";

	private long size;
	private long time;
	private boolean dir;

	/**
	 * A null or missing node leaves size 0, time 0 and dir false.
	 */
	public FileState(File node) {
		if (node != null) {
			if (node.exists()) {
				this.set(node.length(), node.lastModified(), node.isDirectory());
			}

		}
	}

	public FileState(FileState fs) {
		this.set(fs.getSize(), fs.getTime(), fs.getDir());
	}

	public FileState(long size, long time, boolean dir) {
		this.set(size, time, dir);
	}

	public void set(long size, long time, boolean dir) {
		this.size = size;
		this.time = time;
		this.dir = dir;
	}

	/**
	 * A missing file never matches, even a state recorded from a missing file.
	 */
	public boolean equals(File node) {
		if (node != null) {
			if (node.exists()) {
				return (this.time == node.lastModified()) && (this.size == node.length()) && (this.dir == node.isDirectory());
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	public boolean equals(Object o) {
		return o instanceof FileState && equals((FileState)o);
	}
	public int hashCode() {
		return Objects.hash(size, time, dir);
	}
	public boolean equals(FileState fs) {
		if (fs==null) return false;
		return (this.time==fs.getTime()) && (this.size==fs.getSize()) && (this.dir==fs.getDir());
	}

	public long getTime() { return this.time; }
	public long getSize() { return this.size; }
	public boolean getDir() { return this.dir; }

	public String toString() { 
		return String.format(DATE_FMT + " %12d %-10.10s", time, size, (dir?"directory":"file")); 
	}

	/**
	 * Time is written in hex: time 255, size 10 and a file give ff:10:f, which parse reads back.
	 */
	public String text() {
		return Long.toString(time, 16)+":"+size+":"+(dir?"d":"f");
	}
	static public FileState parse(String text) {
		String[] s = text.split(":", 3);

		long time = Long.valueOf(s[0], 16);
		long size = Long.valueOf(s[1]);
		boolean dir = s[2].equals("d");
		return new FileState(size, time, dir);
	}
}
