/*
 * Adds a content package through the content manager, then schedules it for delivery on each
 * multicast, unicast and HTTP target named in the package's attributes. One shared instance loads
 * catcher groups, queues and services from the device manager into static maps keyed by both id
 * and name. init refreshes those maps at most once a minute and must run before any lookup, which
 * updatePackage does first. updatePackage adds the package with bounded retries, checks a database
 * after a connection failure in case the add went through, groups the requested catcher
 * group/queue pairs by target, matches rule ids to them, and makes one schedule call per target.
 * setUser switches the web service user and makes the next init reload.
 */
package com.dormebex.assetmanager;

import com.dormebex.manager.CatcherGroup.CatcherGroupValues;
import com.dormebex.manager.ContentManager.ContentManager;
import com.dormebex.manager.DeviceManager.DeviceManager;
import com.dormebex.manager.Metadata.MetadataEnum;
import com.dormebex.manager.Metadata.MetadataValues;
import com.dormebex.manager.Package.PackageValues;
import com.dormebex.manager.Pitch.PitchStatusEnum;
import com.dormebex.manager.Pitch.PitchValues;
import com.dormebex.manager.Queue.QueueTypeEnum;
import com.dormebex.manager.Queue.QueueValues;
import com.dormebex.manager.Schedule.ScheduleByEnum;
import com.dormebex.manager.Schedule.SchedulePackages;
import com.dormebex.manager.ScheduleManager.ScheduleManager;
import com.dormebex.manager.Service.ServiceValues;
import com.dormebex.manager.WSException.WSConnectException;
import com.dormebex.manager.WSException.WSDatabaseException;
import com.dormebex.manager.WSException.WSInvalidFilterException;
import com.dormebex.manager.WSException.WSInvalidFilterValueException;
import com.dormebex.manager.WSException.WSInvalidLoginException;
import com.dormebex.manager.WSException.WSInvalidValueException;
import com.dormebex.manager.WSException.WSServerDownException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Logger;

/**
 * Managers, caches and timing live in static fields, so every caller of getInstance shares them;
 * only fileLevel belongs to the instance.
 */
public class PackageManager {
	/**
	 * Created on the first getInstance call.
	 */
	private static PackageManager		pmgr			= null;
	/**
	 * Managers for the current WSUser; they stay null until setUser or a reload in init has run.
	 */
	private static ContentManager		cmgr			= null;
	private static ScheduleManager		smgr			= null;
	private static DeviceManager		dmgr			= null;

	/**
	 * When true, updatePackage sends an empty file list even under a directory-level hierarchy.
	 */
	private boolean		fileLevel		= false;
	/**
	 * User name passed to each manager's getInstance; it stays null until setUser gets a non-null
	 * name.
	 */
	private static String WSUser = null;

	private static final Logger log = StandardLogger.getLogger(PackageManager.class);

	/**
	 * Minimum gap between two cache reloads in init: 60000 ms, one minute.
	 */
	private static final long				INIT_PERIOD			= 60000L;
	/**
	 * Each cache stores an entry under both its name and its id, so one map answers either lookup;
	 * if one entry's name equals another's id, whichever is put later wins.
	 */
	private static HashMap<String, CatcherGroupValues> catcherGroups = new HashMap<String, CatcherGroupValues>();
	private static HashMap<String, QueueValues> queues = new HashMap<String, QueueValues>();
	private static HashMap<String, ServiceValues> services = new HashMap<String, ServiceValues>();

	/**
	 * Epoch milliseconds of the last complete reload; 0 forces a reload on the next init.
	 */
	private static long lastInit = 0L;

	private PackageManager() {
	}

	private void error(String msg) {
		log.error(msg);
	}

	private void warn(String msg) {
		log.warn(msg);
	}

	private void info(String msg) {
		log.info(msg);
	}

	private void debug(String msg) {
		log.debug(msg);
	}

	public boolean isFileLevel() {
		return this.fileLevel;
	}

	public void setFileLevel(boolean fileLevel) {
		this.fileLevel = fileLevel;
	}

	/**
	 * Reloads only when more than INIT_PERIOD has passed; with lastInit at 1,000,000 a call at
	 * 1,050,000 returns at once and a call at 1,060,001 reloads.
	 */
	public void init() throws Exception {
		if (System.currentTimeMillis() > lastInit + INIT_PERIOD) {
			log.debug("init()");

			// Managers are fetched again for WSUser on every reload, not only in setUser.
			cmgr = ContentManager.getInstance(WSUser);
			smgr = ScheduleManager.getInstance(WSUser);
			dmgr = DeviceManager.getInstance(WSUser);

			// Database, login, server-down and connect failures are retried every minute with no
			// limit, so init can block for a long time; any other exception is logged and rethrown
			// with lastInit unchanged, so the next call tries again.
			while (true) {
				try {
					initCatcherGroups();
					initQueues();
					initServices();
					break;
				} catch (WSDatabaseException we) {
					warn("Database failure during initialization - waiting...");
				} catch (WSInvalidLoginException we) {
					warn("Login failure during initialization - waiting...");
				} catch (WSServerDownException we) {
					warn("Server down failure during initialization - waiting...");
				} catch (WSConnectException we) {
					warn("Connection failure during initialization - waiting...");
				} catch (Exception e) {
					error("PackageManager initialization failed: " + e);
					debug(StringTools.stackTrace(e));
					throw e;
				}

				// sleep takes seconds, so this waits 60 s.
				sleep(60L);
			}

			// Reached only after all three loads succeed.
			lastInit = System.currentTimeMillis();
		}
	}

	/**
	 * Rebuilds catcherGroups from the device manager; clearing first drops groups that are gone,
	 * and a failure part-way leaves the map partly filled until init retries.
	 */
	private void initCatcherGroups() throws WSInvalidFilterException,
			WSDatabaseException, WSInvalidValueException,
			WSInvalidFilterValueException, WSInvalidLoginException,
			WSServerDownException, WSConnectException {
		if (catcherGroups == null) {
			catcherGroups = new HashMap<String, CatcherGroupValues>();
		}
		catcherGroups.clear();

		for (CatcherGroupValues cgv : dmgr.getCatcherGroups()
				.getCatcherGroupValuesList()) {
			catcherGroups.put(cgv.getName(), cgv);
			catcherGroups.put(cgv.getId(), cgv);
			log.debug("  catcher group " + cgv.getId() + "=" + cgv.getName());
		}
	}

	/**
	 * Same rebuild for queues; updatePackage and createRuleTables look queues up here by the ids
	 * or names given in the package attributes.
	 */
	private void initQueues() throws WSInvalidFilterException,
			WSDatabaseException, WSInvalidValueException,
			WSInvalidLoginException, WSServerDownException, WSConnectException {
		if (queues == null) {
			queues = new HashMap<String, QueueValues>();
		}
		queues.clear();

		for (QueueValues qv : dmgr.getQueues()) {
			queues.put(qv.getName(), qv);
			queues.put(qv.getId(), qv);
			log.debug("  queue " + qv.getId() + "=" + qv.getName());
		}
	}

	/**
	 * Same rebuild for services, which are read only to log a queue's service name during
	 * multicast scheduling.
	 */
	private void initServices() throws WSInvalidFilterException,
			WSDatabaseException, WSInvalidValueException,
			WSInvalidLoginException, WSServerDownException, WSConnectException {
		if (services == null) {
			services = new HashMap<String, ServiceValues>();
		}
		services.clear();

		for (ServiceValues sv : dmgr.getServices()) {
			services.put(sv.getName(), sv);
			services.put(sv.getId(), sv);
			log.debug("  service " + sv.getId() + "=" + sv.getName());
		}
	}

	/**
	 * Ignores null and the current user; any other name replaces all three managers and zeroes
	 * lastInit, so the next init reloads for that user without waiting out the one-minute period.
	 */
	public static void setUser(String user) {
		if (user != null && !user.equals(WSUser)) {
			WSUser = user;
			cmgr = ContentManager.getInstance(WSUser);
			smgr = ScheduleManager.getInstance(WSUser);
	        dmgr = DeviceManager.getInstance(WSUser);
			lastInit = 0L;
		}
	}

	/**
	 * Later calls return the same object.
	 */
	public static PackageManager getInstance() {
		if (pmgr == null)
			pmgr = new PackageManager();
		return pmgr;
	}

	/**
	 * Passes the given string unchanged to a new RestClientUtil's delete; no cache is touched and
	 * its exceptions reach the caller.
	 */
	public void deletePackage(String p) throws IOException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
		new RestClientUtil().delete(p);
	}

	/**
	 * A null pv yields "null". When pv is not null, p must not be null either.
	 */
	public static String toString(PackageValues pv, Package p) {
		// Each field becomes one line: a tab, the label padded or cut to 20 characters, " = " and
		// the value; for id 42 that is a tab, "id" plus 18 spaces, " = 42" and a line separator.
		StringBuffer sb = new StringBuffer();

		if (pv != null) {
			sb.append(String.format("\t%-20.20s = %s%n", "id", pv.getId()));
			// The file id and hashcode come from p; every other field comes from pv.
			sb.append(String.format("\t%-20.20s = %s%n", "file", p.getFileid()));
			sb.append(String.format("\t%-20.20s = %s%n", "name", pv.getName()));
			sb.append(String.format("\t%-20.20s = %s%n", "providername", pv.getProviderName()));
			sb.append(String.format("\t%-20.20s = %s%n", "providerid", pv.getProviderid()));
			if(pv.getEncrypt() != null) {
				sb.append(String.format("\t%-20.20s = %s%n", "encrypt", pv.getEncrypt()));
			} else {
				sb.append(String.format("\t%-20.20s = %s%n", "encrypt", pv.getEncrypt()));
			}

			if (pv != null && pv.getRemoveContent() != null) {
				sb.append(String.format("\t%-20.20s = %s%n", "removecontent",
						pv.getRemoveContent()));
			}
			else sb.append("null");

			// With an expiry, its type and its time formatted by StringTools.stringOf are shown;
			// without one, the label is followed by null.
			if (pv != null && pv.getExpiryTime() != null) {
				sb.append(String.format("\t%-20.20s = %s %s%n", "expiry",
						pv.getExpiryTime().getType(), StringTools.stringOf(pv
								.getExpiryTime().getTime())));
			} else {
				sb.append(String.format("\t%-20.20s = %s%n", "expiry",
						pv.getExpiryTime()));
			}

			sb.append(String.format("\t%-20.20s = %s%n", "hashcode",
					p.getHashcode()));

			// One line per metadata entry in list order, including the staged flag updatePackage
			// appends.
			for (MetadataValues mdv : pv.getmetadataValuesList()) {
				sb.append(String.format("\t%-20.20s = %s=%s%n", "metadata",
						mdv.getProperty(), mdv.getValue()));
			}

			sb.append(String.format("\t%-20.20s = %s%n", "status", pv.getStatus()));
		} else {
			sb.append("null");
		}
		return sb.toString();
	}

	/**
	 * Returns the names in list order; null in gives null out.
	 */
	private ArrayList<String> packages(ArrayList<SchedulePackages> list) {
		if (list == null)
			return null;

		ArrayList<String> result = new ArrayList<String>();

		for (SchedulePackages sp : list) {
			result.add(sp.getName());
		}
		return result;
	}

	/**
	 * Turns catcher group ids into names for logging; every id must be in the catcherGroups cache
	 * that init fills.
	 */
	private ArrayList<String> catchergroups(ArrayList<String> list) {
		if (list == null)
			return null;

		ArrayList<String> result = new ArrayList<String>();

		for (String id : list) {
			result.add(catcherGroups.get(id).getName());
		}
		return result;
	}

	/**
	 * Same as catchergroups, for queue ids against the queues cache.
	 */
	private ArrayList<String> queues(ArrayList<String> list) {
		if (list == null)
			return null;

		ArrayList<String> result = new ArrayList<String>();

		for (String qid : list) {
			result.add(queues.get(qid).getName());
		}

		return result;
	}

	/**
	 * Returns pv carrying the id the content manager assigned or the one found in the database;
	 * any failure is rethrown as a new exception whose message dumps the package and its
	 * attributes.
	 */
	public PackageValues updatePackage(Package p)
			throws Exception {
		// The queue, catcher group and service lookups below all read the caches that init fills.
		this.init();

		// Read before the try so the catch block can include the attributes in its message.
		AttributeList al = p.getAttributes();
		PackageValues pv = null;

		try {

			// sqids maps a service id to a queue id for multicast; the ...Ids maps hold catcher
			// group ids and the ...RuleIds maps hold rule ids, keyed by service id for multicast
			// and by queue id for the other two types.
			HashMap<String, String> sqids = new HashMap<String, String>();
			HashMap<String, ArrayList<String>> mcastIds = new HashMap<String, ArrayList<String>>(); // serviceid->catchergroups
			HashMap<String, ArrayList<String>> ucastIds = new HashMap<String, ArrayList<String>>();
			HashMap<String, ArrayList<String>> httpIds = new HashMap<String, ArrayList<String>>(); // http
			HashMap<String, ArrayList<String>> mcastRuleIds = new HashMap<String, ArrayList<String>>(); // serviceid->rule agent sets
			HashMap<String, ArrayList<String>> ucastRuleIds = new HashMap<String, ArrayList<String>>();
			HashMap<String, ArrayList<String>> httpRuleIds = new HashMap<String, ArrayList<String>>();
			pv = p.getPackageValues();

			// add the staged=false metadata flag while no catcher group/queue mapping is known yet
			log.debug("Package Values = "+pv.getName());

			if(mcastIds.size()<1 && ucastIds.size()<1 && httpIds.size()<1) {
				// Appended to pv's own metadata list, so it is sent with addPackage below and
				// shows in toString.
				pv.getmetadataValuesList().add(new MetadataValues(MetadataEnum.MP_Staged.getValue(),
						MetadataEnum.MP_Staged_False.getValue()));
			}

			int tryCount = 0;
			// A setting of 0 or less skips the loop, and the check after it throws without any add
			// being attempted.
			final int maxTries = Settings.getInteger("MAX_UPDATE_RETRIES");
			log.debug("Max tries: "+maxTries);

			// A break on success leaves tryCount below maxTries, so the check after the loop fires
			// only when every pass failed. A connection failure first looks the file id up in the
			// database, because the add may have taken effect even though no reply arrived.
			while (tryCount < maxTries) {

				log.debug("Package try number: "+(tryCount + 1));

				try {

					// Add package
					ArrayList<String> fileList = new ArrayList<String>();

					// Under a directory-level hierarchy the package's own file id is the file list
					// unless fileLevel is set; otherwise the list is empty.
					if (Settings.getHierarchy() == FileHierarchyEnums.DIRECTORY_LEVEL && !isFileLevel())
						fileList.add(p.getFileid());

					// The returned id is written into pv at once, so every pitch below uses it.
					pv.setId(cmgr.addPackage(pv, p.getHashcode(), p.getFileid(),
							fileList));

					break;

				} catch (WSServerDownException down) {
					log.warn("Server down...waiting to add package..."+pv.getName());
					// SLEEP_PERIOD is read as seconds; a non-numeric setting throws
					// NumberFormatException, which ends updatePackage through the outer catch.
					sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
				} catch (WSConnectException connect){
					log.warn("Server not responding...while adding package..."+pv.getName());
					log.debug(connect);

					log.warn("Checking if package "+pv.getName()+" added...");
					sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));

					ResultSet 	rs 				= null;
					Connection 	c 				= null;

					String zbandDbUrl 			= Settings.getString("ZBAND_DB_URL");
					String zbandDbUser 			= Settings.getString("ZBAND_DB_USER");
					String zbandDbPass 			= Settings.getString("ZBAND_DB_PASS");

					int recordCount = 0;
					try {
						// The driver is registered on every check and a fresh connection is opened
						// from the database URL, user and password settings; finally closes it.
						DriverManager.registerDriver(new OracleDriver());
						c = DriverManager.getConnection( zbandDbUrl, zbandDbUser, zbandDbPass );

						// A scroll-insensitive result set allows the rows to be counted and then
						// rewound with beforeFirst.
						PreparedStatement ps = c.prepareStatement("select GUID, FileId from zPrograms where FILEID = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
						ps.setString(1, p.getFileid().trim());

						rs = ps.executeQuery();

						if (rs != null) {
							// Walks to the end to count the matches, then rewinds so the branches
							// below read from the first row.
							while(rs.next()) {
								recordCount++;
							}
							rs.beforeFirst();
						}


						// Exactly one row means the add took effect: its GUID becomes the package
						// id and the break leaves the retry loop without counting a try; finally
						// still closes.
						if(recordCount == 1) {
							log.debug(pv.getName()+" was added...");
							rs.next();
							pv.setId(rs.getString("GUID"));
							break;
						}
						else if(recordCount >= 1) {

							// we got 2 or more packages ingested with same fileid
							log.error("More than 1 Packages already ingested with fileid "+p.getFileid());
							// Two or more rows are each logged and an exception is thrown; the
							// catch below rethrows it because recordCount is above 1, so no
							// further add is tried.
							while(rs.next()) {
								log.error("Package id : "+rs.getString("GUID")+", file id : "+rs.getString("FileId"));
							}

							throw new Exception("More than 1 Packages already ingested with fileid "+p.getFileid());
						}
						else {
							// No row means the add did not happen, so control reaches tryCount++
							// and the next pass calls addPackage again.
							log.info(pv.getName()+" was not added, retrying...");
						}
					} catch (Exception e) {
						// Other failures here, such as a connection or query error, are logged and
						// the add is retried; only the multiple-row case propagates.
						log.error(e.getMessage(),e);
						// adding again would store yet another package with this file id
						if (recordCount > 1) {
							throw e;
						}
					} finally{
						// Each close has its own catch so one failure cannot skip the other; a
						// null result set or connection also ends up in these catches.
						try{rs.close();}catch(Exception e){log.debug(e.getMessage());}
						try{c.close();}catch(Exception e){log.debug(e.getMessage());}
					}

				}

				// A server-down wait and a connection failure with no matching row each use up one
				// try.
				tryCount++;
			}

			if (tryCount >= maxTries) {
				String msg = "Package update tries exceeded maximum : "+maxTries;
				log.warn(msg);
				throw new Exception(msg);
			}

			debug(String.format("Created program: %s", p.getFile()));
			debug(toString(pv, p));

			// catchergroup.queue values are split as "catcherGroup,queue" and ruleids values as
			// "rule,catcherGroup,queue".
			ArrayList<String> catcherQueues = al.get(
					"catchergroup.queue").values();
			ArrayList<String > ruleIdsCatcherQueues = al.get(
					"catchergroup.queue.ruleids").values();
			// value gives the first value of each key, or null when the key is absent or empty.
			String schedApprove = value(al, "schedule.approve");
			String schedtype = value(al, "schedule.type");
			String schedValue = value(al, "schedule.value");

			// Groups the pairs by target: for "CG1, Q7" with Q7 a multicast queue of service S2,
			// mcastIds gets S2 -> [CG1] and sqids S2 -> Q7; for an HTTP queue Q9, httpIds gets Q9
			// -> [CG1].
			for (String cq : catcherQueues) {
				try {
					// A limit of two keeps any later commas in the queue part; an entry with no
					// comma fails the [1] index and is skipped with a warning.
					String cgid = cq.split(",", 2)[0].trim();
					String qid = cq.split(",", 2)[1].trim();

					CatcherGroupValues cgv = catcherGroups.get(cgid);
					QueueValues qv = queues.get(qid);

					// Recorded for every type but read only for multicast; two multicast queues of
					// one service leave the later one's id here.
					sqids.put(qv.getServiceid(), qv.getId());

					// Only the three exact, case-sensitive type strings are handled; a queue of
					// any other type is skipped without a warning.
					if ("MCAST".equals(qv.getType())) {
						String sid = qv.getServiceid();
						ArrayList<String> targetIdList = mcastIds.get(sid);
						if (targetIdList == null) {
							targetIdList = new ArrayList<String>();
						} else if (targetIdList.size() > 0) {
							boolean containsValue = false;
							for (String targetId : targetIdList) {
								if (targetId.equalsIgnoreCase(cgv.getId())) {
									containsValue = true;
									break;
								}
							}
							if (containsValue)
								continue;
						}
						// The group's id is stored even when the pair gave its name, so
						// createRuleTables and catchergroups can match by id.
						targetIdList.add(cgv.getId());
						mcastIds.put(sid, targetIdList);
					} else if ("Aspera".equals(qv.getType())) {
						// Reassigns qid to the cached queue's id, so a pair that names the queue
						// is still keyed by id.
						qid = qv.getId();
						ArrayList<String> targetIdList = ucastIds.get(qid);
						if (targetIdList == null) {
							targetIdList = new ArrayList<String>();
						} else if (targetIdList.size() > 0) {
							boolean containsValue = false;
							for (String targetId : targetIdList) {
								if (targetId.equalsIgnoreCase(cgv.getId())) {
									containsValue = true;
									break;
								}
							}
							if (containsValue)
								continue;
						}
						targetIdList.add(cgv.getId());
						ucastIds.put(qid, targetIdList);
					} else if ("HTTP".equals(qv.getType())) {
						qid = qv.getId();
						ArrayList<String> targetIdList = httpIds.get(qid);
						if (targetIdList == null) {
							targetIdList = new ArrayList<String>();
						} else if (targetIdList.size() > 0) {
							boolean containsValue = false;
							for (String targetId : targetIdList) {
								if (targetId.equalsIgnoreCase(cgv.getId())) {
									containsValue = true;
									break;
								}
							}
							if (containsValue)
								continue;
						}
						targetIdList.add(cgv.getId());
						httpIds.put(qid, targetIdList);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// Reached for an entry with fewer than two parts; an unknown group or queue
					// gives a null lookup and lands in the generic catch. Either way only that
					// pair is dropped.
					warn(String
							.format("Invalid stage predicate ignored: stage(%s)",
									cq));
				} catch (Exception e) {
					warn(String
							.format("Invalid stage predicate ignored: stage(%s)",
									cq));
					log.error(e.getMessage());
				}
			}

			// Map rule ids to the service ids (multicast) or queue ids (Aspera, HTTP) of each queue type.
			mcastRuleIds = createRuleTables(ruleIdsCatcherQueues, mcastIds, "MCAST");
			ucastRuleIds = createRuleTables(ruleIdsCatcherQueues, ucastIds, "Aspera");
			httpRuleIds = createRuleTables(ruleIdsCatcherQueues, httpIds, "HTTP");

			// Anything but a case-insensitive "TRUE" for schedule.approve, a missing value
			// included, makes pitches staged and on hold; "true" makes them waiting and not on
			// hold.
			boolean staged = !"TRUE".equalsIgnoreCase(schedApprove);

			ScheduleByEnum scheduleBy = ScheduleByEnum.BottomOfQueue; // Default

			// Both calendars keep the current time only when schedule.type is missing or empty;
			// every other branch sets them to epoch 0 or to the parsed date.
			Calendar scheduletime_calendar = Calendar.getInstance();
			Calendar starttime_calendar = Calendar.getInstance();

			try {
				// TopOfQueue and BottomOfQueue set both times to 0 ms. DateTime uses the parsed
				// schedule.value, or falls back to bottom of queue when that value is empty or no
				// date. An unknown type, or an IllegalArgumentException from parsing, also falls
				// back to bottom of queue.
				if (schedtype == null || schedtype.isEmpty()) {
					scheduleBy = ScheduleByEnum.BottomOfQueue;
				} else if (ScheduleByEnum.fromString(schedtype) == ScheduleByEnum.TopOfQueue) {
					scheduleBy = ScheduleByEnum.TopOfQueue;
					scheduletime_calendar.setTimeInMillis(0);
					starttime_calendar.setTimeInMillis(0);
				} else if (ScheduleByEnum.fromString(schedtype) == ScheduleByEnum.BottomOfQueue) {
					scheduleBy = ScheduleByEnum.BottomOfQueue;
					scheduletime_calendar.setTimeInMillis(0);
					starttime_calendar.setTimeInMillis(0);
				} else if (ScheduleByEnum.fromString(schedtype) == ScheduleByEnum.DateTime) {
					scheduleBy = ScheduleByEnum.DateTime;
					// dateVal returning null means the value could not be read as a date, which
					// also falls back.
					if (schedValue == null || schedValue.isEmpty() || StringTools.dateVal(schedValue) == null) {
						warn(String.format(
								"Unspecified/invalid schedule(type:%s/value:%s) - defaulting to bottom of queue.",
								schedtype,schedValue));
						scheduleBy = ScheduleByEnum.BottomOfQueue;
						scheduletime_calendar.setTimeInMillis(0);
						starttime_calendar.setTimeInMillis(0);
					} else {
						// Both calendars get the same instant.
						scheduletime_calendar.setTimeInMillis(StringTools.dateVal(schedValue).getTime());
						starttime_calendar.setTimeInMillis(StringTools.dateVal(schedValue).getTime());

					}
				} else {
					warn(String.format(
							"Unspecified/invalid schedule(type:%s/value:%s) - defaulting to bottom of queue.",
							schedtype,schedValue));
					scheduleBy = ScheduleByEnum.BottomOfQueue;
					scheduletime_calendar.setTimeInMillis(0);
					starttime_calendar.setTimeInMillis(0);
				}
			} catch (IllegalArgumentException ex) {
				scheduleBy = ScheduleByEnum.BottomOfQueue;
				scheduletime_calendar.setTimeInMillis(0);
				starttime_calendar.setTimeInMillis(0);

				warn(String.format(
						"Unspecified/invalid schedule(type:%s/value:%s) - defaulting to bottom of queue.",
						schedtype,schedValue));
			}

			// Get all mcast stages
			for (String sid : new ArrayList<String>(mcastIds.keySet())) {
				// Iterates over a copy of the keys: one schedule call per service id, carrying all
				// its catcher group ids and matched rule ids, with an empty rule list when none
				// matched.
				ArrayList<String> targetIdList = mcastIds.get(sid);
				ArrayList<String> ruleIdList = mcastRuleIds.get(sid);
				if(ruleIdList == null) {
					ruleIdList = new ArrayList<String>();
				}

				// The queue sent is the one sqids recorded for this service in the pairing loop.
				String queueId = sqids.get(sid);

				info("package:"+pv.getName());
				info("catcher groups:"+catchergroups(targetIdList));
				info("schedule by:"+scheduleBy.getValue());

				if (schedValue != null && !schedValue.isEmpty()) {
					info("schedule value:"+StringTools.dateVal(schedValue));
				}

				info("queues:"+queues.get(queueId).getName());
				// The service name is found through the queue's service id; both must be in the
				// caches.
				info("service:"+services.get(queues.get(queueId).getServiceid()).getName());
				info("multicast");
				info(staged ? "staged" : "approved");

				info("Rule IDs: " + ruleIdList);

				long retryCount = 1;
				// Connection and server-down failures retry after SLEEP_PERIOD seconds without
				// limit; database failures retry up to SCHEDULE_RETRY_COUNT times, waiting
				// SCHEDULE_RETRY_WAIT_TIME seconds, then this target is left unscheduled and the
				// loop goes on. Other exceptions end updatePackage through the outer catch.
				while(true){
					try {
						// Schedule package
						PitchValues pitch = new PitchValues();
						pitch.setPackageid(pv.getId());
						pitch.setQueueid(queueId);
						// scheduletime goes to the start time and starttime to the next time.
						pitch.setStarttime(scheduletime_calendar);
						pitch.setNexttime(starttime_calendar);
						pitch.setQueueType(QueueTypeEnum.MCAST.getValue());
						if(staged){
							pitch.setOnhold(true);
							pitch.setStatus(PitchStatusEnum.Staged.getValue());
						}else{
							pitch.setOnhold(false);
							pitch.setStatus(PitchStatusEnum.Waiting.getValue());
						}
						smgr.schedule(pitch, scheduleBy, targetIdList, ruleIdList);

						break;
					} catch (WSConnectException connect){
						log.warn("Server not responding...waiting to schedule package..."+pv.getName());
						log.debug(connect);
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSServerDownException down) {
						log.warn("Server down...waiting to schedule package..."+pv.getName());
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSDatabaseException dbe) {
						log.error("Database Exception during auto staging");
						// retryCount starts at 1 and rises after each database failure; with
						// SCHEDULE_RETRY_COUNT 2 the call is made three times: failures at counts
						// 1 and 2 wait and retry, the failure at count 3 breaks.
						if(retryCount > Integer.parseInt(Settings.getString("SCHEDULE_RETRY_COUNT"))) {
							break;
						}
						log.info("Retry " + retryCount + ", auto staging of "+ pv.getName() + " in " + Settings.getString("SCHEDULE_RETRY_WAIT_TIME") + " secs");
						retryCount++;
						sleep(Integer.parseInt(Settings.getString("SCHEDULE_RETRY_WAIT_TIME")));
					}
				}

			}
			// Get all aspera stages
			for (String queueId : new ArrayList<String>(ucastIds.keySet())) {
				// Unicast targets are keyed by queue id, so the key itself is the queue sent and
				// no service is logged; the retry rules match the multicast loop.
				ArrayList<String> targetIdList = ucastIds.get(queueId);
				ArrayList<String> ruleIdList = ucastRuleIds.get(queueId);
				if(ruleIdList == null) {
					ruleIdList = new ArrayList<String>();
				}
				info("package:"+pv.getName());
				info("catcher groups:"+catchergroups(targetIdList));
				info("schedule by:"+scheduleBy.getValue());
				if (schedValue != null && !schedValue.isEmpty()) {
					info("schedule value:"+StringTools.dateVal(schedValue));
				}
				info("queues:"+queues.get(queueId).getName());
				info("unicast");
				info(staged ? "staged" : "approved");

				info("Rule IDs: " + ruleIdList);

				long retryCount = 1;
				while(true){
					try {
						// Schedule package
						PitchValues pitch = new PitchValues();
						pitch.setPackageid(pv.getId());
						pitch.setQueueid(queueId);
						pitch.setStarttime(scheduletime_calendar);
						pitch.setNexttime(starttime_calendar);
						pitch.setQueueType(QueueTypeEnum.Aspera.getValue());
						if(staged){
							pitch.setOnhold(true);
							pitch.setStatus(PitchStatusEnum.Staged.getValue());
						}else{
							pitch.setOnhold(false);
							pitch.setStatus(PitchStatusEnum.Waiting.getValue());
						}
						smgr.schedule(pitch, scheduleBy, targetIdList, ruleIdList);
						break;
					} catch (WSConnectException connect){
						log.warn("Server not responding...waiting to schedule package..."+pv.getName());
						log.debug(connect);
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSServerDownException down) {
						log.warn("Server down...waiting to schedule package..."+pv.getName());
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSDatabaseException dbe) {
						log.error("Database Exception during auto staging");
						if(retryCount > Integer.parseInt(Settings.getString("SCHEDULE_RETRY_COUNT"))) {
							break;
						}
						log.info("Retry " + retryCount + ", auto staging of "+ pv.getName() + " in " + Settings.getString("SCHEDULE_RETRY_WAIT_TIME") + " secs");
						retryCount++;
						sleep(Integer.parseInt(Settings.getString("SCHEDULE_RETRY_WAIT_TIME")));
					}
				}
			}
			// Get all http stages
			for (String queueId : new ArrayList<String>(httpIds.keySet())) {
				// Keyed by queue id like the unicast loop; only the queue type on the pitch and
				// the log text differ.
				ArrayList<String> targetIdList = httpIds.get(queueId);
				ArrayList<String> ruleIdList = httpRuleIds.get(queueId);
				if(ruleIdList == null) {
					ruleIdList = new ArrayList<String>();
				}
				info("package:"+pv.getName());
				info("catcher groups:"+catchergroups(targetIdList));
				info("schedule by:"+scheduleBy.getValue());
				if (schedValue != null && !schedValue.isEmpty()) {
					info("schedule value:"+StringTools.dateVal(schedValue));
				}
				info("queues:"+queues.get(queueId).getName());
				info("http");
				info(staged ? "staged" : "approved");

				info("Rule IDs: " + ruleIdList);

				long retryCount = 1;
				while(true){
					try {
						// Schedule package
						PitchValues pitch = new PitchValues();
						pitch.setPackageid(pv.getId());
						pitch.setQueueid(queueId);
						pitch.setStarttime(scheduletime_calendar);
						pitch.setNexttime(starttime_calendar);
						pitch.setQueueType(QueueTypeEnum.HTTP.getValue());
						if(staged){
							pitch.setOnhold(true);
							pitch.setStatus(PitchStatusEnum.Staged.getValue());
						}else{
							pitch.setOnhold(false);
							pitch.setStatus(PitchStatusEnum.Waiting.getValue());
						}
						smgr.schedule(pitch, scheduleBy, targetIdList, ruleIdList);
						break;
					} catch (WSConnectException connect){
						log.warn("Server not responding...waiting to schedule package..."+pv.getName());
						log.debug(connect);
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSServerDownException down) {
						log.warn("Server down...waiting to schedule package..."+pv.getName());
						sleep(Integer.parseInt(Settings.getString("SLEEP_PERIOD")));
					}catch (WSDatabaseException dbe) {
						log.error("Database Exception during auto staging of "+pv.getName());
						if(retryCount > Integer.parseInt(Settings.getString("SCHEDULE_RETRY_COUNT"))) {
							break;
						}
						log.info("Retry " + retryCount + ", auto staging of "+ pv.getName() + " in " + Settings.getString("SCHEDULE_RETRY_WAIT_TIME") + " secs");
						retryCount++;
						sleep(Integer.parseInt(Settings.getString("SCHEDULE_RETRY_WAIT_TIME")));
					}
				}
			}
		} catch (Exception e) {
			// The message combines the original message, the package dump and the attributes
			// indented one tab per line; copying the stack trace keeps the original throw site in
			// logs.
			String msg = String.format("%s%nPackage values: %s%nAttributes:%n%s", e.getMessage(), toString(pv, p), indent(al.toString()));
			warn(e.toString() + " " + e.getMessage() + " " + e.getCause());
			warn(StringTools.stackTrace(e));
			Exception e1 = new Exception(msg);
			e1.setStackTrace(e.getStackTrace());
			throw e1;
		}
		return pv;
	}

	/**
	 * For each key of one type's table, collects the ids of rule entries that name a cached queue
	 * of that type, belong to the key (its service id for multicast, its queue id otherwise) and
	 * name a group in the key's list. For "R1, CG1, Q7" with Q7 a multicast queue of S2 and
	 * mcastIds S2 -> [CG1], the result is S2 -> [R1].
	 */
	private HashMap<String, ArrayList<String>> createRuleTables(ArrayList<String>  ruleIdsCatcherQueues, HashMap<String, ArrayList<String>> qCatchersTable, String queueType) {
		HashMap<String, ArrayList<String>> ruleCatcherTable = new HashMap<String, ArrayList<String>>();

		// A null table gives an empty map, never null, so callers can call get on the result.
		if( qCatchersTable == null ) {
			log.warn("Empty qCatchers table received!");
			return ruleCatcherTable;
		}

		Set<String> qcTableIds = qCatchersTable.keySet();

		try {
			boolean isMCast = "MCAST".equals(queueType);
			log.debug("Is mmcast: " + isMCast);

			for (String qcTableId : qcTableIds) {
				log.debug("Processing catcher group table key: " + qcTableId);

				// Every rule entry is split again for each key; an entry with fewer than three
				// parts throws, and the catch below stops all processing and returns what was
				// collected so far.
				for( String rcq : ruleIdsCatcherQueues ) {
					String rid = rcq.split(",", 3)[0].trim();
					String rcgid = rcq.split(",", 3)[1].trim();
					String rqid = rcq.split(",", 3)[2].trim();
					log.debug("rid: " + rid + " | rcgid: " + rcgid + " | rqid" + rqid);

					QueueValues qv = queues.get(rqid);

					if( qv == null ) {
						log.debug("No Q value returned for rule/Q ID " + rqid);
						continue;
					}

					log.debug("Got Q value for Q rule/Q ID " + rqid);

					if ( !queueType.equals(qv.getType()) ) {
						log.debug("Q value does not match svc type " + rqid);
						continue;
					}

					if (isMCast && !qcTableId.equals(qv.getServiceid())) {
						log.debug("MCast, Q value service id does not match");
						continue;
					}

					if (!isMCast && !qcTableId.equals(qv.getId())) {
						log.debug("Non-mcast, Q value ID does not match");
						continue;
					}


					ArrayList<String> cTargetIds = qCatchersTable.get(qcTableId);

					// contains is case-sensitive and needs the id form, unlike the
					// case-insensitive check in the pairing loop.
					if( cTargetIds == null || !cTargetIds.contains(rcgid) )
						continue;

					ArrayList<String> ruleIds = ruleCatcherTable.get(qcTableId);

					// Each rule id is added once per key, in first-seen order.
					if( ruleIds == null ) {
						ruleIds = new ArrayList<String>();
						ruleIds.add(rid);
						ruleCatcherTable.put( qcTableId, ruleIds );
					} else {
							if( !ruleIds.contains(rid) ) {
								ruleIds.add(rid);
								ruleCatcherTable.put( qcTableId, ruleIds );
							}
						}
				}

			}

		}catch(Exception e) {
			log.error("Failure occured : " + e.getMessage());
		}

		return ruleCatcherTable;
	}

	/**
	 * Prefixes a tab and inserts one after each platform line separator, so "a%nb" becomes a tab,
	 * a, a separator, a tab, b; null stays null.
	 */
	private static String indent(String s) {
		String result = null;
		if (s != null) {
			result = String.format("\t%s", s.replaceAll(String.format("%n"),
					String.format("%n\t")));
		}
		return result;
	}

	/**
	 * Returns null when al is null or the key is missing or has no values; every exception from
	 * the lookup is swallowed.
	 */
	private String value(AttributeList al, String key) {
		String result = null;
		if (al != null) {
			try {
				result = al.get(key).values().get(0);
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Takes seconds, not milliseconds; an interrupt ends the wait early and is otherwise ignored,
	 * so calling loops keep going.
	 */
	private static void sleep(long seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException ie) {
		}
	}
}
