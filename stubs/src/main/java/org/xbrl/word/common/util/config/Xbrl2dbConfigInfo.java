// Stand-in for the maker's org.xbrl.word.common.util.config.Xbrl2dbConfigInfo (library not served by any registry):
// an XBRL-to-database config entry of the publish configuration: <xbrl id location industryCode
// updateTime description attachment/>; dbId is the id of the stored config.
package org.xbrl.word.common.util.config;

public class Xbrl2dbConfigInfo {
	private String id;
	private String location;
	private String industryCode;
	private String updateTime;
	private String description;
	private String attachment;
	private String dbId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getIndustryCode() {
		return industryCode;
	}

	public void setIndustryCode(String industryCode) {
		this.industryCode = industryCode;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public String getDbId() {
		return dbId;
	}

	public void setDbId(String dbId) {
		this.dbId = dbId;
	}
}
