package net.obsavex.cloud.word.config;

/**
 * Applies the deployment's (customer's) overrides to configuration values: a JVM system property
 * with the same key replaces the value. SystemConfig and CompanyConfig run every loaded value
 * through resolveValue.
 */
public class CustomerPropertyConfigurer {

	/**
	 * The value to use for key. An unchanged value is returned as the same object, so callers can
	 * test with != whether it was rewritten.
	 */
	public String resolveValue(String key, String value) {
		// System.getProperty throws on a null key, so a null key simply has no override.
		String override = key != null ? System.getProperty(key) : null;
		return override != null ? override : value;
	}
}
