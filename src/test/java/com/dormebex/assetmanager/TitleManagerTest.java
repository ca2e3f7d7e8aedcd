package com.dormebex.assetmanager;

import static com.dormebex.assetmanager.TestSupport.WATCH;
import static com.dormebex.assetmanager.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cms.CmsServer;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TitleManager and RestClientUtil against the CMS stand-in: what the CMS answers, and what the
 * client makes of it; and the update queue that hands packages to them.
 */
public class TitleManagerTest {
	/**
	 * JUnit makes a new instance for each test, so this is null in any test that never starts the
	 * CMS.
	 */
	private CmsServer cms;

	/**
	 * Runs once before all tests. Later tests must not count on an empty zProgramHistorys table,
	 * only on rows for their own package path.
	 */
	@BeforeClass
	public static void reset() throws Exception {
		TestSupport.resetDatabase();
		FileTools.remove(WATCH);
		WATCH.mkdirs();
	}

	@After
	public void stopCms() {
		if (cms != null) {
			cms.stop();
		}
	}

	/**
	 * Builds a Title for the package and sets the hash that the second create test reads back as
	 * HashCode. It fails the test at once if evaluation finds no ADI file.
	 */
	private static Title evaluated(File pkg, int hash) {
		Title title = new Title(pkg);
		title.setHashval(hash);
		assertTrue(title.evaluate());
		assertTrue(title.isADIXmlPresent());
		return title;
	}

	@Test
	public void createsTheTitleFromAnAdiWithoutItsDtdThenUpdatesIt() throws Exception {
		cms = TestSupport.startCms("admin", "admin");
		File pkg = TestSupport.dirPackage(WATCH, "nodtd");
		// With the DTD gone, the ADI must still be read and the title created.
		new File(pkg, "ADI.DTD").delete();

		Title first = evaluated(pkg, 7);
		assertTrue(new TitleManager().createTitle(first));
		assertFalse(first.getEtag().isEmpty());
		assertEquals("Test Movie", query("select Name from zProgramHistorys where ProgramGUID = ?", first.getTitleId()));
		assertEquals("PKG0000000000001", query("select AssetId from zProgramHistorys where ProgramGUID = ?", first.getTitleId()));
		assertEquals("TTV.COM", query("select Provider from zProgramHistorys where ProgramGUID = ?", first.getTitleId()));

		Title second = evaluated(pkg, 8);
		assertTrue(new TitleManager().createTitle(second));
		assertEquals(first.getTitleId(), second.getTitleId());
		assertEquals("8", query("select HashCode from zProgramHistorys where ProgramGUID = ?", first.getTitleId()));
	}

	@Test
	public void anAdiFileWithAPrefixIsReadUnderItsOwnName() throws Exception {
		cms = TestSupport.startCms("admin", "admin");
		File pkg = TestSupport.dirPackage(WATCH, "prefixed");
		// The ADI keeps its content but now carries a prefix. The AssetId below proves it was
		// still found and read.
		assertTrue(new File(pkg, "ADI.XML").renameTo(new File(pkg, "TTV_ADI.XML")));

		Title title = evaluated(pkg, 3);
		assertTrue(new TitleManager().createTitle(title));
		assertEquals("PKG0000000000001", query("select AssetId from zProgramHistorys where ProgramGUID = ?", title.getTitleId()));
	}

	@Test
	public void anUpdateQueuedBeforeItsThreadRunsIsKept() throws Exception {
		File pkg = TestSupport.dirPackage(WATCH, "early");
		PkgUpdateThread updates = new PkgUpdateThread();
		// No thread is started. The queued package must still come back out of dequeueUpdate as
		// the same File.
		updates.queueUpdate(pkg);
		assertEquals(pkg, updates.dequeueUpdate(pkg));
	}

	@Test
	public void refusedCredentialsLeaveTheTitleUncreated() throws Exception {
		// The CMS is started with other credentials. The create must fail, the title id must stay
		// empty, and no row may exist for this package path.
		cms = TestSupport.startCms("admin", "other");
		File pkg = TestSupport.dirPackage(WATCH, "refused");

		Title title = evaluated(pkg, 1);
		assertFalse(new TitleManager().createTitle(title));
		assertEquals("", title.getTitleId());
		assertEquals("0", query("select count(*) from zProgramHistorys where FileId = ?", pkg.getPath()));
	}

	@Test
	public void deletingAnUnknownTitleIsAnsweredNotFound() throws Exception {
		cms = TestSupport.startCms("admin", "admin");
		new RestClientUtil().delete("unknown");
		assertTrue(TestSupport.logged("Title: unknown already deleted. It was not found."));
	}
}
