/*
 * Stand-in for ZBand's client library, which is not rebuilt: reads catcher groups, queues and services from the
 * tables zCatcherGroups, zQueues and zServices of the ZBand database stand-in.
 */
package com.dormebex.manager.DeviceManager;

import com.dormebex.manager.CatcherGroup.CatcherGroupList;
import com.dormebex.manager.CatcherGroup.CatcherGroupValues;
import com.dormebex.manager.Queue.QueueValues;
import com.dormebex.manager.Service.ServiceValues;
import com.dormebex.manager.WSException.WSDatabaseException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.manager.util.WSLocator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class DeviceManager {

	public static DeviceManager getInstance(String user) {
		return new DeviceManager();
	}

	public CatcherGroupList getCatcherGroups() throws WSServerDownException, WSDatabaseException {
		CatcherGroupList result = new CatcherGroupList();
		try (Connection c = WSLocator.connect();
				ResultSet rs = c.createStatement().executeQuery("select ID, Name from zCatcherGroups order by ID")) {
			while (rs.next()) {
				result.getCatcherGroupValuesList().add(new CatcherGroupValues(rs.getString(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
		return result;
	}

	public ArrayList<QueueValues> getQueues() throws WSServerDownException, WSDatabaseException {
		ArrayList<QueueValues> result = new ArrayList<QueueValues>();
		try (Connection c = WSLocator.connect();
				ResultSet rs = c.createStatement().executeQuery("select ID, Name, Type, ServiceId from zQueues order by ID")) {
			while (rs.next()) {
				result.add(new QueueValues(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			}
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
		return result;
	}

	public ArrayList<ServiceValues> getServices() throws WSServerDownException, WSDatabaseException {
		ArrayList<ServiceValues> result = new ArrayList<ServiceValues>();
		try (Connection c = WSLocator.connect();
				ResultSet rs = c.createStatement().executeQuery("select ID, Name from zServices order by ID")) {
			while (rs.next()) {
				result.add(new ServiceValues(rs.getString(1), rs.getString(2)));
			}
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
		return result;
	}
}
