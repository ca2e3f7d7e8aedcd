/*
 * Stand-in for ZBand's client library, which is not rebuilt: adds a package to ZBand as a row of zPrograms in the
 * ZBand database stand-in.
 */
package com.dormebex.manager.ContentManager;

import com.dormebex.manager.Package.PackageValues;
import com.dormebex.manager.WSException.WSConnectException;
import com.dormebex.manager.WSException.WSDatabaseException;
import com.dormebex.manager.WSException.WSServerDownException;
import com.dormebex.manager.util.WSLocator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

public class ContentManager {

	public static ContentManager getInstance(String user) {
		return new ContentManager();
	}

	/** Returns the GUID of the new zPrograms row. */
	public String addPackage(PackageValues pv, Integer hashcode, String fileid, ArrayList<String> fileList)
			throws WSServerDownException, WSConnectException, WSDatabaseException {
		String guid = UUID.randomUUID().toString();
		try (Connection c = WSLocator.connect();
				PreparedStatement ps = c.prepareStatement("insert into zPrograms (GUID, FileId, Name, ProviderName, ProviderId, PackageSize, HashCode, Files) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, guid);
			ps.setString(2, fileid);
			ps.setString(3, pv.getName());
			ps.setString(4, pv.getProviderName());
			ps.setString(5, pv.getProviderid());
			ps.setLong(6, pv.getSize());
			ps.setObject(7, hashcode);
			ps.setString(8, String.join("\n", fileList));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new WSDatabaseException(e.getMessage());
		}
		return guid;
	}
}
