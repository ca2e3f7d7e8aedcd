/*
 * Stand-in for the CMS the asset manager creates and deletes titles in: a small HTTP server with
 * basic authentication, started by main on CMS_REST_HOSTNAME:CMS_REST_PORT for CMS_REST_USER/PASS. It
 * keeps titles as rows of zProgramHistorys in the ZBand database stand-in (ProgramGUID the title
 * id, FileId the package path, ProgramVersion the time of the last update in ms, HashCode the
 * package hash, Status 1 while the title lives and 4 once deleted), so the daemon's resync reads
 * back what it created. Started on its own: see the README.
 *
 *   POST   /services/titles       form fields provider, assetId, name, file, hash: 201 with the new
 *                                 title id, or 200 with the id of the live title of that file,
 *                                 which is updated; the ETag header carries the version
 *   DELETE /services/titles/{id}  204, or 404 for an unknown or deleted title
 */
package cms;

import com.dormebex.assetmanager.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CmsServer {
	private static final Logger log = Logger.getLogger(CmsServer.class);
	private static final String TITLES = "/services/titles";

	private final HttpServer server;
	private final String authorization;

	public CmsServer(String host, int port, String user, String pass) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext(TITLES, this::handle);
	}

	public void start() {
		server.start();
		log.info("CMS stand-in listening on " + server.getAddress());
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		try {
			if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cms\"");
				respond(ex, 401, "");
			} else if ("POST".equals(method) && path.equals(TITLES)) {
				create(ex);
			} else if ("DELETE".equals(method) && path.startsWith(TITLES + "/")) {
				delete(ex, path.substring(TITLES.length() + 1));
			} else {
				respond(ex, 405, "");
			}
		} catch (SQLException e) {
			log.error(method + " " + path + ": " + e.getMessage());
			respond(ex, 500, e.getMessage());
		}
	}

	private void create(HttpExchange ex) throws IOException, SQLException {
		HashMap<String, String> form = new HashMap<String, String>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		long version = System.currentTimeMillis();
		String id = null;
		try (Connection c = connect()) {
			try (PreparedStatement ps = c.prepareStatement("select ProgramGUID from zProgramHistorys where FileId = ? and Status < 4")) {
				ps.setString(1, form.get("file"));
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						id = rs.getString(1);
					}
				}
			}
			String sql = id == null
					? "insert into zProgramHistorys (ProgramVersion, HashCode, Provider, AssetId, Name, FileId, Status, ProgramGUID) values (?, ?, ?, ?, ?, ?, 1, ?)"
					: "update zProgramHistorys set ProgramVersion = ?, HashCode = ?, Provider = ?, AssetId = ?, Name = ?, FileId = ? where ProgramGUID = ?";
			int status = id == null ? 201 : 200;
			if (id == null) {
				id = UUID.randomUUID().toString();
			}
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				ps.setLong(1, version);
				ps.setInt(2, Integer.parseInt(form.get("hash")));
				ps.setString(3, form.get("provider"));
				ps.setString(4, form.get("assetId"));
				ps.setString(5, form.get("name"));
				ps.setString(6, form.get("file"));
				ps.setString(7, id);
				ps.executeUpdate();
			}
			log.info((status == 201 ? "Created" : "Updated") + " title " + id + " for " + form.get("file"));
			ex.getResponseHeaders().set("ETag", "\"" + version + "\"");
			respond(ex, status, id);
		}
	}

	private void delete(HttpExchange ex, String id) throws IOException, SQLException {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("update zProgramHistorys set Status = 4, ProgramVersion = ? where ProgramGUID = ? and Status < 4")) {
			ps.setLong(1, System.currentTimeMillis());
			ps.setString(2, id);
			boolean deleted = ps.executeUpdate() > 0;
			log.info((deleted ? "Deleted title " : "No live title ") + id);
			respond(ex, deleted ? 204 : 404, "");
		}
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(Settings.getString(Settings.ZBAND_DB_URL), Settings.getString(Settings.ZBAND_DB_USER),
				Settings.getString(Settings.ZBAND_DB_PASS));
	}

	private static void respond(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		new CmsServer(Settings.getString(Settings.CMS_REST_HOSTNAME), Settings.getInteger(Settings.CMS_REST_PORT),
				Settings.getString(Settings.CMS_REST_USER), Settings.getString(Settings.CMS_REST_PASS)).start();
	}
}
