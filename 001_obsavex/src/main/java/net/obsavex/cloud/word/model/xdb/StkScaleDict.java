/*
 * Maps a display-unit dictionary row of STK_SCALE_DICT, pairing a numeric scale and a data type
 * with the unit label to show for them.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 显示单位字典信息定义
 */
@Entity
@Table(name = "STK_SCALE_DICT", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkScaleDict {

	/** 主键 **/
	private String scaleId;

	private Integer dataScale;

	private String dataType;

	private String unitLabel;

	/**
	 * An unset or blank scaleId yields a new random UUID on each call, which is not kept in the
	 * field; once an id is set, that same value is returned every time.
	 */
	@Id
	@Column(name = "SCALE_ID", unique = true, nullable = false, length = 36)
	public String getScaleId() {
		if (!StringUtils.isBlank(scaleId)) {
			return scaleId;
		}
		return UUID.randomUUID().toString();
	}

	public void setScaleId(String scaleId) {
		this.scaleId = scaleId;
	}

	@Column(name = "DATA_SCALE", length = 100)
	public Integer getDataScale() {
		return dataScale;
	}

	public void setDataScale(Integer dataScale) {
		this.dataScale = dataScale;
	}

	@Column(name = "DATA_TYPE", length = 100)
	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	@Column(name = "UNIT_LABEL", length = 100)
	public String getUnitLabel() {
		return unitLabel;
	}

	public void setUnitLabel(String unitLabel) {
		this.unitLabel = unitLabel;
	}

}
