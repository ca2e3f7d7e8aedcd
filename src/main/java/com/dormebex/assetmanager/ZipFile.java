package com.dormebex.assetmanager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;

/**
 * Represents the archive file object that can be validated,
 * listed, also can retrieve certain files matching a given pattern
 * (regular expresion)
 *
 */
public class ZipFile extends BaseFile {
	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Normalized date format
	 */
	private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
	
	/**
	 * Error message for retry
	 */
	private static final String FNF_ERROR_MESSAGE = "Operation not permitted";

	/**
	 * Maximum number of read attempts
	 */
	private static final int READ_COUNT = 180;
	
	/**
	 * If disk access fails, sleep time in milliseconds
	 * before retrying read from disk
	 */
	private static final int SLEEP_TIME = 5000;
	
	/**
	 * When set, failed reads are retried instead of being reported
	 * as a possible NFS mount failure
	 */
	private boolean DISABLE_LOG = false;

	/**
	 * @param filepath
	 */
	public ZipFile(String filepath) {
		super(filepath);
		validate();
	}


	/**
	 * @param dir
	 * @param file
	 */
	public ZipFile(File dir, String file) {
		super(dir,file);
		validate();
	}

	/* (non-Javadoc)
	 * @see Archive#contents()
	 */
	public AttributeList contents() throws IOException {
		return contents(null);
	}

	/* (non-Javadoc)
	 * @see Archive#contents(String)
	 */
	public AttributeList contents(String extractRegExp) throws IOException {
		return contents(extractRegExp, false);
	}
	
	/* (non-Javadoc)
	 * @see Archive#contents(String, boolean)
	 */
	public AttributeList contents(String extractRegExp,boolean flat) throws IOException {
		java.util.zip.ZipFile zf = null;
		String name = null, time = null, size = null, type = null;
		InputStream is = null;

		// Each call lists afresh.
		contents.clear();
		try {
			zf = new java.util.zip.ZipFile(this);
			ArrayList<? extends ZipEntry> entries = Collections.list(zf.entries());

			// Validate, for incomplete/corrupt zipfile
			if(zf.size() < entries.size()) {
				throw new IOException("Incomplete/corrupt ZIP file: "+this.getPath());
			}

			for (ZipEntry e:entries) {
				name = e.getName();
				time = String.format(DATE_FORMAT, e.getTime());
				size = Long.toString(e.getSize());
				type = e.isDirectory() ? "directory" : "file";

				contents.add(new Attribute("list.content",name));
				contents.add(new Attribute("list.type."+name, type));
				contents.add(new Attribute("list.dateTime."+name, time));
				contents.add(new Attribute("list.size."+name, size));

				// Folders are not extracted; mkdirs creates those the files need.
				if (!e.isDirectory() && extractRegExp != null && (extractRegExp.trim().length() > 0) &&
					name.matches(extractRegExp)) {
					File tmp = getTmpDir();
					long free = tmp.getUsableSpace();
					long len = e.getSize();
					if (len>free) {
						throw new IOException(
						String.format("Insufficient storage to extract %s(%d) in %s(%d)",
							name,len,tmp,free)
						);
					}
					is = zf.getInputStream(e);
					extractFile(e,is,flat);
				}
			}
		} catch(IOException e) {
			throw e;
		} finally {
			if (is != null) try {is.close();} catch (IOException ex) {}
			if (zf != null) try {zf.close();} catch (IOException ex) {}
		}
		contents.sort();
		getAttributes().set(contents.toString());
		return contents;
	}

	/**
	 * Extract a file by loading it into the temporary space
	 * @param entry
	 * @param is
	 * @param flat
	 * @throws IOException
	 */
	private void extractFile(ZipEntry entry, InputStream is, boolean flat)
		throws IOException {
		String name = entry.getName();
		int size = (int)entry.getSize();
		long modtime = entry.getTime();
		int bufferSize = 16*1024, sizeRead = 0;
		byte[] buffer = new byte[bufferSize];
		FileOutputStream fw = null;

		File tmp = getTmpDir();
		File file = new File(tmp,name);
		File parent = file.getParentFile();
		if (flat) {
			file = new File(tmp,file.getName());
			parent = tmp;
		}
		if (!isInside(tmp, file)) {
			throw new IOException("Entry is outside of the target directory: "+name);
		}
		parent.mkdirs();
		file.setLastModified(modtime);
		try {
			fw = new FileOutputStream(file);
			bufferSize = (size < bufferSize ? size : bufferSize);
			do {
				sizeRead = readBuffer(buffer, is, bufferSize);
				if (sizeRead < 0) {
					break;
				}
				fw.write(buffer, 0, sizeRead);
				size -= sizeRead;
				bufferSize = (size < bufferSize ? size : bufferSize);
			} while (size > 0);
		} finally {
			if (fw != null) {
				fw.flush();
				try {fw.close();} catch (Exception ignore) {}
			}
		}
		file.setLastModified(modtime);
	}

	/**
	 * Tells whether a file lies within the given base directory
	 * @param base
	 * @param file
	 * @return true if file is located under base
	 * @throws IOException
	 */
	private static boolean isInside(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Read the file
	 * @param buffer
	 * @param is
	 * @param length
	 * @return length of read
	 * @throws IOException
	 */
	private int readBuffer(byte[] buffer, InputStream is, int length) throws IOException {
		int read=0, count=0;
		boolean done = false;
		while (!done) {
			try {
				read = is.read(buffer,0,length);
				done = true;
			} catch (IOException ioe) {
				if (FNF_ERROR_MESSAGE.equals(ioe.getMessage())) {
					count++;
					if (count > READ_COUNT) {
						throw ioe;
					} else if (!DISABLE_LOG) {
						throw new IOException("File read error. "
								+ "Possible NFS Mount failure. "
								+ ioe.getMessage());
					} else {
						try {
							Thread.sleep(SLEEP_TIME);
						} catch (Exception ignore) {}
					}
				} else {
					throw ioe;
				}
			}
		}
		return read;
	}

	/**
	 * Validate the zipfile
	 */
	protected void validate() throws IllegalArgumentException {
		String message = null;
		if (!isFile()) {
			message = "Not a file: "+this.getPath();
		} else if (!canRead()) {
			message = "Cannot read: "+this.getPath();
		} else if (! getName().toLowerCase().endsWith(".zip")) {
			message = "Not a .zip file: "+this.getPath();
		}
		if (message != null) {
			throw new IllegalArgumentException(message);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return getAttributes().toString();
	}

	/**
	 * Main for freelance testing
	 * @param args
	 */
	public static void main(String args[]) {
		for (String arg:args) {
			System.out.printf("ARG=%s\n",arg);
			try {
				ZipFile tf= new ZipFile(arg);
				System.out.println(tf.getPath());
				tf.contents();
				System.out.println(tf);

				System.out.println("\n\n");

				System.out.println(tf.getPath());
				tf.setTmpDir(Settings.getFile(Settings.TEMPDIR));
				tf.contents(".*\\.xml$|.*\\.xsl$|.*\\.dtd$|.*\\.XML$|.*\\.XSD$|.*\\.DTD$");
				System.out.println(tf);
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}
}
