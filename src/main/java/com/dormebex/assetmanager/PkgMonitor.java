/*
 * Scans one package directory per thread and decides when each package has stopped changing. On
 * each pass it first drops tracked files that have disappeared, queueing their deletion. It then
 * lists the packages and compares each one's FileTools.hash with the hash it last recorded. A new
 * or changed hash restarts the file's timer and resets it in the asset manager. A hash that has
 * stayed the same for longer than STABLE_DELAY seconds is queued for update again on every later
 * pass. The states and times tables share keys and are updated together. The thread runs while the
 * asset manager still lists its directory and sleeps SCAN_PERIOD seconds between passes.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PkgMonitor extends Thread {

	private File directory = null;
	/**
	 * Last hash seen for each package. times holds the moment that hash was first seen.
	 */
	private Hashtable<File, Integer> states = new Hashtable<File, Integer>();
	private Hashtable<File, Long> times = new Hashtable<File, Long>();
	private AssetManager assetManager = AssetManager.getInstance();
	/**
	 * Static, so the constructor of each PkgMonitor reassigns the one logger that all monitors
	 * share.
	 */
	private static Logger log = null;

	public PkgMonitor(File pkgdir) {
		log = StandardLogger.getLogger(getClass());
		this.directory = pkgdir;
	}

	public void run() {
		// isConfigured is checked once per pass, so taking the directory off the asset manager's
		// list stops the thread after at most one sleep.
		while (isConfigured()) {
			if (isOnline()) {
				log.debug("Starting " + directory + " scan to create Package List");
				this.update();
				log.debug(directory + " Scan complete Package List created");
			} else {
				log.debug(directory + " is offline, skipping scan/deletes of already ingested packages.");
			}
			try {
				// An interrupt only shortens the sleep; the loop carries on.
				sleep(Settings.getLong("SCAN_PERIOD") * 1000);
			} catch (java.lang.InterruptedException ie) {
				log.debug("Unable to sleep");
			}
		}
	}

	private void update() {
		ArrayList<String> ignoreTypes = Settings.getList("IGNORE_TYPES");
		ArrayList<File> packageList=null;
		log.trace("Looking for deletes in " + directory + " started");
		// Entries are removed through Iterator.remove. Calling states.remove inside this loop
		// would break the iteration with a ConcurrentModificationException.
		Iterator<File> iter = this.states.keySet().iterator();
		while (iter.hasNext()) {
			File f = iter.next();
			if (!f.exists()) {
				log.debug(f.getName() + " does not exist on the file system, removing from datastructures");
				this.assetManager.queueDelete(f);
				iter.remove();
				this.times.remove(f);
			} else {
				log.trace(f.getName() + " still exist on file system");
			}
		}
		log.trace("Looking for deletes in " + directory + " completed");
		log.debug("Initializing package list for " + this.directory+".....");
		// Only files in this list are hashed. A tracked file that still exists but is no longer
		// listed keeps its entries.
		packageList = FileTools.createPackageList(getDirectory(), ignoreTypes, Settings.getHierarchy()); 	
		log.debug("Package list Initialized " + this.directory);
		log.debug("Total Packages on file system : "+packageList.size());
		 for (File f : packageList) {
			checkFile(f);
		 }
	}

	private void checkFile(File f) {
		log.trace("Entering checkFile ");
		// Sets the static FileTools recursive flag before hashing: off for DIRECTORY_LEVEL and on
		// for any other hierarchy.
		if(Settings.getHierarchy()==FileHierarchyEnums.DIRECTORY_LEVEL)
			 FileTools.setRecursive(false);
		else
			FileTools.setRecursive(true);
		if (f != null) {
			if (f.exists()) {

				log.trace("Generating hash for " + f);
				int hash = FileTools.hash(f);
				log.trace(f + " hash=" + hash);

				try {
					// First sighting: record the hash and the time, and reset the file in the
					// asset manager. It is not queued on this pass.
					if ((this.states.get(f)) == null) {
						log.trace("Associating hashcode for Package " + f);
						this.states.put(f, Integer.valueOf(hash));
						this.times.put(f, Long.valueOf(System.currentTimeMillis()));
						this.assetManager.reset(f);
					} else if (this.states.get(f).intValue() != hash) {
						log.trace(f + " hash is not yet stable, de-queueing it");
						this.assetManager.reset(f);
						this.states.put(f, Integer.valueOf(hash));
						this.times.put(f, Long.valueOf(System.currentTimeMillis()));
					} else {

						Long time = this.times.get(f);

						// Example: with STABLE_DELAY at 30 and the hash first seen at 0 ms, a pass
						// at exactly 30000 ms does not queue the file because the comparison is
						// strict. Any pass after that does.
						if ((time != null)
								&& (time.longValue() + Settings.getLong("STABLE_DELAY") * 1000 < System.currentTimeMillis())) {
							log.trace(f + " is stable for atleast " + Settings.getLong("STABLE_DELAY")
									+ " secs, queueing it to be processed");
							this.assetManager.queueUpdate(f, hash);
						} else {
							log.trace(f + " is stable for " + (System.currentTimeMillis() - time.longValue()) / 1000
									+ " secs, stable period should be " + Settings.getLong("STABLE_DELAY") * 1000);
						}
					}
				} catch (Exception ex) {
					log.error(ex.getClass().getName() + ": " + ex.getMessage());
				}

			} else {
				// A listed file that has vanished gets the same handling as in update's delete
				// sweep.
				log.debug(f.getName() + " does not exist on the file system, removing from datastructures");
				this.assetManager.queueDelete(f);
				this.states.remove(f);
				this.times.remove(f);
			}
		} else {
			log.warn("file is null");
		}
		log.trace("Exiting checkFile ");
	}

	/**
	 * Any exception from getDirectories counts as not configured, which ends run.
	 */
	private boolean isConfigured() {
		boolean result = false;
		try {
			Iterator<File> directories = this.assetManager.getDirectories().iterator();
			while (directories.hasNext()) {
				File f = directories.next();
				if (getDirectory().equals(f)) {
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			log.debug(e.getMessage());
		}
		return result;
	}

	/**
	 * After clearing, each package counts as newly seen and waits out STABLE_DELAY again.
	 */
	public void reset() {
		this.states.clear();
		this.times.clear();
	}

	public void reset(File f) {
		this.states.remove(f);
		this.times.remove(f);
	}

	public File getDirectory() {
		return directory;
	}

	/**
	 * An offline directory skips the whole pass, deletions included, so an unreadable mount does
	 * not look like every package being deleted.
	 */
	public boolean isOnline() {
		return (getDirectory().isDirectory()) && (getDirectory().canRead());
	}

}
