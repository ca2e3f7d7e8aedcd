/*
 * Stand-in for ZBand's client library, which is not rebuilt. ZBand's state lives in the ZBand database stand-in
 * (PostgreSQL, stubs/zband.sql), reached through the ZBAND_DB_URL/USER/PASS settings; the
 * database answering stands for the ZBand server answering.
 */
package com.dormebex.manager.util;

import com.dormebex.assetmanager.Settings;
import com.dormebex.manager.WSException.WSConnectException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.zBandInterface.ZBandInterface_BindingStub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class WSLocator {

	/** A connection to the ZBand database; an unreachable database is a server down. */
	public static Connection connect() throws WSServerDownException {
		try {
			return DriverManager.getConnection(Settings.getString(Settings.ZBAND_DB_URL),
					Settings.getString(Settings.ZBAND_DB_USER), Settings.getString(Settings.ZBAND_DB_PASS));
		} catch (SQLException e) {
			throw new WSServerDownException("ZBand database unreachable: " + e.getMessage());
		}
	}

	/** Whether the ZBand database answers; the url of the web service is not used. */
	public static boolean pitcherIsAlive(String url) throws WSConnectException {
		try (Connection c = connect()) {
			return c.isValid(5);
		} catch (WSServerDownException | SQLException e) {
			throw new WSConnectException(e.getMessage());
		}
	}

	/** Sign-in is not rebuilt: every user is taken. */
	public static void validateUser(String user, String pass, String url, Integer timeout) {
	}

	public static ZBandInterface_BindingStub getzBandInterface(String user) {
		return new ZBandInterface_BindingStub();
	}
}
