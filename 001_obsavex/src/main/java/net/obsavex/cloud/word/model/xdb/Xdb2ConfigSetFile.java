/*
 * Maps each row of join table XDB2_CONFIG_SET_FILES, the same table that the many-to-many in
 * Xdb2ConfigSet writes, as an entity of its own. Its key is the pair of config id and config set
 * id, matched by Xdb2ConfigSetFilePK.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultConfigSetFile;

@Entity
@Table(name = "XDB2_CONFIG_SET_FILES")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(Xdb2ConfigSetFilePK.class)
public class Xdb2ConfigSetFile extends DefaultConfigSetFile {
	public Xdb2ConfigSetFile() {
	}

	public Xdb2ConfigSetFile(String configId, String configSetId) {
		super.setConfigId(configId);
		super.setConfigSetId(configSetId);
	}

	/**
	 * A blank config id yields a new random UUID per call, while the config set id getter returns
	 * its value as stored, even null.
	 */
	@Override
	@Id
	@Column(name = "CONFIG_ID", nullable = false, length = 36)
	public String getConfigId() {
		if (!StringUtils.isBlank(super.getConfigId())) {
			return super.getConfigId();
		} else {
			return UUID.randomUUID().toString();
		}
	}

	@Override
	public void setConfigId(String configId) {
		super.setConfigId(configId);
	}

	@Override
	@Id
	@Column(name = "CONFIG_SET_ID", nullable = false, length = 36)
	public String getConfigSetId() {
		return super.getConfigSetId();
	}

	@Override
	public void setConfigSetId(String configURI) {
		super.setConfigSetId(configURI);
	}
}
