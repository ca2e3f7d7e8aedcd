/*
 * A worker thread that ingests changed packages. queueUpdate adds files at index 0 and run takes
 * them from the end, so files queued with the default index are processed in arrival order. For
 * each file taken, run recomputes FileTools.hash. If no asset exists or its hash differs,
 * processChange builds and evaluates a Title, sends titles with ADI XML through TitleManager, and
 * records an Asset carrying the new hash. An IOException hands the file to assetManager.retry. Any
 * other failure marks the path as erroneous, stores one alert row per path, and removes the asset.
 * workingFile and the queue change under this object's monitor.
 */
package com.dormebex.assetmanager;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.xpath.XPathExpressionException;

import oracle.sql.CLOB;

import org.apache.log4j.Logger;

public class PkgUpdateThread extends Thread {

	private static Logger log = StandardLogger.getLogger(PkgUpdateThread.class);

	/**
	 * Paths whose ingest failed. Holding a path here suppresses repeat alerts until the file
	 * ingests or the list is cleared.
	 */
	private ArrayList<String> erroneousFileList = new ArrayList<String>();
	private ArrayList<File> updates = new ArrayList<File>();
	private TitleManager titleMgr = null;
	private AssetManager assetManager = AssetManager.getInstance();

	/**
	 * The file run has taken and not finished. queueUpdate ignores a request for it.
	 */
	private File workingFile = null;

	public PkgUpdateThread() {
	}

	public synchronized void queueUpdate(File f) {
		queueUpdate(0, f);
	}

	/**
	 * The duplicate check happens only while workingFile is set. Otherwise updates.remove followed
	 * by add moves an existing entry to the index. A file is queued only when its hash differs
	 * from the recorded asset's hash. Index 0 means it is served last.
	 */
	public synchronized void queueUpdate(int index, File f) {
		if (workingFile != null) {
			if (f != null) {
				if (workingFile.equals(f) || this.updates.contains(f)) {
					return;
				}
			}
		}
		Asset asset = null;
		try {
			asset = this.assetManager.get(f);
			int hash = FileTools.hash(f);
			if ((asset == null) || (asset.getHashCode() != hash)) {
				this.updates.remove(f);
				this.updates.add(index, f);
				log.info("Queued for processing : " + f);
			}
		} catch (Exception ex) {
			// Any exception from the lookup or hash, such as a null file, is logged and the file
			// is not queued.
			log.error(ex.getMessage());
		}
	}

	/**
	 * Matches on FileTools.canonize(f), so an entry queued under another path form is not removed.
	 * Returns the removed file, or null.
	 */
	public synchronized File dequeueUpdate(File f) {
		File cf = FileTools.canonize(f);
		return this.updates.remove(cf) ? cf : null;
	}

	/**
	 * If construction fails, titleMgr stays null and run exits straight away.
	 */
	public void init() {
		try {
			titleMgr = new TitleManager();
		} catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
			log.error("Failed to initialize..");
			System.err.println("Failed to initialize..");
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			System.err.println(e.getLocalizedMessage() + " " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes only the first match. processChange adds a path only when it is absent, so there is
	 * at most one match.
	 */
	private synchronized void removeFileFromErroneousFileList(String filepath) {
		Iterator<String> i = erroneousFileList.iterator();
		while (i.hasNext()) {
			String error_filepath = i.next();
			if (error_filepath.equals(filepath)) {
				i.remove();
				log.debug("unmarked " + filepath + ", as error package");
				break;
			}
		}
	}

	public synchronized void clearErroneousFileList() {
		if (erroneousFileList == null) {
			erroneousFileList = new ArrayList<String>();
		} else {
			erroneousFileList.clear();
		}
	}

	private void doze(long sec) {
		try {
			sleep(sec * 1000);
		} catch (InterruptedException e) {
			log.debug(e.getMessage());
		}
	}

	/**
	 * result starts as true. If evaluate succeeds but there is no ADI XML, TitleManager is never
	 * called and the asset is still recorded.
	 */
	private void processChange(File f, int newhash) {
		boolean result = true;
		try {
			Title title = new Title(f);

			// set hash value of the file.
			title.setHashval(newhash);

			result = title.evaluate();

			if (result && title.isADIXmlPresent()) {
				log.info("processing ADI XML");
				log.debug("Updating package: " + f);
				result = titleMgr.createTitle(title);
			} else {
				log.info("The package doesn't have an ADI xml, ignoring for now");
			}
			if (result) {

				// Recording the hash here makes later queueUpdate and run checks skip the file
				// until its contents change.
				assetManager.put(f, new Asset(f, title.getTitleId(), 0, newhash));
				log.info("Package added/updated: " + f);
				if (erroneousFileList.contains(f.getPath())) {
					removeFileFromErroneousFileList(f.getPath());
					log.info("ingested " + f + ", now a valid package, previously marked as error package");
				}

				title.cleanup();
			}

		} catch (IOException e) {
			// IOException is caught before the general handler. The file is retried, the asset is
			// kept, and the path is not marked.
			assetManager.retry(f);
			log.error(String.format("Connection failure updating: %s - will retry later.", f));
		} catch (Exception e) {
			String path = f.getPath();
			String name = f.getName();
			String msg = e.getMessage();
			String error = String.format("Package failed: %s - %s", path, msg);
			String stack = String.format("Stack trace:%n%s", StringTools.stackTrace(e));
			log.warn(error);
			log.debug(stack);
			// Sends one alert per path. Later failures of the same path only log.
			if (!erroneousFileList.contains(f.getPath())) {
				erroneousFileList.add(path);
				log.trace(path + " marked as error package");
				saveEmailNotification("WatchPoint CMS Sender notification of package ingestion failure: " + name,
						String.format("%s%n%s", error, stack), true);
			} else
				log.debug(path + " already marked as error file and email notification sent");

			// remove the asset from the asset table
			try {
				log.debug("processChange(): Other Exception, Trying to delete Package");
				// Removing the asset means the next queue or run check finds no asset, so the file
				// is processed again.
				this.assetManager.remove(f);
			} catch (Exception e1) {
				log.debug(e1.getMessage());
			}
		}
	}

	/**
	 * Inserts one alert row into ZEMAILALERTS through a JDBC connection opened for this call only.
	 * It does nothing when MAIL_RECIPIENTS is unset or empty. Any failure is logged and not
	 * thrown.
	 */
	private void saveEmailNotification(String subject, String body, boolean important) {
		String recipients, insert_query;
		PreparedStatement ps;
		int insert_count;
		Connection conn = null;
		String driverName = "oracle.jdbc.driver.OracleDriver";
		String zbandDbUrl = Settings.getString("ZBAND_DB_URL");
		String zbandDbUser = Settings.getString("ZBAND_DB_USER");
		String zbandDbPass = Settings.getString("ZBAND_DB_PASS");
		recipients = Settings.getString("MAIL_RECIPIENTS");

		if ((recipients == null) || recipients.isEmpty()) {
			log.debug("Mail Recipients null or Empty, Unable to save email Notification : "
					+ subject);
			return;
		}
		log.debug("recipients : " + recipients);
		try {
			Class.forName(driverName);
			log.debug("zbandDbUrl=" + zbandDbUrl + " zbandDbUser=" + zbandDbUser);
			conn = DriverManager.getConnection(zbandDbUrl, zbandDbUser, zbandDbPass);
			insert_query = "INSERT INTO ZEMAILALERTS (ID,RECEIVER,SUBJECT,MESSAGE,MESSAGETIME,IMPORTANCEFLAG,ATTACHMENTLOCATION) VALUES (ZEMAILALERTS_ID_AUTO_INC.nextval,?,?,?,?,?,null)";
			log.debug("insert_query : " + insert_query);
			ps = conn.prepareStatement(insert_query);

			ps.setString(1, recipients);
			ps.setString(2, subject);

			if ((body != null) && !body.isEmpty()) {
				// A non-empty body goes into a session-duration temporary CLOB. Otherwise an empty
				// CLOB is bound.
				CLOB clob_body = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
				clob_body.setString(1L, body);
				ps.setClob(3, clob_body);
			} else {
				ps.setClob(3, CLOB.getEmptyCLOB());
			}
			// MESSAGETIME is stored in epoch seconds.
			ps.setLong(4, (System.currentTimeMillis() / 1000));
			if (important) {
				ps.setString(5, "T");
			} else {
				ps.setString(5, "F");
			}

			insert_count = ps.executeUpdate();
			log.debug("insert_count : " + insert_count);
			if (insert_count < 1) {
				log.error("Unable to save email Notification : " + subject);
			}
		} catch (Exception e) {
			log.error(e.getClass().getName() + ": " + e.getMessage());
			log.error("Unable to save email Notification : " + subject);
		} finally {
			try {
				conn.close();
			} catch (Exception e) {
				log.error(e.getClass().getName() + ": " + e.getMessage());
			}
		}
	}

	@Override
	public void run() {
		if (log == null) {
			log = StandardLogger.getLogger(getClass());
		}

		log.debug("PkgUpdateThread started...");
		init();
		if (titleMgr == null) {
			log.error("Failed to create TitleMgr. Exiting ..");
			return;
		}
		log.debug("pkg update thread init done");
		clearErroneousFileList();
		File f = null;
		while (true) {
			int size;
			// taken under the lock that queueUpdate and dequeueUpdate hold
			synchronized (this) {
				size = updates.size();
				// Takes from the end of the list. Example: queueUpdate(A) then queueUpdate(B)
				// gives [B, A], so A is taken first.
				f = size > 0 ? this.updates.remove(size - 1) : null;
				workingFile = f;
			}
			if (size > 0) {
				log.debug("++ PkgUpdateThread update queue has " + size + " elements");

				// Checks again, because the file may have changed or been ingested since it was
				// queued.
				Asset asset = this.assetManager.get(f);
				int hash = FileTools.hash(f);

				if ((asset == null) || (asset.getHashCode() != hash)) {
					log.debug("++ Processing " + f);

					processChange(f, hash);
					// In the Unchanged branch, workingFile keeps its value until the next pass of
					// the loop overwrites it.
					workingFile = null;
				} else {
					log.info("Unchanged: " + f);
				}
			} else {
				log.debug("Update queue is empty, re-checking in 1 min");
				workingFile = null;
				doze(60);
			}
		}
	}

}
