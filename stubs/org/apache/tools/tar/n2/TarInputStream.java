/*
 * Stand-in for org.apache.tools.tar.n2.TarInputStream, which no registry serves. It carries only
 * the members TarFile and TGZFile call and hands the reading on to Commons Compress.
 */
package org.apache.tools.tar.n2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarInputStream {
	private final TarArchiveInputStream in;
	private boolean debug = false;

	public TarInputStream(InputStream is) {
		in = new TarArchiveInputStream(is);
	}

	/**
	 * Unread entry data is always skipped rather than read, so a fast scan needs no switch here.
	 */
	public void setFastScan(boolean fastScan) {
	}

	/** When on, each entry header read is printed to standard error. */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/** The next entry, or null at the end of the archive. A corrupt header throws IOException. */
	public TarEntry getNextEntry() throws IOException {
		TarArchiveEntry entry = in.getNextEntry();
		if (entry == null) {
			return null;
		}
		TarEntry result = new TarEntry(entry);
		if (debug) {
			System.err.println("TarInputStream: " + result);
		}
		return result;
	}

	/** Copies the data of the current entry to out. */
	public void copyEntryContents(OutputStream out) throws IOException {
		in.transferTo(out);
	}

	public void close() throws IOException {
		in.close();
	}
}
