package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Category;

/**
 * A File that records its attributes once, at construction. Later changes on disk are not
 * reflected.
 */
public class BaseFile extends File {

	private static final long serialVersionUID = 1L;
	/**
	 * Year/month/day hour:minute:second.millis, with every field taken from the single argument
	 * through %<.
	 */
	private static final String DATE_FORMAT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";
	private static final Category log = Category.getInstance("DirFile");
	private AttributeList attributes = new AttributeList();
	protected AttributeList contents = new AttributeList();

	private File tmpdir = null;
	public void setTmpDir(File f) {
		this.tmpdir = f;
	}
	
	/**
	 * Create a BaseFile on a pathname
	 * 
	 * @param path
	 */
	public BaseFile(String path) {
		super(path);
		// Runs inside the constructor, and getMountPoint needs AssetManager.getInstance to be
		// non-null by then.
		init();
	}

	/**
	 * Create a BaseFile on a parent directory path and a file name
	 * 
	 * @param parent
	 *            The parent path string
	 * @param name
	 *            The child pathname string
	 */
	public BaseFile(File parent, String name) {
		super(parent, name);
		init();
	}

	/**
	 * Setup the attributes of the directory
	 * 
	 * @return void
	 */
	public void init() {
		String type = (isDirectory() ? "directory" : "file");
		String name = getName();
		String datetime = StringTools.stringOf(new Date(lastModified()));
		String size = String.format("%d", length());
		String mount = getMountPoint();
		String location = getLocation();
		this.attributes = new AttributeList();
		this.attributes.add(new Attribute("base.path", getAbsolutePath()));
		this.attributes.add(new Attribute("base.type", type));
		this.attributes.add(new Attribute("base.name", name));
		this.attributes.add(new Attribute("base.location", location));
		this.attributes.add(new Attribute("base.datetime", datetime));
		this.attributes.add(new Attribute("base.size", size));
		this.attributes.add(new Attribute("base.mount", mount));
	}

	private String getLocation() {
		// The parent is taken from the absolute path, so a bare file name has one too. If
		// canonizing fails, the non-canonical parent path is kept.
		String location = getAbsoluteFile().getParentFile().getPath();
		try {
			location = getAbsoluteFile().getParentFile().getCanonicalFile().getPath();
		} catch (IOException e) {
			log.error(e.getMessage());
		}
		return location;
	}

	/**
	 * The trailing separator stops /data2/x from matching a folder /data. A path outside every
	 * folder, or a non-canonical path, gives null.
	 */
	private String getMountPoint() {
		String result = null;
		String path = getPath();
		for (File f : AssetManager.getInstance().getDirectories()) {
			String mountPoint = f.getPath();
			if (path.startsWith(mountPoint + "/") || path.startsWith(mountPoint + "\\")) {
				result = mountPoint;
				break;
			}
		}
		return result;
	}

	/**
	 * get all attributes
	 * 
	 * @return AttributeList
	 */
	public AttributeList getAttributes() {
		return this.attributes;
	}

	/**
	 * get all attributes
	 * 
	 * @return String
	 */
	public String toString() {
		return getAttributes().toString();
	}

	/**
	 * setup the contents of the asset
	 * 
	 * @return AttributeList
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
	 */
	public AttributeList contents(String extractRegExp) throws IOException {
		return contents(extractRegExp, false);
	}

	public File getTmpDir() {
		return tmpdir;
	}
	
	/**
	 * extract contents of a file that matches extractRegExp + filter it
	 * 
	 * @param extractRegExp
	 *            an extract regexp to extract and fully qualify any uri's
	 * @param flat
	 *            not used
	 * @return AttributeList
	 */
	public AttributeList contents(String extractRegExp, boolean flat) throws IOException {
		log.debug("getting contents ..");

		String name = null;
		String time = null;
		String size = null;
		String type = null;
		// Each call lists afresh.
		contents.clear();
		for (File f : FileTools.find(this)) {
			// Strips this path, taken literally, plus one separator character. For example, this
			// /in/pkg and f /in/pkg/a/b.xml give "a/b.xml".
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
				// The file is extracted only when the regex is non-blank and matches the relative
				// name. The tmp dir must have been set.
				if (extractRegExp != null && extractRegExp.trim().length() > 0 && name.matches(extractRegExp)) {
					// check whether the temp directory has enough space before
					// extracting the file
					File tmp = getTmpDir();
					long free = tmp.getUsableSpace();

					long len = f.length();

					// Checks only this file's size against the free space. Space used by earlier
					// copies in this loop is already gone.
					if (len > free) {
						// Aborts the listing. Entries added so far stay in contents.
						throw new IOException(String.format("Insufficient storage to extract %s(%d) in %s(%d)", name, len, tmp, free));
					}

					log.debug("TRUE");
					// The copy keeps the relative subpath under the tmp dir.
					if (!FileTools.copy(f, new File(tmp, name))) {
						log.warn("failed: copy(" + f + ", " + tmp + ")");
					}
				}
			} catch (PatternSyntaxException pse) {
				log.error(pse.getMessage());
			}
		}

		contents.sort();
		// Replaces only the list.* keys, so the base.* attributes are kept.
		getAttributes().set(contents.toString());
		return contents;
	}

	/**
	 * To run as standalone
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		for (String file : args) {
			System.out.printf("ARG=%s\n", file);
			
			try {
				BaseFile bf = new BaseFile(file);
				// Display it
				System.out.println(bf);
			} catch (Exception e) {
				System.out.println(e);
				e.printStackTrace();
			}
		}
	}
}
