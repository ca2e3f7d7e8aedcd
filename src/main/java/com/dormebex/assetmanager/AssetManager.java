package com.dormebex.assetmanager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.log4j.Logger;

/**
 * Runs as a commons-daemon service or standalone through main. run never returns, so start blocks
 * for the life of the process.
 */
public class AssetManager implements Daemon {

	private static final int LOOP_RATE = 5; // seconds

	private static AssetManager instance = null;

	// known assets, keyed by canonical asset file
	private Hashtable<File, Asset> assets = new Hashtable<File, Asset>();

	private PkgDeleteThread delThread = null;
	private PkgUpdateThread updThread = null;
	private RuleMonitorThread rulThread = null;

	private Hashtable<File, PkgMonitor> monitors = new Hashtable<File, PkgMonitor>();
	/**
	 * Caches each configured path string with its canonical File, so every setting is canonized
	 * only once per process.
	 */
	private Hashtable<String, File> canonize = new Hashtable<String, File>();
	private Logger log = StandardLogger.getLogger(this.getClass());

	/**
	 * Time in milliseconds of the last deleteInvalidAssets pass. Starting at 0 makes the first
	 * loop of run resync at once.
	 */
	private long lastUpdate = 0;

	private synchronized void resyncAssets() throws SQLException {
		Hashtable<File, Asset> replace = getAssetsFromDB();
		if (replace != null) {
			assets.clear();
			assets.putAll(replace);
		}
	}

	/**
	 * Walks the known assets; any asset whose file no longer exists inside a
	 * configured watch folder that is online is queued for delete. Assets in
	 * offline watch folders are skipped.
	 */
	private synchronized void deleteInvalidAssets() {
		log.trace("deleteInvalidAssets(): start");

		// Null only when this runs before run has created updThread.
		if (updThread != null) {
			updThread.clearErroneousFileList();
		}

		ArrayList<File> cfgdirs = getDirectories();
		File cf = null;
		// Iterating the Hashtable key set is only safe because get, put and remove also lock this
		// object.
		for (File f : assets.keySet()) {
			cf = FileTools.canonize(f);
			if (!cf.exists()) {
				// Only the first configured folder that contains the file is checked. Either
				// branch breaks, and a file outside every folder is never queued.
				for (File d : cfgdirs) {
					if (contains(d, cf)) {
						try {
							// Any exception in this block is logged and abandons this file for
							// this pass only. That includes a folder that has no monitor entry
							// yet.
							if (monitors != null) {// if monitor thread is
												   // running, check if the
												   // watch folder is online
								if (monitors.get(d).isOnline()) { 
									log.debug(cf + " does'nt exits in an online watch folder " + monitors.get(d).getDirectory() + " Queueing " + cf + " for delete from pitcher");
									// delThread is non-null here because run starts it before
									// calling this method.
									delThread.queueDelete(cf);
								} else {
									log.debug(monitors.get(d).getDirectory() + " is offline during re-sync, uncertain if " + cf + " exits, skipping its delete.");
								}
							}
							break;
						} catch (Exception ex) {
							log.error("Exception during re-sync delete " + StringTools.exception(ex));
							break;
						}
					}
				}
			}
		}
		// Set even when some files failed, so the next pass waits a full SYNC_PERIOD.
		lastUpdate = System.currentTimeMillis();
		log.trace("deleteInvalidAssets():end");
	}

	/**
	 * Replaces a missing or dead monitor for each configured folder. Monitors for folders later
	 * removed from the configuration stay in the map.
	 */
	private void updateMonitors() {
		PkgMonitor pm = null;
		for (File f : getDirectories()) {
			if (monitors.get(f) == null || !monitors.get(f).isAlive()) {
				pm = new PkgMonitor(f);
				monitors.remove(f);
				monitors.put(f, pm);
				log.info("Starting package monitor for: " + f);
				pm.start();
			}
		}
	}

	/**
	 * Check if dir contains node or not
	 * 
	 * @param dir
	 * @param node
	 * @return boolean
	 */
	private boolean contains(File dir, File node) {
		boolean result = false;
		if (node != null && dir != null) {
			File parent = node.getParentFile();
			if (parent != null) {
				if (parent.equals(dir)) {
					result = true;
				} else {
					result = contains(dir, parent);
				}
			}
		}
		return result;
	}

	/**
	 * Get all assets that have Status < 4 (table zProgramHistorys)
	 * 
	 * @return Hashtable<File, Asset>
	 */
	private Hashtable<File, Asset> getAssetsFromDB() throws SQLException {
		log.debug("Entering getAssetsFromDB()");
		Hashtable<File, Asset> result = null;
		ResultSet rs = null;
		Connection conn = null;
		String zbandDbUrl = Settings.getString("ZBAND_DB_URL");
		String zbandDbUser = Settings.getString("ZBAND_DB_USER");
		String zbandDbPass = Settings.getString("ZBAND_DB_PASS");
		PreparedStatement prepStmt = null;
		try {
			Hashtable<File, Asset> assets = new Hashtable<File, Asset>();
			DriverManager.registerDriver(new OracleDriver());
			log.debug("zbandDbUrl=" + zbandDbUrl + " zbandDbUser=" + zbandDbUser);
			conn = DriverManager.getConnection(zbandDbUrl, zbandDbUser, zbandDbPass);
			prepStmt = conn.prepareStatement("select ProgramGUID, FileId, ProgramVersion, HashCode from zProgramHistorys WHERE Status < 4");
			rs = prepStmt.executeQuery();
			File f;
			while (rs.next()) {
				String fid = rs.getString("FileId");
				if (fid != null && fid.length() > 0) {
					f = FileTools.canonize(new File(fid));
					// The ProgramVersion column becomes the asset's last-update time.
					Asset a = new Asset(f, rs.getString("ProgramGUID"), rs.getLong("ProgramVersion"), rs.getInt("HashCode"));
					assets.put(f, a);
				}
			}
			// These are closed again in finally. Under JDBC, closing an object that is already
			// closed has no effect.
			rs.close();
			prepStmt.close();
			conn.close();

			log.debug("Total packages retrived from zband DB=" + assets.size());
			result = new Hashtable<File, Asset>();
			result.putAll(assets);
		} catch (SQLException e) {
			log.error("ZBand database access failure: " + StringTools.exception(e));
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e1) {
					log.error("result set not closed " + StringTools.exception(e1));
				}
			}
			if (prepStmt != null) {
				try {
					prepStmt.close();
				} catch (Exception e1) {
					log.error("prepared statement not closed " + StringTools.exception(e1));
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e1) {
					log.error("prepared statement not closed " + StringTools.exception(e1));
				}
			}
			log.debug("Exiting getAssetsFromDB()");
		}
		return result;
	}

	public static synchronized AssetManager getInstance() {
		if (instance == null) {
			instance = new AssetManager();
		}
		return instance;
	}

	/**
	 * @param pkg
	 *            file - given by PK watchfolder thread
	 * @param calculated_hash
	 *            calculated hash code for that package file
	 */
	public synchronized void queueUpdate(File pkg, int calculated_hash) {
		if (pkg != null) {
			
				delThread.dequeueDelete(pkg);
				if (assets.get(pkg) == null) {
					// Not in current assets list - force update
					log.debug("assets.get(pkg) == null, new package " + pkg + " processing required");
					updThread.queueUpdate(pkg);
				} else if (assets.get(pkg).getHashCode() != calculated_hash) {
					// hash value changed - force update
					log.debug(pkg + " hashcode=" + assets.get(pkg).getHashCode() + " ,calculated hashcode=" + calculated_hash + ", processing required");
					updThread.queueUpdate(pkg);
				} else {
					// no need to process again
					log.debug(pkg + " ,has no change, no processing required");
				}

				
			
		}
	}

	/**
	 * Cancels a pending update. A delete is queued only for a file already in the asset table, so
	 * an unknown file is simply dropped.
	 */
	public synchronized void queueDelete(File pkg) {

			if (pkg != null) {
				updThread.dequeueUpdate(pkg);
				if (assets.get(pkg) != null) {
					delThread.queueDelete(pkg);
				}
			}
		

	}

	/**
	 * Tolerates a null file and worker threads that have not started yet.
	 */
	public void reset(File pkg) {
		log.trace("reseting[removing from delete and update queue] " + pkg + " if possible");
		if (pkg != null) {
			if (delThread != null) {
				delThread.dequeueDelete(pkg);
			}
			if (updThread != null) {
				updThread.dequeueUpdate(pkg);
			}
		}
	}

	/**
	 * Passes the file to every monitor, with no filtering here.
	 */
	public void retry(File pkg) {
		for (PkgMonitor pm : monitors.values()) {
			pm.reset(pkg);
		}
	}

	public synchronized Asset get(File f) {
		return assets.get(f);
	}

	public synchronized Asset remove(File f) {
		return assets.remove(f);
	}

	public synchronized Asset put(File f, Asset a) {
		return assets.put(f, a);
	}

	/**
	 * return ArrayList of FTP directory + Manual Ingest folder , canonical
	 * files
	 * 
	 * @return ArrayList
	 */
	public ArrayList<File> getDirectories() {
		ArrayList<File> result = new ArrayList<File>();
		for (String s : Settings.getList("DIRECTORIES")) {
			if (s != null && !s.trim().isEmpty()) {
				File f = canonize.get(s);
				if (f == null) {
					f = FileTools.canonize(new File(s));
					canonize.put(s, f);
				}
				result.add(f);
			}
		}
		
		for (String s : Settings.getList("MANUAL_INGEST")) {
			if (s != null && !s.trim().isEmpty()) {
				File f = canonize.get(s);
				if (f == null) {
					f = FileTools.canonize(new File(s));
					canonize.put(s, f);
				}
				result.add(f);
			}
		}
		return result;
	}

	/**
	 * run method is executed when assetmanager is run - it will check if the
	 * monitor threads are running against each watch folder specified in
	 * configuration, if not it will start those threads
	 */
	public void run() {
		log.info("STARTING ASSETMANAGER. . . . . . . . . . . . . . . . . . . .");

		// The order matters: the monitors and the resync queue onto the delete and update
		// threads, so those are started first, and the resync asks the monitors whether a watch
		// folder is online.
		while (true) {

			if (delThread == null || !delThread.isAlive()) { // start the
															 // delete thread
				delThread = new PkgDeleteThread();
				delThread.start();
			}

			if (updThread == null || !updThread.isAlive()) {
				updThread = new PkgUpdateThread();
				updThread.start();
			}

			updateMonitors(); // start monitors

			// SYNC_PERIOD is in seconds. For example, 300 resyncs once more than 300000 ms have
			// passed since lastUpdate.
			if (System.currentTimeMillis() > (lastUpdate + (Settings.getLong("SYNC_PERIOD") * 1000))) {
				try {
					log.debug("Resyncing with Database, lastUpdate=" + lastUpdate + " syncPeriod=" + Settings.getLong("SYNC_PERIOD"));
					resyncAssets();
					deleteInvalidAssets(); //check for any invalid assets to be deleted from Pitcher
				} catch (Exception ex) {
					log.error("Exception during re-sync period...." + StringTools.exception(ex));
				}
			}

			if (rulThread == null || !rulThread.isAlive()) {
				rulThread = new RuleMonitorThread();
				rulThread.start();
			}

			doze(LOOP_RATE);
		}

	}

	/**
	 * An interrupt is logged and swallowed, and the loop carries on.
	 */
	private void doze(int sec) {
		try {
			Thread.sleep(sec * 1000L);
		} catch (InterruptedException e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * To run as standalone
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// init is not called here, so getInstance creates the instance this mode runs.
		AssetManager am = getInstance();
		am.run();
	}

	public void destroy() {
	}

	public void init(DaemonContext context) throws DaemonInitException, Exception {
		log.debug("init called");

		// Publishes this object for getInstance, which BaseFile uses to look up the watch folders.
		instance = this;
	}

	public void start() throws Exception {
		log.debug("start called");
		run();
	}

	public void stop() throws Exception {
		log.debug("stop called");
	}
}
