package net.obsavex.cloud.word.model.base;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 操作审计 sys_oper_audit; the key comes from SystemService.getNextId when the caller leaves it
 * null (SysOperAuditServiceImpl).
 */
@Entity
@Table(name = "sys_oper_audit", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class SysOperAudit {

	/**
	 * No generator is declared, so the id must be set before save; Long rather than long lets null
	 * mean not yet assigned.
	 */
	private Long auditId;

	@Id
	@Column(name = "audit_id", unique = true, nullable = false)
	public Long getAuditId() {
		return auditId;
	}

	public void setAuditId(Long auditId) {
		this.auditId = auditId;
	}
}
