/*
 * A Hibernate entity for table cr_rest_day, where each row is one rest day keyed by its timestamp
 * in column "day". Because the mapping sits on the getter, Hibernate reads and writes the value
 * through getDate and setDate.
 */
package net.obsavex.cloud.pof.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "cr_rest_day", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Holiday {
	private  Timestamp date;
	/**
	 * This timestamp is the whole primary key, so the same day can be stored only once.
	 */
	@Id
	@Column(name="day")
	public  Timestamp getDate() {
		return date;
	}

	public  void setDate(Timestamp date) {
		this.date = date;
	}
	
}
