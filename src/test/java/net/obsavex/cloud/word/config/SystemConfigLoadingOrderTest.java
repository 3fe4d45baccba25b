/*
 * Checks SystemConfig's source precedence with four keys seeded so each ends up won by a different
 * source: a only in the file, b also in the company file, c also in the table, and d in the file,
 * the table and a JVM property. The company file is reached through a context class loader, and
 * the table rows are written with plain JDBC using connection settings copied from the running
 * configuration.
 */
package net.obsavex.cloud.word.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * SystemConfig takes its settings from config.properties, then the company's keys of company.properties, then
 * table sys_config_info; a JVM system property with the same key replaces the value (CustomerPropertyConfigurer).
 */
public class SystemConfigLoadingOrderTest {

	/**
	 * Opens its own connection for each call from the jdbc.* properties and binds every value as a
	 * string, by position.
	 */
	private static void execute(Properties jdbc, String sql, String... values) throws Exception {
		try (Connection c = DriverManager.getConnection(jdbc.getProperty("jdbc.url"), jdbc.getProperty("jdbc.username"),
				jdbc.getProperty("jdbc.password")); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	@Test
	public void laterSourcesWinAndSystemPropertyWinsOverAll() throws Exception {
		Properties file = new Properties();
		// The in-memory config.properties reuses the running connection settings, so the new
		// SystemConfig reads sys_config_info from the database the rows are inserted into.
		for (String k : new String[] { "jdbc.driverClassName", "jdbc.url", "jdbc.username", "jdbc.password" })
			file.setProperty(k, SystemConfig.getInstance().getString(k));
		// Company wtco selects the suffixed keys of company.properties: wtest.cfg.b.wtco overrides
		// wtest.cfg.b.
		file.setProperty("config.company", "wtco");
		for (String k : new String[] { "wtest.cfg.a", "wtest.cfg.b", "wtest.cfg.c", "wtest.cfg.d" })
			file.setProperty(k, "file");
		ByteArrayOutputStream configProperties = new ByteArrayOutputStream();
		file.store(configProperties, null);

		File dir = Files.createTempDirectory("wtest-company").toFile();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Properties company = new Properties();
			company.setProperty("wtest.cfg.b.wtco", "company");
			company.setProperty("wtest.cfg.c.wtco", "company");
			try (OutputStream out = new FileOutputStream(new File(dir, "company.properties"))) {
				company.store(out, null);
			}
			execute(file, "insert into sys_config_info (cfg_key, cfg_value) values ('wtest.cfg.c', 'db'), ('wtest.cfg.d', 'db')");
			System.setProperty("wtest.cfg.d", "jvm");
			// company.properties is found through the context class loader, so a child loader over
			// the current one adds the temporary folder; finally restores the original.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toURI().toURL() }, loader));

			// Expected trace: a keeps file, company beats file for b, the table beats company for
			// c, and the JVM property beats the table for d.
			SystemConfig config = new SystemConfig(new ByteArrayInputStream(configProperties.toByteArray()));
			assertEquals("file", config.getString("wtest.cfg.a"));
			assertEquals("company", config.getString("wtest.cfg.b"));
			assertEquals("db", config.getString("wtest.cfg.c"));
			assertEquals("jvm", config.getString("wtest.cfg.d"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
			System.clearProperty("wtest.cfg.d");
			// Cleanup sits in finally so a failed assertion leaves no test rows, property or
			// folder behind.
			execute(file, "delete from sys_config_info where cfg_key like 'wtest.cfg.%'");
			FileUtils.deleteQuietly(dir);
		}
	}
}
