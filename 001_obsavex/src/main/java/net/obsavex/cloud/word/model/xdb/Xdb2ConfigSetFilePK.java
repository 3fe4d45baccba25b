/*
 * Composite key for Xdb2ConfigSetFile that compares and hashes both ids, reading null as an empty
 * string.
 */
package net.obsavex.cloud.word.model.xdb;

import java.io.Serializable;

public class Xdb2ConfigSetFilePK implements Serializable {
	private static final long serialVersionUID = -5689784655001544220L;
	// fields
	private String configId;
	private String configSetId;

	/**
	 * Reading null as "" makes a null id and an empty id equal.
	 */
	public String getConfigId() {
		return configId == null ? "" : configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getConfigSetId() {
		return configSetId == null ? "" : configSetId;
	}

	public void setConfigSetId(String configSetId) {
		this.configSetId = configSetId;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof Xdb2ConfigSetFilePK) {
			Xdb2ConfigSetFilePK pk = (Xdb2ConfigSetFilePK) object;
			return this.getConfigId().equals(pk.getConfigId())
					&& this.getConfigSetId().equals(pk.getConfigSetId());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Keys with the two ids swapped, such as ("a","b") and ("b","a"), share a hash, but equals
		// still tells them apart.
		return getConfigId().hashCode() + getConfigSetId().hashCode();
	}
}
