/*
 * Stand-in for ZBand's client library, which is not rebuilt: reads the rule set from the tables zRules and zRuleSteps
 * of the ZBand database stand-in.
 */
package com.dormebex.manager.RuleManager;

import com.dormebex.manager.Rule.RuleValues;
import com.dormebex.manager.Rule.StepValues;
import com.dormebex.manager.WSException.WSDatabaseException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.manager.util.WSLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RuleManager {

	public static RuleManager getInstance(String user) {
		return new RuleManager();
	}

	/**
	 * The whole rule set, in order and with its steps, when any rule changed after since (ms);
	 * otherwise an empty list.
	 */
	public ArrayList<RuleValues> getRules(Long since) throws WSServerDownException, WSDatabaseException {
		LinkedHashMap<String, RuleValues> rules = new LinkedHashMap<String, RuleValues>();
		try (Connection c = WSLocator.connect();
				PreparedStatement changed = c.prepareStatement("select count(*) from zRules where Modified > ?")) {
			changed.setLong(1, since);
			try (ResultSet rs = changed.executeQuery()) {
				rs.next();
				if (rs.getLong(1) == 0) {
					return new ArrayList<RuleValues>();
				}
			}
			try (ResultSet rs = c.createStatement().executeQuery("select ID, Name, RuleOrder, Active, Auto from zRules order by RuleOrder")) {
				while (rs.next()) {
					rules.put(rs.getString(1), new RuleValues(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getBoolean(4), rs.getBoolean(5)));
				}
			}
			try (ResultSet rs = c.createStatement().executeQuery("select ID, RuleId, StepOrder, Operand1, Operator, Operand2, Result, Action from zRuleSteps order by StepOrder")) {
				while (rs.next()) {
					rules.get(rs.getString(2)).getSteps().add(new StepValues(rs.getString(1), rs.getLong(3), rs.getString(4),
							rs.getString(5), rs.getString(6), rs.getString(7), rs.getString(8)));
				}
			}
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
		return new ArrayList<RuleValues>(rules.values());
	}
}
