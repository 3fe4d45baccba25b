/*
 * Loads regulator and server settings once from the classpath resource direct-io.json into a
 * shared instance, and answers lookups against it. Jackson maps the JSON onto DirectIoConfig,
 * DirectIoRegulator and DirectIoServer through their setters. The lookups here match the regulator
 * code ignoring case and pass the rest of the search to DirectIoRegulator.
 */
package net.obsavex.cloud.direct.conf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.io.IOHelper;

// dirctIo 监管机构、服务器配置信息。
public class DirectIoConfig {
	private static final Logger logger = LoggerFactory.getLogger(DirectIoConfig.class);
	private List<DirectIoRegulator> regulators;

	public List<DirectIoRegulator> getRegulators() {
		return regulators;
	}

	private static DirectIoConfig instance;

	/**
	 * Synchronized so the first caller does the load and later callers get the same object. If the
	 * file is missing or cannot be parsed, an empty config with null regulators is cached instead,
	 * the file is never read again, and every lookup returns null.
	 */
	public synchronized static DirectIoConfig getInstance() {
		if (instance == null) {
			SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");
			ObjectMapper mapper = new ObjectMapper();
			mapper.getSerializationConfig().with(format1);
			try {
				mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
			} catch (Throwable e) {
			}
			try {
				// Unknown JSON properties are skipped instead of failing the whole load.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(DeserializationFeature.FAIL_ON_UNRESOLVED_OBJECT_IDS, false);
			} catch (Throwable e) {
			}

			// ClassLoader.getResourceAsStream takes the name without a leading "/" (the classpath
			// root resource /direct-io.json).
			InputStream inputStream = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("direct-io.json");
			if (inputStream != null) {
				String json = IOHelper.toString(inputStream);
				try {
					// Jackson fills the objects through their setters, so
					// DirectIoServer.setReportType parses the report type ranges during this load.
					instance = mapper.readValue(json, DirectIoConfig.class);
				} catch (Exception e) {
					logger.error("load /direct-io.json error", e);
				}
			} else {
				logger.warn("config /direct-io.json not found");
			}

			if (instance == null) {
				instance = new DirectIoConfig();
			}
		}
		return instance;
	}

	public void setRegulators(List<DirectIoRegulator> regulators) {
		this.regulators = regulators;
	}

	// 获得监管机构下指定报表类型和profile的服务器。
	public DirectIoServer getServer(String regulatorCode, String reportType, String profile) {
		// Regulators are searched in list order. If several share the code, a later one is tried
		// when an earlier one has no server for the report type and profile.
		if (regulators == null || StringUtils.isEmpty(regulatorCode)) {
			return null;
		}
		for (DirectIoRegulator reg : this.regulators) {
			if (StringUtils.equalsIgnoreCase(regulatorCode, reg.getCode())) {
				DirectIoServer server = reg.getServer(reportType, profile);
				if (server != null) {
					return server;
				}
			}
		}
		return null;
	}

	// 获得监管机构下IoCode和profile对应的服务器。
	public DirectIoServer getServerIoCode(String regulatorCode, String ioCode, String profile) {
		// Same search as getServer, but each server is chosen by ioCode instead of report type.
		if (regulators == null || StringUtils.isEmpty(regulatorCode)) {
			return null;
		}
		for (DirectIoRegulator reg : this.regulators) {
			if (StringUtils.equalsIgnoreCase(regulatorCode, reg.getCode())) {
				DirectIoServer server = reg.getServerIoCode(ioCode, profile);
				if (server != null) {
					return server;
				}
			}
		}
		return null;
	}

	// 获得regulator编号的regulator对象。
	public DirectIoRegulator getRegulator(String code) {
		// Returns the first regulator whose code matches ignoring case, or null when the code is
		// empty or nothing matches.
		if (regulators == null || StringUtils.isEmpty(code)) {
			return null;
		}
		for (DirectIoRegulator reg : this.regulators) {
			if (StringUtils.equalsIgnoreCase(code, reg.getCode())) {
				return reg;
			}
		}
		return null;
	}
}
