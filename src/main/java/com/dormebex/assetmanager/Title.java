package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public 
class Title 
{
	/**
	 * String.matches anchors the whole name, so ".xsd" needs no trailing $. .XML and .DTD match
	 * only in upper case.
	 */
	private static final String XML_FILE = ".*\\.XML$|.*\\.DTD$|.*\\.xsd";
	private AssetManager assetManager = AssetManager.getInstance();
	private File pkgFile = null;
	private BaseFile file = null;
	private File tmpdir = null;
	private String titleId = "";
	/** The listed name of the package's ADI file, as isADIXmlPresent found it. */
	private String adiFileName = "ADI.XML";
	private int hashval = 0;
	private String cmsEtag = "";
	private boolean distInfoUpdated = false;
	private Document ecmfDoc = null;
	private static final Logger log = StandardLogger.getLogger(Title.class);
	
	/**
	 * f - the local package file
	 */
	public Title(File f) {
		setFile(f);
	}

	public File getFile() {
		return pkgFile;
	}

	public void setFile(File f) {
		pkgFile = f;
	}

	public String getTitleId() {
		return titleId;
	}

	public void setTitleId(String titleId) {
		this.titleId = titleId;
	}

	public int getHashval() {
		return hashval;
	}

	public void setHashval(int hashval) {
		this.hashval = hashval;
	}

	public String getEtag() {
		return cmsEtag;
	}

	public void setEtag(String etag) {
		this.cmsEtag = etag;
	}

	public boolean isDistInfoUpdated() {
		return distInfoUpdated;
	}

	public void setDistInfoUpdated(boolean distInfoUpdated) {
		this.distInfoUpdated = distInfoUpdated;
	}

	public Document getEcmfDoc() {
		return ecmfDoc;
	}

	public void setEcmfDoc(Document ecmfDoc) {
		this.ecmfDoc = ecmfDoc;
	}

	public void cleanup() {
		log.debug("Removing temp dir : " + tmpdir);
		rmTmpDir();
	}
	
	/**
	 * Evaluate the contents of this Package
	 */
	public boolean evaluate() {
		boolean result = false;

		if (pkgFile != null && pkgFile.exists() && pkgFile.canRead()) {
			log.debug(pkgFile.getPath() + ".evaluate():");
			if (pkgFile.isFile()) {
				String name = pkgFile.getName();
				try {
					// The extension is compared in lower case, so X.TAR and x.tar both choose
					// TarFile.
					if (name.toLowerCase().matches(".*\\.tar")) {
						file = new TarFile(pkgFile.getAbsolutePath());
					} else if (name.toLowerCase().matches(".*\\.zip")) {
						file = new ZipFile(pkgFile.getAbsolutePath());
					} else if (name.toLowerCase().matches(".*\\.jar")) {
						file = new JarFile(pkgFile.getAbsolutePath());
					} else {
						file = new BaseFile(pkgFile.getAbsolutePath());
					}
				} catch (PatternSyntaxException pse) {
					log.error(pse.getMessage());
				}
			} else if (pkgFile.isDirectory()) {
				file = new DirFile(pkgFile.getAbsolutePath());
			}
			try {
				listContents(XML_FILE);
				result = true;
			} catch (IOException e) {
				log.error(e.getMessage());
				e.printStackTrace();
			}
		} else {
			log.warn("Package.evaluate(): null/missing/unreadable file: " + pkgFile);
		}

		return result;
	}

	/**
	 * Returns list of contents of this File
	 *
	 * @param extractRegExp - regular expression list of files to extract,
	 * throws PatternSyntaxException if invalid; extract files if regular
	 * expression matches, no extract if null
	 */
	public ArrayList<String> listContents(String extractRegExp)
	throws IOException {
		log.info("listContents called ..");
		ArrayList<String> contents = null;
		// Each call makes a fresh temp directory, so repeated listings extract into separate
		// folders; the folder of an earlier listing is removed first.
		rmTmpDir();
		mkTmpDir();
		file.setTmpDir(getTmpDir());
		AttributeList al = file.contents(extractRegExp);
		contents = al.get("list.content").values();
		log.debug("contents=" + contents);
		return contents;
	}

	/**
	 * Returns true if this File contains an XML file named *ADI.XML
	 */
	public boolean isADIXmlPresent() {
		// Reads the listing kept by the file, so evaluate or listContents must run first. The
		// match is case-sensitive: FOO_ADI.XML matches, adi.xml does not.
		boolean adiFilePresent = false;
		ArrayList<String> contentList = file.contents.get("list.content").values();
		for (String s : contentList) {
			if (s.matches(".*ADI\\.XML$")) {
				adiFilePresent = true;
				adiFileName = s;
				break;
			}
		}

		return adiFilePresent;
	}

	public String getAdiFilePath() {
		return getTmpDir() != null ?
				getTmpDir().getPath()+"/"+adiFileName :
					getFile().getPath();
	}

	public String getProviderId() {
		return "TTV.COM";
	}
	
	/**
	 * createTempFile reserves a unique name; deleting it and calling mkdirs turns that name into a
	 * directory.
	 */
	public void mkTmpDir() {
	    try {
	        tmpdir = File.createTempFile("AM_", null, Settings.getFile("ASSET_MANAGER_TEMPDIR"));
	        tmpdir.delete();
	        tmpdir.mkdirs();
	    } 
	    catch (IOException e) {
	        log.warn(e);
	        log.warn(StringTools.stackTrace(e));
	        // On failure the shared temp directory is used, which rmTmpDir never removes.
	        tmpdir = Settings.getFile("ASSET_MANAGER_TEMPDIR");
	    }
	    
	    file.setTmpDir(tmpdir);
	}

	public void rmTmpDir() {
	    if(tmpdir != null &&
	       !tmpdir.equals(Settings.getFile("ASSET_MANAGER_TEMPDIR")) &&
	       tmpdir.isDirectory()) {
	        FileTools.remove(tmpdir);
	    }
	}
	
	public File getTmpDir() {
	    return tmpdir;
	}
	
	/**
	 * Returns File object which is base mount point of
	 * the passed file, if found
	 * e.g. returns /home/user if passed /home/user/mytest.txt
	 *
	 * @return File object, null if not found
	 */
	public
	File getMountPoint() {
		File result = null;
		for (File f : assetManager.getDirectories()) {
			log.trace("file.getPath()="+ file.getPath());
			log.trace("f.getPath()="+ f.getPath());
			// The appended separator stops /home/user2/x matching mount /home/user. Both / and \
			// are accepted, and the first matching directory wins.
			if (file.getPath().startsWith(f.getPath()+"/") ||
				file.getPath().startsWith(f.getPath()+"\\")) {
				result = f;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the path relative to its mount point
	 * e.g # returns /path/mytest.txt if f = /home/user/path/mytest.txt
	 */
	public File relFile() {
		File result = null;

		try {
			// For mount /home/user and /home/user/path/mytest.txt, this cuts 10 characters and
			// keeps /path/mytest.txt with its leading separator. With no mount point the exception
			// is caught and null is returned.
			String rpath = file.getPath().substring(getMountPoint().getPath().length());
			result = new File(rpath);
		}
		catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage());
		}
		log.debug("relPath("+file+")="+result);
		return result;
	}

}
