/*
 * Serves configuration values to the rest of the service through static getters backed by one
 * lazily created instance. Each getter first calls update, which reloads the configuration file
 * when its modification time is newer than the last load or when CONFIG_PERIOD seconds have
 * passed. The file's entries are then layered over the built-in defaults. Typed getters parse the
 * trimmed string and turn a missing or unparsable value into 0, false, null or an empty list
 * rather than throwing. A second loader maps a fixed set of system settings, fetched over the web
 * service, onto local keys and retries every minute until it succeeds.
 */
package com.dormebex.assetmanager;

import com.dormebex.manager.ConfigurationManager.ConfigurationManager;
import com.dormebex.manager.Setting.SettingValues;
import com.dormebex.manager.Setting.SystemSettingNamesEnum;
import com.dormebex.manager.util.WSLocator;
import com.dormebex.zBandInterface.ZBandInterface_BindingStub;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Service instance configuration. Settings are read from the configuration file over the built-in defaults and
 * refreshed based on the configuration period
 * 
 */
public class Settings
{
	/**
	 * Configuration directory under the installation root; CFGFILE is resolved inside it.
	 */
	private static final File CFGDIR = new File(PConstants.G2DIR, "etc");

    /**
     * Default location for ASSET_MANAGER_TEMPDIR; its path string is what goes into the defaults.
     */
    private static final File TMPDIR = new File(PConstants.G2DIR, "tmp");

    /**
     * Keys from here down to MANUAL_INGEST are property names as written in the configuration
     * file; most have a matching entry in defaults().
     */
    public static final String        CMS_REST_HOSTNAME        = "CMS_REST_HOSTNAME";

    public static final String        CMS_REST_PORT            = "CMS_REST_PORT";

    public static final String        CMS_REST_SCHEME          = "CMS_REST_SCHEME";

    public static final String        CMS_REST_USER            = "CMS_REST_USER";

    public static final String        CMS_REST_PASS            = "CMS_REST_PASS";

    public static final String        ZBAND_WS_URL             = "ZBAND_WS_URL";

    public static final String        ZBAND_WS_TIMEOUT         = "ZBAND_WS_TIMEOUT";

    public static final String        ZBAND_WS_USER            = "ZBAND_WS_USER";

    public static final String        ZBAND_WS_PASS            = "ZBAND_WS_PASS";

    public static final String        ZBAND_DB_URL             = "ZBAND_DB_URL";

    public static final String        ZBAND_DB_USER            = "ZBAND_DB_USER";

    public static final String        ZBAND_DB_PASS            = "ZBAND_DB_PASS";

    public static final String        SCHEDULE_RETRY_COUNT     = "SCHEDULE_RETRY_COUNT";

    public static final String        SCHEDULE_RETRY_WAIT_TIME = "SCHEDULE_RETRY_WAIT_TIME";

    public static final String        SLEEP_PERIOD             = "SLEEP_PERIOD";

    public static final String        CONFIG_PERIOD            = "CONFIG_PERIOD";

    public static final String        RULE_PERIOD              = "RULE_PERIOD";

    public static final String        SCAN_PERIOD              = "SCAN_PERIOD";

    public static final String        SYNC_PERIOD              = "SYNC_PERIOD";

    public static final String        STABLE_DELAY             = "STABLE_DELAY";

    public static final String        DELETE_DELAY_MSEC        = "DELETE_DELAY_MSEC";

    public static final String        TEMPDIR                  = "ASSET_MANAGER_TEMPDIR";

    public static final String        DIRECTORIES              = "DIRECTORIES";

    public static final String        IGNORE_TYPES             = "IGNORE_TYPES";

    public static final String        PACKAGE_HIERARCHY_LEVEL  = "PACKAGE_HIERARCHY_LEVEL";

    public static final String        AUTO_LIST                = "AUTO_LIST";

    public static final String        SAVE_TMP_FILES_ON_ERR    = "SAVE_TMP_FILES_ON_ERR";

    public static final String        MAIL_RECIPIENTS          = "MAIL_RECIPIENTS";
    
    public static final String		  MANUAL_INGEST = "MANUAL_INGEST";

    /**
     * DB_ names are setting ids looked up among the fetched system settings;
     * getConfigurationsFromZBand copies their values onto the local keys STABLE_DELAY,
     * SCAN_PERIOD, SYNC_PERIOD, MAIL_RECIPIENTS and MANUAL_INGEST.
     */
    public static final String DB_STABLE_DELAY = SystemSettingNamesEnum.AM_StableDelay.getValue();

    public static final String DB_SCAN_PERIOD = SystemSettingNamesEnum.AM_ScanPeriod.getValue();

    public static final String DB_SYNC_PERIOD = SystemSettingNamesEnum.AM_ResynchAMWithPitcher.getValue();

    public static final String DB_MAIL_HOST = SystemSettingNamesEnum.MailHost.getValue();

    public static final String DB_MAIL_RECIPIENTS = SystemSettingNamesEnum.FailIngestionEmailRecipients.getValue();

    public static final String DB_MAIL_SENDER = SystemSettingNamesEnum.MailSender.getValue();
    
    public static final String DB_MANUAL_INGEST = SystemSettingNamesEnum.ManualImportFolder.getValue();
    
    public static final String MAX_UPDATE_RETRIES = "MAX_UPDATE_RETRIES";

    private static final String DEFAULT_CMS_REST_HOSTNAME = "watchpoint-app";

    private static final String DEFAULT_CMS_REST_PORT = "8443";

    private static final String DEFAULT_CMS_REST_SCHEME = "https";

    private static final String DEFAULT_CMS_REST_USER = "admin";

    private static final String DEFAULT_CMS_REST_PASS = "admin";

    private static final String DEFAULT_ZBAND_WS_URL = "http://localhost:5000";

    private static final String DEFAULT_ZBAND_WS_TIMEOUT = "60";

    private static final String DEFAULT_ZBAND_WS_USER = "admin";

    private static final String DEFAULT_ZBAND_WS_PASS = "zband";

    private static final String DEFAULT_ZBAND_DB_URL = "jdbc:oracle:thin:@manager:1521:TTV";

    private static final String DEFAULT_ZBAND_DB_USER = "zband";

    private static final String DEFAULT_ZBAND_DB_PASS = "zband";

    private static final String DEFAULT_SCHEDULE_RETRY_COUNT = "5";

    private static final String DEFAULT_SCHEDULE_RETRY_WAIT_TIME = "2";

    private static final String DEFAULT_SLEEP_PERIOD = "10";

    /**
     * CONFIG_PERIOD is in seconds: update multiplies it by 1000 to compare it with millisecond
     * clock values.
     */
    private static final String DEFAULT_CONFIG_PERIOD = Long.toString(300);

    private static final String DEFAULT_RULE_PERIOD = Long.toString(300);

    private static final String DEFAULT_SYNC_PERIOD = Long.toString(3600);

    private static final String DEFAULT_SCAN_PERIOD = Long.toString(60);

    private static final String DEFAULT_STABLE_DELAY = Long.toString(60);

    private static final String DEFAULT_DELETE_DELAY_MSEC = "100";

    private static final String DEFAULT_TEMPDIR = TMPDIR.getPath();

    /**
     * Empty by default, so getList(DIRECTORIES) yields an empty list until the file names
     * directories.
     */
    private static final String DEFAULT_DIRECTORIES = "";

    private static final String DEFAULT_IGNORE_TYPES = ".tmp";

    private static final String DEFAULT_HIERARCHY_LEVEL = "TOP_LEVEL";

    private static final String DEFAULT_AUTO_LIST = "true";

    private static final String DEFAULT_SAVE_TMP_FILES_ON_ERR = "false";

    private static final String DEFAULT_MAIL_RECIPIENTS = "postmaster@localhost";
    
    private static final String DEFAULT_MAX_UPDATE_RETRIES = "3";

    /**
     * configuration property file, default AssetManager.cfg
     */
    private static final File CFGFILE = new File(CFGDIR, "AssetManager.cfg");

    /**
     * Built once at class load, after the DEFAULT_ fields it reads, since static fields initialise
     * in textual order; update uses it as the fallback layer beneath file values and for the
     * timeout fallback.
     */
    private static final Properties defaults = defaults();

    /**
     * Created on first use by getInstance and kept for the life of the class.
     */
    private static Settings   instance = null;

    private Logger                    log               = StandardLogger.getLogger(getClass());

    /**
     * Merged view read by getString: file entries over defaults, wrapped in one more Properties
     * layer, so it holds no entries of its own and every lookup goes through the default chain.
     */
    private Properties                config            = null;

    /**
     * Last values taken from the system settings; null until the first successful fetch, which
     * decides whether the full list or only changes are logged.
     */
    private Properties                config_from_zband = null;

    /**
     * Last successful read of the configuration file; after the first attempt it is never null,
     * because a failed first read leaves an empty set.
     */
    private Properties                config_from_file  = null;
    
    private ZBandInterface_BindingStub zbandInterface = null;

    /**
     * Time in milliseconds of the last reload; starting at 0 makes the first update always reload.
     */
    private long                      lastUpdate        = 0L;

    private Settings()
    {
        super();
    }

    private static Settings getInstance()
    {
        if (instance == null)
        {
            instance = new Settings();
            // The hierarchy map is filled once here, together with the first configuration load.
            FileHierarchyEnums.setHierarchyList();
            instance.update();
        }
        return instance;
    }

    private static Properties defaults()
    {
        Properties result = new Properties();

        // REST defaults
        result.put(CMS_REST_HOSTNAME, DEFAULT_CMS_REST_HOSTNAME);
        result.put(CMS_REST_PORT, DEFAULT_CMS_REST_PORT);
        result.put(CMS_REST_SCHEME, DEFAULT_CMS_REST_SCHEME);
        result.put(CMS_REST_USER, DEFAULT_CMS_REST_USER);
        result.put(CMS_REST_PASS, DEFAULT_CMS_REST_PASS);

        // zband webservice defaults
        result.put(ZBAND_WS_URL, DEFAULT_ZBAND_WS_URL);
        result.put(ZBAND_WS_TIMEOUT, DEFAULT_ZBAND_WS_TIMEOUT);
        result.put(ZBAND_WS_USER, DEFAULT_ZBAND_WS_USER);
        result.put(ZBAND_WS_PASS, DEFAULT_ZBAND_WS_PASS);

        // zband database defaults
        result.put(ZBAND_DB_URL, DEFAULT_ZBAND_DB_URL);
        result.put(ZBAND_DB_USER, DEFAULT_ZBAND_DB_USER);
        result.put(ZBAND_DB_PASS, DEFAULT_ZBAND_DB_PASS);

        // schedule defaults
        result.put(SCHEDULE_RETRY_COUNT, DEFAULT_SCHEDULE_RETRY_COUNT);
        result.put(SCHEDULE_RETRY_WAIT_TIME, DEFAULT_SCHEDULE_RETRY_WAIT_TIME);

        // shared defaults
        result.put(SLEEP_PERIOD, DEFAULT_SLEEP_PERIOD);
        result.put(CONFIG_PERIOD, DEFAULT_CONFIG_PERIOD);
        result.put(RULE_PERIOD, DEFAULT_RULE_PERIOD);
        result.put(SYNC_PERIOD, DEFAULT_SYNC_PERIOD);
        result.put(SCAN_PERIOD, DEFAULT_SCAN_PERIOD);
        result.put(STABLE_DELAY, DEFAULT_STABLE_DELAY);
        result.put(DELETE_DELAY_MSEC, DEFAULT_DELETE_DELAY_MSEC);
        result.put(TEMPDIR, DEFAULT_TEMPDIR);
        result.put(DIRECTORIES, DEFAULT_DIRECTORIES);
        result.put(Settings.IGNORE_TYPES, DEFAULT_IGNORE_TYPES);
        result.put(PACKAGE_HIERARCHY_LEVEL, DEFAULT_HIERARCHY_LEVEL);
        result.put(Settings.AUTO_LIST, DEFAULT_AUTO_LIST);
        result.put(Settings.SAVE_TMP_FILES_ON_ERR, DEFAULT_SAVE_TMP_FILES_ON_ERR);
        result.put(Settings.MAIL_RECIPIENTS, DEFAULT_MAIL_RECIPIENTS);
        result.put(MAX_UPDATE_RETRIES, DEFAULT_MAX_UPDATE_RETRIES);
        return result;
    }

    /**
     * Refresh configuration from the configuration file when it has changed or the configuration period has
     * elapsed
     */
    private void update()
    {
        // Before the first load config is the bare defaults, so the period test below reads the
        // default of 300 seconds.
        if (config == null)
        {
            config = new Properties(defaults);
        }

        // Reloads when the file changed since the last load, or when the period has run out: with
        // a 300-second period and lastUpdate at T, the second test holds once the clock passes T +
        // 300000 ms. File.lastModified gives 0 for a missing file, so then only the period
        // triggers a reload.
        if ((CFGFILE.lastModified() > lastUpdate) ||
            ((config.getProperty(CONFIG_PERIOD) != null) &&
             ((System.currentTimeMillis() - (Long.parseLong(config.getProperty(CONFIG_PERIOD).trim()) * 1000)) > lastUpdate)))
        {
            // On a read error config_from_file keeps its previous values, or is empty on the first
            // load.
            getConfigurationsFromFile();
            // get username and password from configuration settings
            String zRAS_user = config_from_file.getProperty(ZBAND_WS_USER);
            String zRAS_pass = config_from_file.getProperty(ZBAND_WS_PASS);
            String zRAS_url = config_from_file.getProperty(ZBAND_WS_URL);
            
            // Starts from the default of 60; Integer.parseInt throws on a missing or non-numeric
            // file value, which is caught below and leaves this default.
            Integer zRAS_timeout = Integer.parseInt(defaults.getProperty(ZBAND_WS_TIMEOUT));
            try
            {
                zRAS_timeout = Integer.parseInt(config_from_file.getProperty(ZBAND_WS_TIMEOUT));
            }
            catch (Exception e)
            {
                log.warn(e.getClass().getName() + ": " + e.getMessage());
                log.warn(ZBAND_WS_TIMEOUT + " is not configured properly in configuration file, using default " +
                            defaults.getProperty(ZBAND_WS_TIMEOUT));
            }        

            // File entries are copied over a layer backed by defaults, so a key the file sets wins
            // and any other key falls back: a file with only SCAN_PERIOD=30 gives 30 for
            // SCAN_PERIOD and 300 for CONFIG_PERIOD.
            Properties update = new Properties(defaults);
            for (String k : config_from_file.stringPropertyNames())
            {
                update.setProperty(k, config_from_file.getProperty(k));
            }
            update = new Properties(update);
            config = update;
            // Stamped after the merge, so the next modification check compares against the time of
            // this load.
            lastUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Value as it may appear in the log; passwords are masked
     */
    private static String loggable(String key, String value)
    {
        // Masks values of keys ending in _PASS, such as ZBAND_WS_PASS and CMS_REST_PASS; a null
        // value passes through as null.
        return (key != null && key.endsWith("_PASS") && value != null) ? "****" : value;
    }

    private void getConfigurationsFromFile()
    {
        log.debug("getConfigurationsFromFile()");
        try
        {
            Properties result = new Properties();
            try (FileInputStream in = new FileInputStream(CFGFILE))
            {
                // Any read failure, including a missing file, jumps to the catch and leaves
                // config_from_file as it was.
                result.load(in);
            }
            
            // The first load logs every entry; later loads walk the previous set and log only
            // removed or changed keys, so keys newly added to the file are not logged.
            if (config_from_file == null)
            {
                for (String k : result.stringPropertyNames())
                {
                    log.info(String.format("File Configuration retrived : %s=%s.", k, loggable(k, result.getProperty(k))));
                }
            }
            else
            {
                for (String k : config_from_file.stringPropertyNames())
                {
                    String prvval = config_from_file.getProperty(k);
                    String newval = result.getProperty(k);
                    if (newval == null)
                    {
                        log.info(String.format("File Configuration removed: %s=%s.", k, loggable(k, prvval)));
                    }
                    else if (!prvval.equals(newval))
                        log.info(String.format("File Configuration changed: %s=%s => %s.", k, loggable(k, prvval), loggable(k, newval)));
                }
            }
            // Replaced only after a complete read, so it is never left partly updated.
            config_from_file = result;
        }
        catch (Exception e)
        {
            log.warn("File Configuration error - open failed: " + CFGFILE + " - using last values");
            // With no last values the defaults stand.
            if (config_from_file == null)
            {
                config_from_file = new Properties();
            }
        }
    }
    
    /**
     * Blocks the caller until system settings are fetched: each failure is logged and followed by
     * a 60-second doze, after which the whole sequence, including user validation, starts again.
     */
    private void getConfigurationsFromZBand(String user, String pass, String url, Integer zRAS_timeout)
    {
    	log.debug("getConfigurationsFromZBand(" + user + ", " + (pass == null ? null : "****") + ", " + url + ", " + zRAS_timeout + ")");
    	
    	while (true)
        {
	    	try
	    	{
	    		WSLocator.validateUser(user, pass, url, zRAS_timeout);
	            zbandInterface = WSLocator.getzBandInterface(user);
	    		
	    		PackageManager.setUser(user);
	    		ConfigurationManager cmgr = ConfigurationManager.getInstance(user);
	            Properties refresh = new Properties();
	
	            for (SettingValues sv : cmgr.getAllSystemSettings())
	            {
	                // Indexes every system setting by its id so the mapped ids below can be picked
	                // out.
	                refresh.setProperty(sv.getId(), sv.getValue());
	            }
	            
	            Properties result = new Properties();
	            // Properties.setProperty rejects a null value, so if a mapped id is absent from
	            // the fetched settings this throws and the attempt is retried like any other
	            // failure.
	            result.setProperty(STABLE_DELAY, refresh.getProperty(DB_STABLE_DELAY));
	            result.setProperty(SCAN_PERIOD, refresh.getProperty(DB_SCAN_PERIOD));
	            result.setProperty(SYNC_PERIOD, refresh.getProperty(DB_SYNC_PERIOD));
	            result.setProperty(MAIL_RECIPIENTS, refresh.getProperty(DB_MAIL_RECIPIENTS));        
	            result.setProperty(MANUAL_INGEST, refresh.getProperty(DB_MANUAL_INGEST));        
	            
	            // As with the file, the first fetch logs every value and later fetches log only
	            // removed or changed keys; these values are logged unmasked.
	            if(config_from_zband == null)
	            {
                    for (String k : result.stringPropertyNames())
                    {
                        log.info(String.format("ZBand Configuration retrived : %s=%s.", k, result.getProperty(k)));
                    }
	            }
	            else
	            {
	            	for (String k : config_from_zband.stringPropertyNames())
	                {
	                    String prvval = config_from_zband.getProperty(k);
	                    String newval = result.getProperty(k);
	                    if (newval == null)
	                    {
	                        log.info(String.format("Database Configuration removed: %s=%s.", k, prvval));
	                    }
	                    else if (!prvval.equals(newval))
	                        log.info(String.format("Database Configuration changed: %s=%s => %s.", k, prvval, newval));
	                }
	            }
	            config_from_zband = result;
	            // The only exit from the retry loop, reached after config_from_zband holds the new
	            // values.
	            break;
	        }
	        catch (Exception e)
	        {
	            log.warn("Database Configuration error:" + e + " - retry in 1 minute");
	            log.warn(StringTools.stackTrace(e));
	            log.error("BLOCKED: Unable to obtain system settings from ZBand - " + e + " - retry in 1 minute");
	            doze(60);
	        }
        }
    }

    /**
     * Thread will sleep for specified seconds
     */
    private static void doze(int seconds)
    {
        try
        {
            // An interrupt ends the sleep early and is swallowed, which also clears the thread's
            // interrupted status.
            Thread.sleep(seconds * 1000);
        }
        catch (InterruptedException ignore)
        {
        } // do nothing
    }

    public static String getString(String key)
    {
        Settings s = getInstance();
        // Every read refreshes first, so a value may change between two calls once the file is
        // touched or the period passes.
        s.update();
        String result = s.config.getProperty(key);
        // Values are trimmed; a key with neither a file value nor a default gives null.
        return result == null ? null : result.trim();
    }

    public static int getHierarchy()
    {
    	// The level name, TOP_LEVEL unless the file sets another, is looked up in the
    	// FileHierarchyEnums map and unboxed to the numeric level.
    	Integer level = (Integer) FileHierarchyEnums.getHierarchyList().get(getString(Settings.PACKAGE_HIERARCHY_LEVEL));
		return level.intValue();
	}

    public static int getInteger(String key)
    {
        try
        {
            // A missing key (parseInt of null) or non-numeric text gives 0, so callers cannot tell
            // a configured 0 from an unset value.
            return Integer.parseInt(getString(key));
        }
        catch (Exception fail)
        {
            return 0;
        }
    }

    public static boolean getBoolean(String key)
    {
        try
        {
            // parseBoolean ignores case and gives false for null or any text other than true, so
            // "yes" gives false.
            return Boolean.parseBoolean(getString(key));
        }
        catch (Exception fail)
        {
            return false;
        }
    }

    public static long getLong(String key)
    {
        try
        {
            // Same fallback as getInteger: an unset key or text such as "60s" gives 0.
            return Long.parseLong(getString(key));
        }
        catch (Exception fail)
        {
            return 0L;
        }
    }

    public static File getFile(String key)
    {
        try
        {
            // new File(null) throws, so an unset key gives null instead of a File.
            return new File(getString(key));
        }
        catch (Exception fail)
        {
            return null;
        }
    }
    
    public static ZBandInterface_BindingStub getZbandInterface()
    {
        // Refreshes like getString; the returned stub is whatever the last successful
        // system-settings fetch stored, and null before one.
        Settings s = getInstance();
        s.update();
    	return s.zbandInterface;
    }

    public static ArrayList<String> getList(String key)
    {
        // Splits on runs of whitespace: "/a  /b" gives [/a, /b]; the value is trimmed first, so
        // leading spaces add no empty element.
        return getList(key, "\\s+");
    }

    public static ArrayList<String> getList(String key, String delimiter)
    {
        ArrayList<String> result = new ArrayList<String>();
        // A null key or delimiter, a missing value or an empty one all give an empty list, never
        // null.
        if ((key != null) && (delimiter != null))
        {
            String val = getString(key);
            if ((val != null) && (val.length() > 0))
            {
                // String.split drops trailing empty strings but keeps inner ones: with delimiter
                // ",", "a,,b," gives [a, , b].
                result.addAll(Arrays.asList(val.split(delimiter)));
            }
        }
        return result;
    }
}
