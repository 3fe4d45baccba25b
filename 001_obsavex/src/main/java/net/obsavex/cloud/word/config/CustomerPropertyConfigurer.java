package net.obsavex.cloud.word.config;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Applies the deployment's (customer's) overrides to configuration values: a JVM system property
 * with the same key replaces the value, and "${name}" placeholders in a value are filled from JVM
 * system properties or environment variables (unknown names stay as written). SystemConfig and
 * CompanyConfig run every loaded value through resolveValue.
 */
public class CustomerPropertyConfigurer {

	private static final PropertyPlaceholderHelper PLACEHOLDERS = new PropertyPlaceholderHelper("${", "}", ":", true);

	/**
	 * The value to use for key. An unchanged value is returned as the same object, so callers can
	 * test with != whether it was rewritten.
	 */
	public String resolveValue(String key, String value) {
		if (key != null) {
			String override = System.getProperty(key);
			if (override != null) {
				return override;
			}
		}
		if (value != null && value.contains("${")) {
			String resolved = PLACEHOLDERS.replacePlaceholders(value, name -> {
				String v = System.getProperty(name);
				return v != null ? v : System.getenv(name);
			});
			if (!resolved.equals(value)) {
				return resolved;
			}
		}
		return value;
	}
}
