/*
 * Runs as a background loop that keeps a sorted in-memory rule list in step with a remote rule
 * service and mirrors it to rules.xml. Each pass checks the service URL from Settings. When the
 * service answers, update fetches rules, passing the time of the last successful poll. It then
 * converts them to Rule objects, sorts them by index, publishes them through setRules and writes
 * them with marshallRules. The rule list, last-poll time, logger and ObjectFactory are static, so
 * every instance shares them, and readers use the synchronized getRules. unMarshallRules reads
 * such a file back, validating against the schema it names.
 */
package com.dormebex.assetmanager;

import com.dormebex.assetmanager.jaxb.RuleSetType;
import com.dormebex.assetmanager.jaxb.RuleType;
import com.dormebex.manager.Rule.RuleValues;
import com.dormebex.manager.Rule.StepValues;
import com.dormebex.manager.WSException.WSConnectException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.manager.util.WSLocator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RuleMonitorThread extends Thread {
	/**
	 * Seconds slept after every pass of the run loop; WAIT_RATE is the extra back-off in seconds
	 * after a failure.
	 */
	private final static int LOOP_RATE = 1;
	private final static int WAIT_RATE = 60;
	private static Logger log = null;
	private static ArrayList<Rule> rules = null;
	private static com.dormebex.assetmanager.jaxb.ObjectFactory of;
	/**
	 * Milliseconds of the last successful poll; the starting 0 makes the first update fetch at
	 * once.
	 */
	private static long lastUpdate = 0;
	
	public RuleMonitorThread() {
		if (log == null) log = StandardLogger.getLogger(this.getClass());
		if (of == null) of = new com.dormebex.assetmanager.jaxb.ObjectFactory();
	}
	
	/**
	 * Returns null until the first poll that brings at least one rule.
	 */
	public static synchronized ArrayList<Rule> getRules() {
		return rules;
	}

	/**
	 * Publishes a new list under the lock of getRules, so a reference already taken from getRules
	 * keeps the rules it had while it is read.
	 */
	private static synchronized void setRules(ArrayList<Rule> newRules) {
		rules = new ArrayList<Rule>(newRules);
	}

	public void run() {
		log.debug("RuleMonitorThread started...");
		String wsUrl = "";
		while (true) {
			// Read on every pass so a changed URL takes effect without a restart.
			wsUrl = Settings.getString("ZBAND_WS_URL"); 
			log.debug("Check pitcher alive with URL : " + wsUrl);
			try {
				if (!WSLocator.pitcherIsAlive(wsUrl)) {
					log.warn("Check pitcher alive: false");
					doze(WAIT_RATE);
				} else {
					log.debug("Check pitcher alive: true");
					update();
				} 
			}
			catch (WSConnectException e) {
				log.warn("Check pitcher alive exeception: " + e.getMessage());
				doze(WAIT_RATE);
			}			
			
			// Runs after every branch, so a down service waits 61 seconds in all, while a live one
			// is re-checked each second.
			doze(LOOP_RATE);
		}		
	}
	
	private void update() {
		// Polls only once RULE_PERIOD seconds have passed: with RULE_PERIOD 300 and lastUpdate
		// 1,000,000 ms, the next fetch comes after 1,300,000 ms.
		if (System.currentTimeMillis() > (lastUpdate + (Settings.getLong("RULE_PERIOD") * 1000))) {
			ArrayList<RuleValues> ruleset = new ArrayList<RuleValues>();
			// Retries until one fetch succeeds, waiting WAIT_RATE seconds between tries, without
			// going back to the liveness check.
			while (true) {
				try {
					com.dormebex.manager.RuleManager.RuleManager zRuleMgr = com.dormebex.manager.RuleManager.RuleManager.getInstance(Settings.getString("ZBAND_WS_USER"));
					log.debug("zRuleMgr.getRules(" + lastUpdate + ")");
					ruleset = zRuleMgr.getRules(lastUpdate);
					// An empty result leaves the current list and file untouched but still moves
					// lastUpdate on.
					if (ruleset.size() > 0) {
						ArrayList<Rule> newRules = new ArrayList<Rule>();
						for (RuleValues rv : ruleset) {
							newRules.add(new Rule(rv));
							log.debug(toString(rv));
						}
						// Sorted before publishing so readers of getRules see rules in index
						// order.
						Collections.sort(newRules);
						setRules(newRules);
						marshallRules(newRules, new File(PConstants.CFGDIR, "rules.xml"));
						log.info("Updated rules.");
					}
					// Set only after a fetch that threw nothing, so a failed fetch is retried with
					// the same timestamp.
					lastUpdate = System.currentTimeMillis();
					return;						
				} catch (WSServerDownException e) {
					log.warn(e.getClass() + " - Rule update failed - waiting for server  - " + StringTools.exception(e));
					doze(WAIT_RATE);
				} catch (Exception e) {
					log.warn(e.getClass() + " - Rule update failed - no changes received - " + StringTools.exception(e));
					doze(WAIT_RATE);
				}
			}		
		}
	}

	/**
	 * Failures are logged, not thrown, so a caller cannot tell from the call whether the file was
	 * written.
	 */
	public void marshallRules(ArrayList<Rule> rules, File ruleFile) {
		try {
			RuleSetType rst = new RuleSetType();
			
			for (Rule r : rules) {
				rst.getRule().add(r.getRuleType());
			}
			
			JAXBContext jaxbContext = JAXBContext.newInstance("com.dormebex.assetmanager.jaxb");
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			// Names etc/rules.xsd, beside the rule file, for unMarshallRules to validate against.
			marshaller.setProperty(Marshaller.JAXB_NO_NAMESPACE_SCHEMA_LOCATION, "rules.xsd");
			log.debug("  marshaller=" + marshaller.toString());

			// try-with-resources closes the stream even when marshal throws.
			try (FileOutputStream fos = new FileOutputStream(ruleFile)) {
				JAXBElement<RuleSetType> ruleSet = of.createRuleSet(rst);
				marshaller.marshal(ruleSet, fos);
			}
		
		} catch (Exception e) {
            log.error( String.format(
                "Marshalling error: file=%s class=%s cause=%s exception=%s message=%s %nStacktrace:%n",
                    ruleFile, e.getClass(), e.getCause(), StringTools.exception(e), StringTools.stackTrace(e)) );		}
	}

	/**
	 * Returns null on any read, parse or validation failure; otherwise it returns the rules in
	 * file order, not re-sorted.
	 */
	public ArrayList<Rule> unMarshallRules(File ruleFile) {
		ArrayList<Rule> rules = null;
				
		try {
			JAXBContext jc = JAXBContext.newInstance("com.dormebex.assetmanager.jaxb");
			Unmarshaller unmarshaller = jc.createUnmarshaller();

			SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
			// With no arguments the schema comes from the document's own schema-location hints,
			// here the rules.xsd that marshallRules names.
			Schema schema = sf.newSchema();
			unmarshaller.setSchema(schema);

			// parse without DOCTYPE declarations so no external entities are resolved
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			XMLReader xmlReader = spf.newSAXParser().getXMLReader();
			RuleSetType rst = (RuleSetType) unmarshaller.unmarshal(new SAXSource(xmlReader, new InputSource(ruleFile.toURI().toString())));
			
			rules = new ArrayList<Rule>();
			for (RuleType rt : rst.getRule()) {
				rules.add(new Rule(rt));
			}
			
		} catch(Exception e) {
			String error = String.format("Unmarshalling error: file=%s exception=%s", ruleFile, StringTools.exception(e));
			String stack = String.format("Stack trace:%n%s", StringTools.stackTrace(e));
			log.error(error);
			log.debug(stack);
		}
		return rules;
	}

	/**
	 * An interrupt is logged and swallowed, so the loop simply continues after a shorter sleep.
	 */
	private void doze(int sec) {
		try {
			sleep(sec*1000);
		} catch (InterruptedException e) {
			log.debug(e.getMessage());
		}
	}
	
	/**
	 * Builds one line per step, each prefixed by the rule's name, order and flags; a rule with no
	 * steps gives an empty string.
	 */
	private static String toString(RuleValues rv) {
		StringBuffer result = new StringBuffer();
		StringBuffer rsb = new StringBuffer();
		StringBuffer ssb = new StringBuffer();

		rsb.append(String.format(": %s", rv.getName()));
		rsb.append(String.format(": %d", rv.getOrder()));
		rsb.append(String.format(": %s", rv.isActive()));
		rsb.append(String.format(": %s", rv.isAuto()));
		
		for (StepValues sv : rv.getSteps()) {
			ssb = new StringBuffer();
			ssb.append(String.format(": %d", sv.getOrder()));
			ssb.append(String.format(": %s", sv.getOperand1()));
			ssb.append(String.format(": %s", sv.getOperator()));
			ssb.append(String.format(": %s", sv.getOperand2()));
			ssb.append(String.format(": %s", sv.getResult()));
			ssb.append(String.format(": %s", sv.getAction()));			
			result.append(String.format("RULESTEP: %s: %s%n", rsb.toString(), ssb.toString()));
		}
		return result.toString();
	}
}
