/*
 * Stand-in for org.apache.tools.tar.n2.TarEntry, which no registry serves: one entry header as
 * Commons Compress reads it, with the members TarFile and TGZFile call.
 */
package org.apache.tools.tar.n2;

import java.util.Date;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class TarEntry {
	private final TarArchiveEntry entry;

	TarEntry(TarArchiveEntry entry) {
		this.entry = entry;
	}

	public String getName() {
		return entry.getName();
	}

	public Date getModTime() {
		return entry.getModTime();
	}

	public boolean isDirectory() {
		return entry.isDirectory();
	}

	public long getSize() {
		return entry.getSize();
	}

	public String toString() {
		return String.format("%s %d %tF %<tT", getName(), getSize(), getModTime());
	}
}
