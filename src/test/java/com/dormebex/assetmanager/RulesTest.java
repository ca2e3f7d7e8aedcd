/*
 * Seeds ZBand with five rules, starts one RuleMonitorThread, and waits until it has published its
 * rule list and written rules.xml. The first tests compare that list with what unMarshallRules
 * reads back and check that an update swaps in a new list. The other tests build rules and steps
 * by hand and run them on packages copied from the test VOD files. They check the attributes set,
 * the value evaluate returns, and the exceptions raised. The seeded rules differ in their active
 * and auto flags and include an exit, so the plain evaluate test can show which rules run.
 */
package com.dormebex.assetmanager;

import static com.dormebex.assetmanager.TestSupport.WATCH;
import static com.dormebex.assetmanager.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules fetched from ZBand by RuleMonitorThread, written to and read back from etc/rules.xml, and
 * applied to packages by Package with the VOD plug-in.
 */
public class RulesTest {
	private static final File RULES = new File(PConstants.CFGDIR, "rules.xml");

	@BeforeClass
	public static void fetchRules() throws Exception {
		TestSupport.resetDatabase();
		FileTools.remove(WATCH);
		WATCH.mkdirs();
		RULES.delete();
		// r1 loads the VOD plug-in, copies asset.provider to package.provider when asset.type
		// matches, and stages cg1, q1; r2 is inactive, r3 is not auto, r4 exits and r5 follows the
		// exit, so only r1 should leave attributes.
		rule("r1", "vod", 1, true, true,
				"load(com.dormebex.assetmanager.VOD)",
				"asset.type|Matches|\"CableLabsVOD.*\"|true|set(package.provider, asset.provider)",
				"stage(cg1, q1)");
		rule("r2", "inactive", 2, false, true, "set(inactive, \"ran\")");
		rule("r3", "manual", 3, true, false, "set(manual, \"ran\")");
		rule("r4", "stop", 4, true, true, "exit()");
		rule("r5", "after", 5, true, true, "set(after, \"ran\")");

		// Marked daemon so the monitor, never stopped here, does not keep the JVM alive.
		Thread monitor = new RuleMonitorThread();
		monitor.setDaemon(true);
		monitor.start();
		assertTrue(TestSupport.await(() -> RuleMonitorThread.getRules() != null && RULES.exists()));
	}

	/** A rule of ZBand; each step is an action, or operand1|operator|operand2|result|action. */
	private static void rule(String id, String name, int order, boolean active, boolean auto, String... steps) throws Exception {
		sql("insert into zRules values (?, ?, ?, ?, ?, 1)", id, name, order, active, auto);
		for (int i = 0; i < steps.length; i++) {
			// A step with no bar is an action alone, padded with nulls for operand1, operator,
			// operand2 and result; otherwise splitting on the bar must give five fields in that
			// order.
			String[] s = steps[i].contains("|") ? steps[i].split("\\|") : new String[] { null, null, null, null, steps[i] };
			// Step ids are the rule id plus a dot and the zero-based position, for example r1.0,
			// while the step index starts at 1.
			sql("insert into zRuleSteps values (?, ?, ?, ?, ?, ?, ?, ?)", id + "." + i, id, i + 1, s[0], s[1], s[2], s[3], s[4]);
		}
	}

	private static Rule rule(String... actions) {
		Rule rule = new Rule();
		rule.setName("test");
		for (String action : actions) {
			// Operands and result stay null; the tests below show such a step always runs its
			// action.
			rule.getSteps().add(step(null, null, null, null, action));
		}
		return rule;
	}

	private static RuleStep step(String op1, String operator, String op2, String result, String action) {
		RuleStep step = new RuleStep();
		step.setOperand1(op1);
		step.setOperator(operator);
		step.setOperand2(op2);
		step.setResult(result);
		step.setAction(action);
		return step;
	}

	private static Package pkg(String name) throws IOException {
		File dir = TestSupport.dirPackage(WATCH, name);
		// The package starts with the attributes BaseFile reads for its directory.
		return new Package(dir, new BaseFile(dir.getPath()).getAttributes());
	}

	@Test
	public void fetchedRulesAreWrittenToRulesXmlAndReadBack() {
		ArrayList<Rule> fetched = RuleMonitorThread.getRules();
		// A fresh RuleMonitorThread is used only to parse the file; the fetched and the read rules
		// must agree index by index.
		ArrayList<Rule> read = new RuleMonitorThread().unMarshallRules(RULES);
		assertEquals(5, read.size());
		for (int i = 0; i < fetched.size(); i++) {
			assertEquals(fetched.get(i).getName(), read.get(i).getName());
			assertEquals(fetched.get(i).isActive(), read.get(i).isActive());
			assertEquals(fetched.get(i).getSteps().size(), read.get(i).getSteps().size());
		}
		// toString gives the step index, then operand1, operator, operand2, result and action,
		// joined by "><"; the index is 2 because this is r1's second step and indexes start at 1.
		assertEquals("2><asset.type><Matches><\"CableLabsVOD.*\"><true><set(package.provider, asset.provider)",
				read.get(0).getSteps().get(1).toString());
	}

	@Test
	public void aRuleUpdateLeavesTheListAReaderHoldsAsItWas() throws Exception {
		ArrayList<Rule> held = RuleMonitorThread.getRules();
		// Modified is set 2 s ahead, and the wait below holds until 1.5 s past that moment as well
		// as until the file shows the renamed rule.
		long modified = System.currentTimeMillis() + 2000;
		sql("update zRules set Name = 'renamed', Modified = ? where ID = 'r3'", modified);
		// until the monitor has fetched the change, written it and stopped fetching it again
		assertTrue(TestSupport.await(() -> {
			ArrayList<Rule> read = new RuleMonitorThread().unMarshallRules(RULES);
			return System.currentTimeMillis() > modified + 1500 && read != null && "renamed".equals(read.get(2).getName());
		}));
		// getRules now returns a list with the rename, while the list taken before still reads
		// manual, so the update replaced the list rather than editing it.
		assertEquals("renamed", RuleMonitorThread.getRules().get(2).getName());
		assertEquals("manual", held.get(2).getName());
	}

	@Test
	public void evaluateAppliesTheActiveAutoRulesWithTheVodPlugin() throws Exception {
		Package p = pkg("vodpkg");
		// With no argument, evaluate runs the rules the monitor fetched, so this test relies on
		// the setup having finished.
		p.evaluate();
		AttributeList al = p.getAttributes();
		assertEquals("VOD", al.getValue("package.type", 0));
		assertEquals("CableLabsVOD1.1", al.getValue("asset.type", 0));
		assertEquals("2026-01-01", al.getValue("asset.title.licenseStart", 0));
		assertEquals("2027-01-01", al.getValue("asset.title.licenseEnd", 0));
		assertEquals("TTV", al.getValue("package.provider", 0));
		assertEquals("cg1, q1", al.getValue("catchergroup.queue", 0));
		// The rule id of the staging rule is joined to its catcher group and queue by a comma.
		assertEquals("r1,cg1, q1", al.getValue("catchergroup.queue.ruleids", 0));
		for (String skipped : new String[] { "inactive", "manual", "after" }) {
			assertTrue(skipped, al.get(skipped).isEmpty());
		}
	}

	@Test
	public void packageDataShapedLikeAPredicateIsKeptAsText() throws Exception {
		// A name that looks like a predicate call is copied into title unchanged, not evaluated
		// again.
		Package p = pkg("Return(of the Jedi)");
		p.evaluate(rule("set(title, base.name)"));
		assertEquals("Return(of the Jedi)", p.getAttributes().getValue("title", 0));
	}

	@Test
	public void aNestedRuleLeavesStageToTheOuterRule() throws Exception {
		// rule(inactive) runs r2 by name inside this rule even though r2 is inactive, so its set
		// takes effect; the staging is recorded under the outer rule's id.
		Rule outer = rule("rule(inactive)", "stage(cg2, q2)");
		outer.setId("outer");
		Package p = pkg("nested");
		p.evaluate(outer);
		assertEquals("ran", p.getAttributes().getValue("inactive", 0));
		assertEquals("outer,cg2, q2", p.getAttributes().getValue("catchergroup.queue.ruleids", 0));
	}

	@Test
	public void rejectRaisesRuleRejectionExceptionWithItsMessage() throws Exception {
		// The text inside reject becomes the exception message, and the rule name set here is
		// carried as getRuleName.
		Rule rule = rule("reject(no rights for this title)");
		rule.setName("rights");
		try {
			pkg("rejected").evaluate(rule);
			fail();
		} catch (RuleRejectionException e) {
			assertEquals("rights", e.getRuleName());
			assertEquals("no rights for this title", e.getMessage());
		}
	}

	@Test
	public void trueFalseAndExitResultsStopTheRule() throws Exception {
		// Each of these ends the rule at its own step: the set before it takes effect and the set
		// after does not; return(FALSE) shows the case of the value does not matter.
		String[] stops = { "return(true)", "return(FALSE)", "exit()" };
		for (int i = 0; i < stops.length; i++) {
			String stop = stops[i];
			Package p = pkg("stop" + i);
			p.evaluate(rule("set(before, \"ran\")", stop, "set(after, \"ran\")"));
			assertEquals(stop, "ran", p.getAttributes().getValue("before", 0));
			assertTrue(stop, p.getAttributes().get("after").isEmpty());
		}
	}

	private static String ran(Package p, String op1, String operator, String op2, String result) throws Exception {
		// The step returns "ran" when the comparison equals result, so evaluate gives "ran" on a
		// match and null otherwise.
		return p.evaluate(step(op1, operator, op2, result, "return(ran)"));
	}

	@Test
	public void operatorsCompareLikeTypesByValueAndMixedTypesAsText() throws Exception {
		Package p = pkg("operators");
		// set takes name and value in one string; the unquoted 10 is compared by value with 10 and
		// 11 below.
		p.set("size, 10");
		assertEquals("ran", ran(p, "base.name", "Matches", "\"oper.*\"", "true"));
		assertNull(ran(p, "base.name", "NotMatches", "\"oper.*\"", "true"));
		assertEquals("ran", ran(p, "size", "Equal", "10", "true"));
		assertEquals("ran", ran(p, "size", "LessThan", "11", "true"));
		assertNull(ran(p, "size", "GreaterThanOrEqual", "11", "true"));
		// A comparison that is false, with result false, still runs the action.
		assertEquals("ran", ran(p, "size", "Equal", "11", "false"));
		// a number against a string: compared as text, so "10" sorts before "9"
		assertEquals("ran", ran(p, "size", "LessThan", "\"9\"", "true"));
	}

	@Test
	public void listsMatchAnyElementAndNullOperandsAlwaysAct() throws Exception {
		Package p = pkg("lists");
		// push appends, so tag holds a and b, and Equal holds when any element matches.
		p.push("tag, \"a\"");
		p.push("tag, \"b\"");
		assertEquals("ran", ran(p, "tag", "Equal", "\"b\"", "true"));
		assertNull(ran(p, "tag", "Equal", "\"c\"", "true"));
		// The unquoted a,b is a list, matched against the quoted b on the left.
		assertEquals("ran", ran(p, "\"b\"", "Equal", "a,b", "true"));
		// NULL against NULL with result false runs the action as well.
		assertEquals("ran", ran(p, "NULL", "Equal", "NULL", "false"));
	}

	@Test
	public void wellformedAcceptsADocumentWithoutGrammarThatValidateRefuses() throws Exception {
		Package p = pkg("xmltest");
		// wellformed and validate take files in the package's temp dir, which is made first and
		// removed at the end; a document with no DTD or schema is well formed but fails
		// validation.
		p.mkTmpDir();
		FileTools.write(new File(p.getTmpDir(), "PLAIN.XML"), "<a><b/></a>");
		FileTools.write(new File(p.getTmpDir(), "BROKEN.XML"), "<a><b></a>");
		assertEquals("true", p.predVal("wellformed(PLAIN.XML)"));
		assertEquals("false", p.predVal("validate(PLAIN.XML)"));
		assertEquals("false", p.predVal("wellformed(BROKEN.XML)"));
		p.rmTmpDir();
	}

	@Test
	public void stringToolsPrintAnEmptyListAndReadMonthFirstDates() {
		// An empty list prints as empty text, and a month-first date with milliseconds reads as
		// the same moment as its ISO form.
		assertEquals("", StringTools.stringOf(new ArrayList<Object>()));
		assertEquals(StringTools.dateVal("2026-12-31T10:00"), StringTools.dateVal("12/31/2026 10:00:00.000"));
	}

	@Test
	public void vod2ContentIsListedFromNestedReplaceContentAssets() throws Exception {
		Package p = pkg("vod2");
		// The schema lets ADI2 hold any child, so the document validates. list is given a pattern
		// for the XML and xsd files before load runs the plug-in, which reports version 2.0 and
		// takes the file name from the nested ReplaceContentAsset.
		FileTools.write(new File(p.getFile(), "ADI2.xsd"), "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" targetNamespace=\"urn:adi2\">"
				+ "<xs:element name=\"ADI2\"><xs:complexType><xs:sequence><xs:any processContents=\"skip\"/></xs:sequence>"
				+ "<xs:anyAttribute processContents=\"skip\"/></xs:complexType></xs:element></xs:schema>");
		FileTools.write(new File(p.getFile(), "ADI.XML"), "<adi:ADI2 xmlns:adi=\"urn:adi2\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:schemaLocation=\"urn:adi2 ADI2.xsd\" providerID=\"ttv.com\"><adi:Asset><adi:ContentGroup>"
				+ "<adi:ReplaceContentAsset fileName=\"movie.mpg\" fileSize=\"6\"/></adi:ContentGroup></adi:Asset></adi:ADI2>");
		p.mkTmpDir();
		p.list(".*\\.XML$|.*\\.xsd");
		p.load("com.dormebex.assetmanager.VOD");
		assertEquals("CableLabsVOD2.0", p.getAttributes().getValue("asset.type", 0));
		assertEquals("movie.mpg", p.getAttributes().getValue("asset.content", 0));
		p.rmTmpDir();
	}

	@Test
	public void vodContentOfTheWrongSizeFailsUnlessValidationIsOff() throws Exception {
		Package p = pkg("wrongsize");
		// Appending five bytes makes movie.mpg 11 bytes against the 6 declared, so load throws
		// with both sizes in its message.
		try (FileWriter w = new FileWriter(new File(p.getFile(), "movie.mpg"), true)) {
			w.write("extra");
		}
		p.mkTmpDir();
		p.list(".*\\.XML$|.*\\.DTD$");
		try {
			p.load("com.dormebex.assetmanager.VOD");
			fail();
		} catch (IOException e) {
			assertEquals("Invalid VOD file - wrong content size - movie.mpg expected=6 observed=11", e.getMessage());
		}
		// With validate.content set to FALSE, the same load succeeds and still lists the content.
		p.set("validate.content, FALSE");
		p.load("com.dormebex.assetmanager.VOD");
		assertEquals("VOD", p.getAttributes().getValue("package.type", 0));
		assertFalse(p.getAttributes().get("asset.content").isEmpty());
		p.rmTmpDir();
	}
}
