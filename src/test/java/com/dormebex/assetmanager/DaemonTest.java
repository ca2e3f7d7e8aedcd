/*
 * Runs AssetManager as a service host would, calling init and then start on a background thread,
 * and checks the results from outside. It reads rows in zProgramHistorys, the in-memory asset map,
 * etc/rules.xml, and log lines captured by TestSupport. Every test shares this one running
 * instance, the watch folder and the database, so each uses package names of its own. Each test
 * waits with TestSupport.await instead of a fixed delay. The CMS server started first is stopped
 * and replaced by the retry test.
 */
package com.dormebex.assetmanager;

import static com.dormebex.assetmanager.TestSupport.WATCH;
import static com.dormebex.assetmanager.TestSupport.await;
import static com.dormebex.assetmanager.TestSupport.dirPackage;
import static com.dormebex.assetmanager.TestSupport.logged;
import static com.dormebex.assetmanager.TestSupport.query;
import static com.dormebex.assetmanager.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cms.CmsServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The daemon started as commons-daemon starts it, against the CMS and ZBand stand-ins: packages
 * dropped in the watch folder get titles, changes and removals reach the CMS, and resyncs follow
 * the database.
 */
public class DaemonTest {
	/**
	 * Status below 4 counts as live, because removed packages are expected to reach Status 4; a
	 * count of exactly 1 means one live title for the file.
	 */
	private static final String LIVE = "select count(*) from zProgramHistorys where FileId = ? and Status < 4";
	private static final File RULES = new File(PConstants.CFGDIR, "rules.xml");
	private static CmsServer cms;

	@BeforeClass
	public static void startDaemon() throws Exception {
		TestSupport.resetDatabase();
		FileTools.remove(WATCH);
		WATCH.mkdirs();
		RULES.delete();
		// One active, auto rule named tag, so the rule monitor has something to fetch and write to
		// rules.xml; the columns follow the same order the rule helper in RulesTest uses.
		sql("insert into zRules values ('r1', 'tag', 1, true, true, 1)");
		cms = TestSupport.startCms("admin", "admin");

		AssetManager am = new AssetManager();
		am.init(null);
		// start runs on its own thread so the tests can poll while the manager works; a failure in
		// start is rethrown unchecked and ends only that thread.
		Thread daemon = new Thread(() -> {
			try {
				am.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// A daemon thread, so the JVM can exit after the last test without the manager being
		// stopped.
		daemon.setDaemon(true);
		daemon.start();
	}

	@AfterClass
	public static void stopCms() {
		cms.stop();
	}

	private static boolean live(File f) {
		// query returns the count as text, so no row gives "0" and duplicates give more than "1";
		// both make this false.
		return "1".equals(query(LIVE, f.getPath()));
	}

	@Test
	public void startRunsTheRuleMonitorThatWritesRulesXml() throws Exception {
		// rules.xml and the published rule list are awaited separately; the first rule must be the
		// single one inserted in setup.
		assertTrue(await(() -> RULES.exists()));
		assertTrue(await(() -> RuleMonitorThread.getRules() != null));
		assertEquals("tag", RuleMonitorThread.getRules().get(0).getName());
	}

	@Test
	public void directoryTarAndZipPackagesGetTitles() throws Exception {
		File dir = dirPackage(WATCH, "dir1");
		File tar = TestSupport.tar(new File(WATCH, "tar1.tar"), TestSupport.vodEntries());
		File zip = TestSupport.zip(new File(WATCH, "zip1.zip"), TestSupport.vodEntries());

		for (File f : new File[] { dir, tar, zip }) {
			// The file name is the assertion message, so a failure shows which of the directory,
			// tar and zip packages never got a live title.
			assertTrue(f.getName(), await(() -> live(f)));
		}
		assertEquals("PKG0000000000001", query("select AssetId from zProgramHistorys where FileId = ?", dir.getPath()));
		// The asset map entry is awaited on its own after the row is live; its id and hash must
		// then equal ProgramGUID and HashCode, the hash compared as decimal text.
		assertTrue(await(() -> AssetManager.getInstance().get(dir) != null));
		Asset asset = AssetManager.getInstance().get(dir);
		assertEquals(query("select ProgramGUID from zProgramHistorys where FileId = ?", dir.getPath()), asset.getId());
		assertEquals(query("select HashCode from zProgramHistorys where FileId = ?", dir.getPath()), Integer.toString(asset.getHashCode()));
	}

	@Test
	public void packageWithoutAdiIsLoggedAndSkipped() throws Exception {
		File plain = new File(WATCH, "plain.txt");
		try (FileWriter w = new FileWriter(plain)) {
			w.write("no ADI here");
		}
		// Awaiting this line shows the scanner has reached the file; the no-ADI message and the
		// absence of any history row are then checked at once.
		assertTrue(await(() -> logged("Package added/updated: " + plain)));
		assertTrue(logged("The package doesn't have an ADI xml"));
		assertEquals("0", query("select count(*) from zProgramHistorys where FileId = ?", plain.getPath()));
	}

	@Test
	public void changedPackageIsProcessedAgainAndKeepsItsTitleId() throws Exception {
		File dir = dirPackage(WATCH, "dir2");
		assertTrue(await(() -> live(dir)));
		String id = query("select ProgramGUID from zProgramHistorys where FileId = ?", dir.getPath());
		String hash = query("select HashCode from zProgramHistorys where FileId = ?", dir.getPath());

		// Appending to movie.mpg changes the package's hash; the test then requires a new
		// HashCode, the same ProgramGUID and still a single row, so reprocessing updates the title
		// in place.
		try (FileWriter w = new FileWriter(new File(dir, "movie.mpg"), true)) {
			w.write("more");
		}
		assertTrue(await(() -> !hash.equals(query("select HashCode from zProgramHistorys where FileId = ?", dir.getPath()))));
		assertEquals(id, query("select ProgramGUID from zProgramHistorys where FileId = ?", dir.getPath()));
		assertEquals("1", query("select count(*) from zProgramHistorys where FileId = ?", dir.getPath()));
	}

	@Test
	public void removedPackageHasItsTitleDeleted() throws Exception {
		File tar = TestSupport.tar(new File(WATCH, "tar2.tar"), TestSupport.vodEntries());
		// Both the live row and the map entry are awaited first, so the deletion acts on a package
		// that was fully added.
		assertTrue(await(() -> live(tar) && AssetManager.getInstance().get(tar) != null));

		tar.delete();
		// Removal sets the row to Status 4 and afterwards drops the entry from the asset map.
		assertTrue(await(() -> "4".equals(query("select Status from zProgramHistorys where FileId = ?", tar.getPath()))));
		assertTrue(await(() -> AssetManager.getInstance().get(tar) == null));
	}

	@Test
	public void resyncKeepsUnchangedPackagesAndDeletesTitlesOfRemovedOnes() throws Exception {
		File dir = dirPackage(WATCH, "dir3");
		assertTrue(await(() -> live(dir)));
		// The version of a live, unchanged package is kept to show the resync leaves it alone.
		String version = query("select ProgramVersion from zProgramHistorys where FileId = ?", dir.getPath());
		// a package removed while the daemon was down
		sql("insert into zProgramHistorys (ProgramGUID, FileId, ProgramVersion, HashCode, Status) values ('ghost', ?, 0, 1, 1)",
				new File(WATCH, "ghost.tar").getPath());

		// The ghost row names a file that is not in the watch folder, so the resync deletes its
		// title and sets Status 4.
		assertTrue(await(() -> "4".equals(query("select Status from zProgramHistorys where ProgramGUID = 'ghost'"))));
		// The sleep and wake give the daemon time for further passes; an unchanged ProgramVersion
		// then shows dir3 was not processed again.
		Thread.sleep(3000);
		TestSupport.wake();
		assertEquals(version, query("select ProgramVersion from zProgramHistorys where FileId = ?", dir.getPath()));
	}

	@Test
	public void offlineWatchFolderKeepsItsTitlesUntilItIsBack() throws Exception {
		// Renaming the watch folder away leaves nothing at its path while the offline row is
		// inserted.
		File away = new File(WATCH.getPath() + ".away");
		assertTrue(WATCH.renameTo(away));
		try {
			sql("insert into zProgramHistorys (ProgramGUID, FileId, ProgramVersion, HashCode, Status) values ('offline', ?, 0, 1, 1)",
					new File(WATCH, "gone.tar").getPath());
			Thread.sleep(5000);
			TestSupport.wake();
			// Unlike the ghost row, this row keeps Status 1 while the folder is gone, so a missing
			// folder does not count as its packages being removed.
			assertEquals("1", query("select Status from zProgramHistorys where ProgramGUID = 'offline'"));
		} finally {
			// Restored in finally so later tests keep their watch folder; only after that is the
			// offline row expected to reach Status 4.
			assertTrue(away.renameTo(WATCH));
		}
		assertTrue(await(() -> "4".equals(query("select Status from zProgramHistorys where ProgramGUID = 'offline'"))));
	}

	@Test
	public void packageIsNotQueuedUntilItsHashIsStable() throws Exception {
		File dir = dirPackage(WATCH, "growing");
		File movie = new File(dir, "movie.mpg");
		// Fifteen appends 200 ms apart keep the hash changing for about three seconds; the package
		// must not be queued during that time, and it gets its title once writing stops.
		for (int i = 0; i < 15; i++) {
			try (FileWriter w = new FileWriter(movie, true)) {
				w.write("frame");
			}
			Thread.sleep(200);
		}
		assertFalse(logged("Queued for processing : " + dir));
		assertTrue(await(() -> live(dir)));
	}

	@Test
	public void failedPackageIsLoggedMarkedAndDropped() throws Exception {
		File dir = dirPackage(WATCH, "broken");
		// ADI.XML is replaced with unclosed elements, so reading the package's ADI fails.
		try (FileWriter w = new FileWriter(new File(dir, "ADI.XML"))) {
			w.write("<ADI><Metadata>");
		}
		assertTrue(await(() -> logged("Package failed: " + dir)));
		// The failure notification is expected not to be saved, and its text, ending in the
		// package name, appears in that log line.
		assertTrue(await(() -> logged("Unable to save email Notification : WatchPoint CMS Sender notification of package ingestion failure: broken")));
		// A failed package leaves neither a history row nor an asset map entry.
		assertEquals("0", query("select count(*) from zProgramHistorys where FileId = ?", dir.getPath()));
		assertNull(AssetManager.getInstance().get(dir));
	}

	@Test
	public void connectionFailureIsRetried() throws Exception {
		// With the CMS stopped before the package appears, the first attempt hits a connection
		// failure that is logged with a retry notice.
		cms.stop();
		File dir;
		try {
			dir = dirPackage(WATCH, "retry");
			assertTrue(await(() -> logged("Connection failure updating: " + dir + " - will retry later.")));
		} finally {
			// A new server replaces the stopped one in finally, so the shared field stays valid
			// for stopCms; the package must then get its title on a later attempt.
			cms = TestSupport.startCms("admin", "admin");
		}
		assertTrue(await(() -> live(dir)));
	}
}
