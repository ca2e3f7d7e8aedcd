package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Category;

/**
 * The Class DirFile is an extension of BaseFile class from assetmanager of
 * pitcher
 */
public class DirFile extends BaseFile {

	private static final long serialVersionUID = 1L;
	private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
	private static final String FNF_ERROR_MESSAGE = "Operation not permitted";
	private static final int READ_COUNT = 180;
	private static final int SLEEP_TIME = 5000;
	private static final Category log = Category.getInstance("DirFile");
	private boolean DISABLE_LOG = false;

	/**
	 * Instantiates a new dir file.
	 * 
	 * @param filepath
	 *            the filepath
	 */
	public DirFile(String filepath) {
		// BaseFile.init, including the mount lookup, runs before validate rejects a bad path.
		super(filepath);
		validate();
	}

	/**
	 * Instantiates a new dir file.
	 * 
	 * @param dir
	 *            the dir
	 * @param filename
	 *            the filename
	 */
	public DirFile(File dir, String filename) {
		super(dir, filename);
		validate();
	}

	/** 
	 * setup the contents of the asset
	 *
	 * @return AttributeList
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public AttributeList contents() throws IOException {
		return contents(null);
	}

	/**
	 * extract contents of a file that matches extractRegExp
	 *
	 * @param extractRegExp
	 *            an extract regexp to extract and fully qualify any uri's
	 * @return AttributeList
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public AttributeList contents(String extractRegExp) throws IOException {
		return contents(extractRegExp, false);
	}

	
 /**
  * extract contents of a file that matches extractRegExp + filter it
  *
  * @param extractRegExp
  *            an extract regexp to extract and fully qualify any uri's
  * @param flat
  *            not used
  * @return AttributeList
  * @throws IOException
  *             Signals that an I/O exception has occurred.
  */
	public AttributeList contents(String extractRegExp, boolean flat) throws IOException {

		// Same listing rules as BaseFile. Each call lists afresh, and a failed space check aborts
		// the listing with the earlier entries kept.
		contents.clear();
		String name = null;
		String time = null;
		String size = null;
		String type = null;
		for (File f : FileTools.find(this)) {
			
			// The relative name is the path minus this directory, taken literally, and one
			// separator character. For example, /in/pkg/x.xml becomes "x.xml".
			name = f.getPath().replaceFirst(Pattern.quote(this.getPath()) + ".", "");
			time = String.format(DATE_FORMAT, f.lastModified());
			size = Long.toString(f.length());
			type = (f.isDirectory() ? "directory" : "file");
			contents.add(new Attribute("list.content", name));
			contents.add(new Attribute("list.type." + name, type));
			contents.add(new Attribute("list.dateTime." + name, time));
			contents.add(new Attribute("list.size." + name, size));
			log.debug("extractRegExp=" + extractRegExp + " name=" + name);
			try {
				if (extractRegExp != null && extractRegExp.trim().length() > 0 && name.matches(extractRegExp)) {
					// check whether the temp directory has enough space before
					// extracting the file
					File tmp = getTmpDir();
					// Only the current file's size is compared, so several matched files can
					// together exceed the free space.
					long free = tmp.getUsableSpace();

					long len = f.length();
					if (len > free) {
						throw new IOException(String.format("Insufficient storage to extract %s(%d) in %s(%d)", name, len, tmp, free));
					}
					log.debug("TRUE");
					
					// The target keeps the file's subdirectories under the tmp dir.
					if (!FileTools.copy(f, new File(tmp, name))) {
						log.warn("failed: copy(" + f + ", " + tmp + ")");
					}
					
				}
			} catch (PatternSyntaxException pse) {
				log.error(pse.getMessage());
			}
		}

		contents.sort();
		getAttributes().set(contents.toString());
		return contents;
	}

	/**
	 * Ensures the path is a readable directory.
	 *
	 * @throws IllegalArgumentException
	 */
	protected void validate() throws IllegalArgumentException {
		// A nonexistent path also fails isDirectory. Either failure throws
		// IllegalArgumentException.
		String message = null;
		if (!isDirectory()) {
			message = "Not a directory: " + getPath();
		} else if (!canRead()) {
			message = "Cannot read: " + getPath();
		}
		if (message != null) throw new IllegalArgumentException(message);
	}

	@Override
	public String toString() {
		return getAttributes().toString();
	}

	/**
	 * The main method to execute as standalone
	 *
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {
		// "-t dir" sets the tmp dir for every directory argument that follows it, and must have a
		// path after it; before it the configured temp folder is used.
		File tmp = Settings.getFile(Settings.TEMPDIR);
		ArrayList<String> arglist = new ArrayList<String>(Arrays.asList(args));
		while (arglist.size() > 0) {
			if ("-t".equals(arglist.get(0))) {
				System.out.println("DirFile.setTmpDir(" + arglist.get(1) + ")");
				tmp = new File(arglist.get(1));
				arglist.remove(0);
				arglist.remove(0);
			} else {
				try {
					// Get directory
					String dirfile = arglist.get(0);
					arglist.remove(0);
					DirFile df = new DirFile(dirfile);
					df.setTmpDir(tmp);
					System.out.println(df.getPath());
					df.contents();
					System.out.println(df);

					System.out.println("\n\n");
					// specify regexp to pull file into tmp directory
					System.out.println(df.getPath());
					// The second call lists again and copies the xml, xsd and dtd files, matched in
					// all-lower or all-upper case.
					df.contents(".*\\.xml$|.*\\.xsd$|.*\\.dtd$|.*\\.XML$|.*\\.XSD$|.*\\.DTD$");
					System.out.println(df);
				} catch (Exception e) {
					System.out.println(e);
					e.printStackTrace();
				}
			}
		}
	}

}
