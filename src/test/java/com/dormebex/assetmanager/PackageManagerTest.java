/*
 * Drives PackageManager directly, with no daemon running. Each package is made in the watch folder
 * and gets its attributes by evaluating a hand-built rule. It is then passed to updatePackage, and
 * the rows written to zPrograms and zPitches are read back. The setup provides two catcher groups
 * and three queues, each on a service of its own. deletePackage is tested against a CMS server
 * started only around that call, with a history row inserted for it to find.
 */
package com.dormebex.assetmanager;

import static com.dormebex.assetmanager.TestSupport.WATCH;
import static com.dormebex.assetmanager.TestSupport.query;
import static com.dormebex.assetmanager.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cms.CmsServer;

import com.dormebex.manager.Package.PackageValues;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing to ZBand: PackageManager adds a package staged by its rules and schedules its
 * pitches, against the ZBand stand-in; titles are deleted through the CMS stand-in.
 */
public class PackageManagerTest {
	/**
	 * Joins the pitch columns into one space-separated string, so each assertion checks a whole
	 * pitch for one package and queue.
	 */
	private static final String PITCH = "select QueueType || ' ' || CatcherGroups || ' ' || RuleIds || ' ' || ScheduleBy || ' ' || StartTime"
			+ " || ' ' || OnHold || ' ' || Status from zPitches where PackageId = ? and QueueId = ?";

	@BeforeClass
	public static void devices() throws Exception {
		TestSupport.resetDatabase();
		FileTools.remove(WATCH);
		WATCH.mkdirs();
		sql("insert into zCatcherGroups values ('cg1', 'North'), ('cg2', 'South')");
		sql("insert into zServices values ('s1', 'Satellite'), ('s2', 'Internet'), ('s3', 'Web')");
		// Queue rows give id, name, queue type and service; the queue type is the first word of a
		// pitch string, for example MCAST for q1.
		sql("insert into zQueues values ('q1', 'Mcast', 'MCAST', 's1'), ('q2', 'Aspera', 'Aspera', 's2'), ('q3', 'Http', 'HTTP', 's3')");
	}

	/** A package in the watch folder after a rule with these actions, as its id. */
	private static Package staged(String name, String... actions) throws Exception {
		File dir = TestSupport.dirPackage(WATCH, name);
		Package p = new Package(dir, new BaseFile(dir.getPath()).getAttributes());
		Rule rule = new Rule();
		rule.setId("rule-" + name);
		// Each action becomes a step with no operands, so every action runs; the rule id set above
		// is what pitches record in RuleIds.
		for (String action : actions) {
			RuleStep step = new RuleStep();
			step.setAction(action);
			rule.getSteps().add(step);
		}
		p.evaluate(rule);
		return p;
	}

	@Test
	public void updatePackageAddsThePackageAndSchedulesAPitchPerStagedQueue() throws Exception {
		// Four stage actions but three pitches: q9 has no row in zQueues, so no pitch is made for
		// it. Approval given as TRUE in capitals still yields OnHold false and status Waiting,
		// with StartTime 0 for TopOfQueue.
		Package p = staged("100% publish", "stage(cg1, q1)", "stage(cg2, q2)", "stage(cg1, q3)", "stage(cg2, q9)",
				"set(schedule.type, \"TopOfQueue\")", "set(schedule.approve, \"TRUE\")");
		PackageValues pv = PackageManager.getInstance().updatePackage(p);

		assertEquals(p.getFileid(), query("select FileId from zPrograms where GUID = ?", pv.getId()));
		assertEquals("100% publish", query("select Name from zPrograms where GUID = ?", pv.getId()));
		assertEquals("MCAST cg1 rule-100% publish TopOfQueue 0 false Waiting", query(PITCH, pv.getId(), "q1"));
		assertEquals("Aspera cg2 rule-100% publish TopOfQueue 0 false Waiting", query(PITCH, pv.getId(), "q2"));
		assertEquals("HTTP cg1 rule-100% publish TopOfQueue 0 false Waiting", query(PITCH, pv.getId(), "q3"));
		assertEquals("3", query("select count(*) from zPitches where PackageId = ?", pv.getId()));
	}

	@Test
	public void scheduleTypeAndApprovalShapeThePitch() throws Exception {
		// A DateTime schedule with a readable date stores its epoch milliseconds, computed by
		// StringTools.dateVal, as StartTime; without approval the pitch is held and Staged.
		PackageValues at = PackageManager.getInstance().updatePackage(
				staged("dated", "stage(cg1, q2)", "set(schedule.type, \"DateTime\")", "set(schedule.value, \"2027-01-01\")"));
		long date = StringTools.dateVal("2027-01-01").getTime();
		assertEquals("Aspera cg1 rule-dated DateTime " + date + " true Staged", query(PITCH, at.getId(), "q2"));

		// An unknown schedule type falls back to BottomOfQueue; lowercase true approves as well,
		// giving Waiting.
		PackageValues unknown = PackageManager.getInstance().updatePackage(
				staged("whenever", "stage(cg1, q2)", "set(schedule.type, \"Whenever\")", "set(schedule.approve, \"true\")"));
		assertEquals("Aspera cg1 rule-whenever BottomOfQueue 0 false Waiting", query(PITCH, unknown.getId(), "q2"));

		// A DateTime whose value is not a date also falls back to BottomOfQueue with StartTime 0,
		// still held for lack of approval.
		PackageValues undated = PackageManager.getInstance().updatePackage(
				staged("undated", "stage(cg1, q2)", "set(schedule.type, \"DateTime\")", "set(schedule.value, \"someday\")"));
		assertEquals("Aspera cg1 rule-undated BottomOfQueue 0 true Staged", query(PITCH, undated.getId(), "q2"));
	}

	@Test
	public void deletePackageDeletesTheTitleInTheCms() throws Exception {
		// deletePackage looks the title up by ProgramGUID; afterwards the row moves from Status 1
		// to 4 and the success is logged.
		sql("insert into zProgramHistorys (ProgramGUID, FileId, ProgramVersion, HashCode, Status) values ('title', '/x', 0, 1, 1)");
		CmsServer cms = TestSupport.startCms("admin", "admin");
		try {
			PackageManager.getInstance().deletePackage("title");
		} finally {
			// Stopped in finally so no server stays running after this test, even if deletion
			// throws.
			cms.stop();
		}
		assertEquals("4", query("select Status from zProgramHistorys where ProgramGUID = 'title'"));
		assertTrue(TestSupport.logged("Title: title was deleted successfully."));
	}
}
