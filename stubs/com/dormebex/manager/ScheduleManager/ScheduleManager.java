/*
 * Stand-in for ZBand's client library, which is not rebuilt: records each pitch as a row of zPitches in the ZBand
 * database stand-in.
 */
package com.dormebex.manager.ScheduleManager;

import com.dormebex.manager.Pitch.PitchValues;
import com.dormebex.manager.Schedule.ScheduleByEnum;
import com.dormebex.manager.WSException.WSConnectException;
import com.dormebex.manager.WSException.WSDatabaseException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.manager.util.WSLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

public class ScheduleManager {

	public static ScheduleManager getInstance(String user) {
		return new ScheduleManager();
	}

	public void schedule(PitchValues pitch, ScheduleByEnum scheduleBy, ArrayList<String> catcherGroupIds, ArrayList<String> ruleIds)
			throws WSConnectException, WSServerDownException, WSDatabaseException {
		try (Connection c = WSLocator.connect();
				PreparedStatement ps = c.prepareStatement("insert into zPitches (PackageId, QueueId, QueueType, ScheduleBy, StartTime, NextTime, OnHold, Status, CatcherGroups, RuleIds) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, pitch.getPackageid());
			ps.setString(2, pitch.getQueueid());
			ps.setString(3, pitch.getQueueType());
			ps.setString(4, scheduleBy.getValue());
			ps.setLong(5, pitch.getStarttime().getTimeInMillis());
			ps.setLong(6, pitch.getNexttime().getTimeInMillis());
			ps.setBoolean(7, pitch.isOnhold());
			ps.setString(8, pitch.getStatus());
			ps.setString(9, String.join(",", catcherGroupIds));
			ps.setString(10, String.join(",", ruleIds));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
	}
}
