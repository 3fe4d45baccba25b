package net.obsavex.cloud.word.model.base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 在线用户 sys_online; only the key is used by the code (SysOnlineServiceI's generic calls).
 */
@Entity
@Table(name = "sys_online", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Syonline {

	/**
	 * Only the key is mapped, so rows saved through this entity leave every other column to its
	 * database default.
	 */
	private String id;

	@Id
	@Column(name = "id", unique = true, nullable = false, length = 36)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
