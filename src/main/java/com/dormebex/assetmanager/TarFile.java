/*
 * Lists the entries of an uncompressed tar archive and optionally extracts the non-directory
 * entries whose names match a regular expression into the instance's temp directory. Construction
 * runs validate, which also requires the size to be a non-zero multiple of the 512-byte tar block.
 * contents reads the archive once, fails when the declared entry sizes add up to more than the
 * file's length, and otherwise stores the sorted listing's string form in the file's attributes
 * for toString.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.tools.tar.n2.TarEntry;
import org.apache.tools.tar.n2.TarInputStream;

public class TarFile 
extends BaseFile {
	private static final long serialVersionUID = 1L;
	private static final Logger log = StandardLogger.getLogger(TarFile.class);
	private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
	
	public TarFile(String filepath) {
		super(filepath);
		validate();
	}
	
	public TarFile(File dir, String file) {
		super(dir, file);
		validate();
	}

	/**
	 * Returns list of contents of this File
	 */
	@Override
	public AttributeList contents()
	throws IOException 
	{
		return contents(null);
	}
	
	/**
	 * Returns list of contents of this File
	 *
	 * @param extractRegExp - regular expression list of files to extract,
	 *  throws PatternSyntaxException if invalid;
	 * extract files if regular expression matches, no extract if null
	 */
	@Override
	public AttributeList contents(String extractRegExp)
	throws IOException 
	{
		log.debug("getting contents ..");
		TarInputStream tis = null;
		TarEntry te = null;
		String name = null;
		String time = null;
		String size = null;
		String type = null;
		// Running sum of declared entry sizes, checked against the archive's byte length after
		// every entry.
		long totalSize = 0;
		
		// Each call lists afresh.
		contents.clear();
		try {
			tis = new TarInputStream(new FileInputStream(this));
			tis.setFastScan(true);
			tis.setDebug(false); 
			
			log.debug(String.format("%s.contents(%s):", getName(), extractRegExp));
			while ((te = tis.getNextEntry()) != null) {
				name = te.getName();
				time = String.format(DATE_FORMAT, te.getModTime());
				type = te.isDirectory() ? "directory" : "file";
				long len = te.getSize();
				size = Long.toString(len);
				totalSize += len;
				
				// For a 10240-byte archive whose entries declare 6000 and then 5000 bytes, the sum
				// 11000 exceeds 10240 and the call fails before the second entry is listed.
				if (totalSize > length()) {
					throw new IOException("Incomplete/corrupt TAR file: " + getPath());
				}
				
				// Adds to the listing inherited from the base class, cleared when the call began.
				contents.add(new Attribute("list.content", name));
				contents.add(new Attribute("list.type."+name, type));
				contents.add(new Attribute("list.dateTime."+name, time));
				contents.add(new Attribute("list.size."+name, size));
				
				if (te.isDirectory()) {
					continue;
				}
				
				// Only a non-null, non-blank pattern that matches the whole entry name extracts;
				// directories never reach this test.
				if (extractRegExp != null &&
					extractRegExp.trim().length() > 0 && 
					name.matches(extractRegExp)) {
					File tmp = getTmpDir();
					long free = tmp.getUsableSpace();
					// Compared with free space as it stands at this entry, so files already
					// extracted in this call reduce what is left.
					if (len > free) {
						throw new IOException("Insufficient storage to extract " + 
							name+"("+len+") in "+tmp+"("+free+")");
					}
					File out = new File (tmp, te.getName()); 
					// Stops before writing if the entry name resolves outside the temp directory.
					if (!isInside(tmp, out)) {
						throw new IOException("Invalid entry path in TAR file: " + name);
					}
					out.getParentFile().mkdirs();
					try (FileOutputStream outstr = new FileOutputStream(out)) {
						// Must run while this entry is current; the next getNextEntry moves past
						// its data.
						tis.copyEntryContents(outstr);
						outstr.flush();
					}
				}
			}
		}
		finally {
			if (tis != null) {
				// Failures inside the loop still reach the caller, leaving a partial listing and
				// unchanged attributes; only a close error is ignored.
				try { tis.close(); } catch (IOException ex) {}
			}
		}
		
		contents.sort();
		getAttributes().set(contents.toString());
		return contents;
	}	

	private static boolean isInside(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The trailing separator keeps a sibling such as /tmp/amx from passing as inside /tmp/am.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	/** 
	 * Validates this File (name must end with .tar)
	 * @throws IllegalArgumentException if not valid
	 */
	protected void validate() 
	throws IllegalArgumentException {
		String message = null;
		
		if (!isFile()) {
			message = "Not a file: " + getPath();
		}
		else if (!canRead()) {
			message = "Cannot read: " + getPath();
		}
		else if (getPath().length() > 255 || getName().length() > 100) {
			message = "Invalid path/name length for tar file: " + getPath();
		}
		else if (!getName().endsWith(".tar")) {
			message = "Not a .tar file: " + getPath();
		}
		else if ((length() % 512) != 0 || length() == 0) {
			message = "Invalid tar file size: " + getPath() + " = " + length();
		}
		
		if (message != null) {
			throw new IllegalArgumentException(message);
		}
	}
	
	/**
	 * Returns the attributes of this File as a string
	 */
	@Override
	public String toString() {
		return getAttributes().toString();
	}
	
	/**
	 * Test harness
	 */
	public static void main(String args[]) {
		for (String tarfile : args) {
			System.out.printf("TarFile(%s)\n", tarfile);
			
			try {
				TarFile tf = new TarFile(tarfile);
				System.out.println(tf.getPath());
				tf.contents();
				System.out.println(tf);
				System.out.println("\n\n");
				
				System.out.println(tf.getPath());
				tf.setTmpDir(Settings.getFile(Settings.TEMPDIR));
				// The second pass extracts the XML-related entries into the configured temp
				// directory, after a pass that only lists.
				tf.contents(".*\\.xml$|.*\\.xsl$|.*\\.dtd$|.*\\.XML$|.*\\.XSD$|.*\\.DTD$");
				System.out.println(tf);
			}
			catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}

}
