// Stand-in for net.obsavex.fusion.data.api.SchemeContext, a class of a library no registry serves; called members only.
// Plain: the data scheme a pass runs, with its history settings.
package net.obsavex.fusion.data.api;

import net.obsavex.fusion.data.model.ImDataConfig;
import net.obsavex.fusion.data.model.ImDataScheme;

public class SchemeContext {

	private ImDataScheme dataScheme;
	private ImDataConfig historyConfig;
	private boolean debugEnabled;

	public ImDataScheme getDataScheme() {
		return dataScheme;
	}

	public void setDataScheme(ImDataScheme dataScheme) {
		this.dataScheme = dataScheme;
	}

	/** The settings for reading prior-period data, or null. */
	public ImDataConfig getHistoryConfig() {
		return historyConfig;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}
}
