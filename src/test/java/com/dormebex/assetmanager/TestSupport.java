package com.dormebex.assetmanager;

import cms.CmsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * What the tests share: the test database (src/test/home/etc/AssetManager.cfg), the watch and
 * temp folders under target/, packages made from src/test/resources/vod, the CMS stand-in and
 * the log.
 */
final class TestSupport {
	static final File WATCH = FileTools.canonize(new File("target/test-watch"));
	static final File TMP = FileTools.canonize(new File("target/test-tmp"));
	static final File VOD = new File("src/test/resources/vod");
	private static final StringBuffer LOG = new StringBuffer();

	static {
		WATCH.mkdirs();
		TMP.mkdirs();
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				LOG.append(event.getRenderedMessage()).append('\n');
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
	}

	private TestSupport() {
	}

	/** Empties the ZBand tables the tests use. */
	static void resetDatabase() throws SQLException {
		sql("truncate zProgramHistorys, zPrograms, ZEMAILALERTS, zPitches, zQueues, zServices, zCatcherGroups, zRuleSteps, zRules");
	}

	static Connection db() throws SQLException {
		return DriverManager.getConnection(Settings.getString(Settings.ZBAND_DB_URL), Settings.getString(Settings.ZBAND_DB_USER),
				Settings.getString(Settings.ZBAND_DB_PASS));
	}

	static void sql(String sql, Object... args) throws SQLException {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	/** The first column of the first row, or null. */
	static String query(String sql, Object... args) {
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The CMS stand-in on the port of the settings, for the given credentials. */
	static CmsServer startCms(String user, String pass) throws IOException {
		CmsServer cms = new CmsServer(Settings.getString(Settings.CMS_REST_HOSTNAME), Settings.getInteger(Settings.CMS_REST_PORT), user, pass);
		cms.start();
		return cms;
	}

	/** A directory package named name under parent holding ADI.XML, its DTD and movie.mpg. */
	static File dirPackage(File parent, String name) throws IOException {
		File dir = new File(parent, name);
		dir.mkdirs();
		for (File f : VOD.listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		return dir;
	}

	/** A tar (gzipped when its name ends in gz) of the entries, given as name and content. */
	static File tar(File file, String... entries) throws IOException {
		OutputStream os = new FileOutputStream(file);
		if (file.getName().endsWith("gz")) {
			os = new java.util.zip.GZIPOutputStream(os);
		}
		try (TarArchiveOutputStream tos = new TarArchiveOutputStream(os)) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes("UTF-8");
				TarArchiveEntry e = new TarArchiveEntry(entries[i]);
				e.setSize(data.length);
				tos.putArchiveEntry(e);
				tos.write(data);
				tos.closeArchiveEntry();
			}
		}
		return file;
	}

	/** A zip (or jar) of the entries, given as name and content. */
	static File zip(File file, String... entries) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes("UTF-8"));
				zos.closeEntry();
			}
		}
		return file;
	}

	/** The entries of the test VOD package: ADI.XML, ADI.DTD and movie.mpg. */
	static String[] vodEntries() throws IOException {
		return new String[] { "ADI.XML", read("ADI.XML"), "ADI.DTD", read("ADI.DTD"), "movie.mpg", read("movie.mpg") };
	}

	static String read(String vodFile) throws IOException {
		return new String(Files.readAllBytes(new File(VOD, vodFile).toPath()), "UTF-8");
	}

	static boolean logged(String text) {
		return LOG.indexOf(text) >= 0;
	}

	/** Waits up to 30 s for the condition, waking the daemon's worker threads while it waits. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			wake();
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	/** Ends the one-minute naps of the update and delete threads when their queues were empty. */
	static void wake() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ((t instanceof PkgUpdateThread || t instanceof PkgDeleteThread) && t.getState() == Thread.State.TIMED_WAITING) {
				t.interrupt();
			}
		}
	}
}
