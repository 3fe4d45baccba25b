package net.obsavex.cloud.word.util;

import net.obsavex.cloud.word.config.SystemConfig;

/**
 * Settings of the timer (synchronisation) tasks.
 */
public class TimerTaskConfigUtil {

	/**
	 * Source mark written to data_from of the companies and funds the timer tasks store (setting
	 * "trans.form"); empty or absent leaves each entity's own value.
	 */
	public static String TRANS_FORM = readTransForm();

	private static String readTransForm() {
		SystemConfig config = SystemConfig.getInstance();
		// Read once at class load; without a configuration the value is null.
		return config != null ? config.getString("trans.form") : null;
	}
}
