/*
 * A background thread that drains a queue of files whose packages should be deleted. For each file
 * the asset manager still maps to an asset, it sends a CMS REST delete for the asset id and then
 * removes the asset locally. The queue is a list guarded by this object's monitor. queueDelete
 * inserts at the head and the worker also takes from the head, so the most recently queued file
 * goes first. A failed delete is logged and the file is not queued again.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PkgDeleteThread extends Thread {

	private static Logger log = StandardLogger.getLogger(PkgDeleteThread.class);

	private final List<File> deletes = new ArrayList<File>();
	private AssetManager assetManager = null;

	/**
	 * Inserts at index 0. Because getNextDelete also removes index 0, deletions run newest-first.
	 */
	public synchronized void queueDelete(File f) {
		queueDelete(0, f);
	}

	/**
	 * Before init has set assetManager, every file is queued unchecked, duplicates included.
	 * Afterwards, a file is queued only if the manager returns an asset for it and it is not
	 * already queued. An exception from the lookup is logged at debug level and the file is
	 * dropped.
	 */
	private synchronized void queueDelete(int index, File f) {
		try {
			if (assetManager != null) {
				Asset asset = assetManager.get(f);
				if (asset != null) {
					if (!deletes.contains(f)) {
						deletes.add(index, f);
						log.debug("Added " + f + " to delete queue at [" + index + "]");
					} else {
						log.debug("Already queued for delete:" + f);
					}
				}
			} else {
				deletes.add(index, f);
				log.debug("Added " + f + " to delete queue at [" + index + "]");
			}
		} catch (Exception ex) {
			log.debug(ex);
		}

	}

	/**
	 * Matches on FileTools.canonize(f). File equality compares path strings, so an entry stored
	 * under a different path form stays queued. Returns the removed file, or null.
	 */
	public synchronized File dequeueDelete(File f) {
		File cf = FileTools.canonize(f);
		return this.deletes.remove(cf) ? cf : null;
	}

	/**
	 * remove(0) on an empty list throws IndexOutOfBoundsException, which is turned into null.
	 */
	private synchronized File getNextDelete() {
		try {
			return this.deletes.remove(0);
		} catch (IndexOutOfBoundsException ioobe) {
			return null;
		}
	}

	/**
	 * Blocks run, retrying every 15 seconds until AssetManager.getInstance returns without
	 * throwing.
	 */
	private void init() {
		while (true) {
			try {
				this.assetManager = AssetManager.getInstance();
				break;
			} catch (Exception e) {
				doze(15);
			}
		}
	}

	/**
	 * An interrupt is logged and swallowed, so it does not stop the thread's loops.
	 */
	private void doze(int sec) {
		try {
			sleep(sec * 1000);
		} catch (java.lang.InterruptedException ie) {
			log.debug(ie.getMessage());
		}
	}

	@Override
	public void run() {
		if (log == null) {
			log = StandardLogger.getLogger(getClass());
		}
		log.debug("PkgDeleteThread started...");
		init();
		File f = null;
		while (true) {
			// The size is read without the lock, so the queue may be empty by the time
			// getNextDelete runs.
			if (deletes.size() > 0) {
				log.debug("PkgDeleteThread delete queue has " + deletes.size() + " elements");
				f = getNextDelete();
				// null when another thread dequeued it since the size was read
				Asset asset = f == null ? null : assetManager.get(f);
				if (asset != null) {
					log.debug("processDeletes(): f=" + f);
					//first delete metadata and package from CMS
					try {
						RestClientUtil rest = new RestClientUtil();
						// delete returns normally for every HTTP status, including 401, 404 and
						// 412, so the local remove below runs after any reply. Only the listed
						// exceptions leave the asset in place.
						rest.delete(asset.getId());
						// Reports the current item as 1 out of the files still queued plus this
						// one.
						log.info("Deleted package " + 1 + "/" + (deletes.size() + 1)
								+ " for absent file: " + f);
						//then remove it from datastructure
						assetManager.remove(f);
					} catch (IOException | NoSuchAlgorithmException | KeyStoreException
							| KeyManagementException e) {
						log.warn(String.format("Package delete failed for absent file: %s - %s", f,
								StringTools.exception(e)));
						log.debug(String.format("StackTrace:%n%s", StringTools.stackTrace(e)));
					}
				}
			} else {
				// When the queue is empty it polls once a minute, so a newly queued file can wait
				// up to 60 seconds.
				log.debug("delete queue is empty, re-checking in 1 min");
				doze(60);
			}
		}
	}
}
