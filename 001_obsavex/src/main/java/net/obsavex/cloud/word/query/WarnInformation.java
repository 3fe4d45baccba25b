/*
 * Holds the message, level and block id of one warning.
 */
package net.obsavex.cloud.word.query;

import org.apache.commons.lang.StringUtils;

public class WarnInformation {
	private String warnMessage;
	private WarnLevel warnLevel = WarnLevel.Unknown;
	private String blockId;

	/**
	 * Stores "_" in place of a null or empty block id on first read, so the getter never returns
	 * an empty value.
	 */
	public String getBlockId() {
		if (StringUtils.isEmpty(blockId))
			blockId = "_";
		return blockId;
	}

	public void setBlockId(String blockId) {
		this.blockId = blockId;
	}

	public String getWarnMessage() {
		return warnMessage;
	}

	public void setWarnMessage(String warnMessage) {
		this.warnMessage = warnMessage;
	}

	public WarnLevel getWarnLevel() {
		return warnLevel == null ? WarnLevel.Unknown : warnLevel;
	}
	/**
	 * Returns the level's numeric code, -1 for Unknown. The field starts as Unknown and the setter
	 * maps null to Unknown, so the null branch is not reached through this class.
	 */
	public Integer getWarnLevelAsInteger() {
		return warnLevel == null ? null : warnLevel.value();
	}

	public void setWarnLevel(WarnLevel warnLevel) {
		if (warnLevel == null)
			this.warnLevel = WarnLevel.Unknown;
		else
			this.warnLevel = warnLevel;
	}
	
}
