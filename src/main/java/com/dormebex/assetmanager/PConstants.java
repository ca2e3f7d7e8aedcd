/*
 * Works out the application's home directory once and holds shared constants for the package: a
 * buffer size, two date patterns, flag words, and dotted key names grouped by prefix (base, list,
 * asset, package, meta, catchergroup, validate, schedule), plus three hierarchy level names. The
 * home directory is resolved when the class is first loaded, and the config directory is derived
 * from it.
 */
package com.dormebex.assetmanager;

import java.io.File;

/**
 * Package Constants
 */
public class PConstants {
	
	/**
	 * Starts from the JVM working directory (user.dir) and switches to the ASSET_MANAGER_HOME
	 * system property only if that path exists and is readable. For example, a property naming a
	 * missing path leaves the working directory in place, and an unset property does the same.
	 */
	public static File getHomeDir() {
		File result = new File(System.getProperty("user.dir"));
		String home = System.getProperty("ASSET_MANAGER_HOME");
		if (home != null) {
			File homedir = new File(home);
			if (homedir.exists() && homedir.canRead()) {
				result = homedir;
			}
		}
		return result;
	}

	/**
	 * Evaluated once during class initialization, so setting ASSET_MANAGER_HOME after the class is
	 * loaded has no effect. CFGDIR is always the "etc" child of this directory.
	 */
	public final static File G2DIR = PConstants.getHomeDir();
	public final static File CFGDIR = new File(G2DIR,"etc");

	public final static int BUFFERSIZE = 8192;

	/**
	 * A SimpleDateFormat pattern with a literal T, milliseconds and a numeric zone offset such as
	 * +0000.
	 */
	public final static String SIMPLEDATEFMT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	/**
	 * A java.util.Formatter pattern: %<t reuses the argument of the previous specifier, so one
	 * date argument fills every field.
	 */
	public final static String DATE_FMT = "%tY/%<tm/%<td %<tH:%<tM:%<tS.%<tL";

	public final static String VODTYPE = "VOD";

	public final static String TRUE = "TRUE";
	public final static String FALSE = "FALSE";
	public final static String ACTIVE = "ACTIVE";

	public final static String BASE_DATETIME = "base.datetime";
	public final static String BASE_LOCATION = "base.location";
	public final static String BASE_NAME = "base.name";
	public final static String BASE_PATH = "base.path";
	public final static String BASE_SIZE = "base.size";
	public final static String BASE_TYPE = "base.type";
	public final static String BASE_MOUNT = "base.mount";

	public final static String LIST_CONTENT = "list.content";
	/**
	 * Values that end in a dot (here, ASSET_SIZE, ASSET_MD5SUM and META_) fit as prefixes to which
	 * a suffix is appended.
	 */
	public final static String LIST_DATETIME_ = "list.dateTime.";
	public final static String LIST_SIZE_ = "list.size.";
	public final static String LIST_TYPE_ = "list.type.";

	public final static String ASSET_MSO = "asset.mso";
	public final static String ASSET_CONTENT = "asset.content";
	public final static String ASSET_CONTENT_IGNORED = "asset.content.ignored";
	public final static String ASSET_SIZE = "asset.size.";
	public final static String ASSET_MD5SUM = "asset.md5sum.";

	public final static String PACKAGE_DATETIME = "package.datetime";
	public final static String PACKAGE_FILEID = "package.fileid";
	public final static String PACKAGE_HASHCODE = "package.hashcode";
	public final static String PACKAGE_NAME = "package.name";
	public final static String PACKAGE_PROVIDER = "package.provider";
	public final static String PACKAGE_PROVIDERID = "package.providerid";
	public final static String PACKAGE_SIZE = "package.size";
	/**
	 * The value is "package.encrypt", which differs from the constant's name, so compare against
	 * the value and not the name.
	 */
	public final static String PACKAGE_ENCRYPTED = "package.encrypt";
	public final static String PACKAGE_EXPIRY = "package.expiry";
	public final static String PACKAGE_REMOVE_CONTENT = "package.removecontent";

	public final static String META_ = "meta.";

	/**
	 * These three keys share a "catchergroup" prefix, whatever their constant names suggest.
	 */
	public final static String PACKAGE_STAGINGS = "catchergroup.queue";
	public final static String PACKAGE_STAGINGS_RULES = "catchergroup.queue.ruleids";
	public final static String QUEUETARGET_STAGINGS = "catchergroup.id";

	public final static String VALIDATE_CONTENT = "validate.content";

	public final static String SCHEDULE_TYPE = "schedule.type";
	public final static String SCHEDULE_VALUE = "schedule.value";
	public final static String SCHEDULE_APPROVE = "schedule.approve";

	public final static String TOP_LEVEL = "TOP_LEVEL";
	public final static String DIRECTORY_LEVEL = "DIRECTORY_LEVEL";		
	public final static String FILE_LEVEL = "FILE_LEVEL";		
		
	public final static String PACKAGE_LICENSE_ENDDATE = "package.licenseEnd";
	public final static String PACKAGE_LICENSE_STARTDATE = "package.licenseStart";
	public final static String PACKAGE_METADATA_VERSION = "package.metadataVersion";	
}
