/*
 * JPA entity holding one Long counter per table name in cr_identifier, with the table name of up
 * to 100 characters as the primary key.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "cr_identifier", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrIdentifier {
	private String tableName;
	private Long value;

	@Id
	@Column(name = "table_name", unique = true, nullable = false, length = 100)
	public String getTableName() {
		return this.tableName;
	}

	public void setTableName(String id) {
		this.tableName = id;
	}

	/**
	 * Reads an unset value as 0L rather than null, so a fresh row reports 0.
	 */
	@Column(name = "id_value")
	public Long getValue() {
		if (value == null)
			return 0L;
		return value;
	}

	public void setValue(Long type) {
		this.value = type;
	}

}
