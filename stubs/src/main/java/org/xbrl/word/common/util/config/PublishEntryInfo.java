// Shared base (package-private, no type of the maker's library) of the stand-ins DtsConfigInfo and WordTemplatesInfo:
// an entry of the publish configuration with the attributes id name updateTime version description attachment.
package org.xbrl.word.common.util.config;

abstract class PublishEntryInfo {
	private String id;
	private String name;
	private String updateTime;
	private String version;
	private String description;
	private String attachment;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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
}
