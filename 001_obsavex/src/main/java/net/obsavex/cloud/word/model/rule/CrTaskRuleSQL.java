/*
 * JPA entity for a rule SQL row under a task template, mapped by property access, so the column
 * annotations on the getters decide the mapping. Its list of CrTaskRuleMessage objects is not
 * persisted and is built in memory with addRuleMessage.
 */
package net.obsavex.cloud.word.model.rule;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.context.annotation.Lazy;

@Entity
@Table(name = "cr_task_rule_sql", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrTaskRuleSQL {

	private String id;

	private String taskTplId;

	private String title;

	private String ruleSQL;

	private String userId;

	private Date updateTime;

	private List<CrTaskRuleMessage> ruleMessages;

	@Id
	@Column(name = "rule_sql_id", unique = true, nullable = false, length = 32)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "TASK_TPL_ID", nullable = false, length = 32)
	public String getTaskTplId() {
		return taskTplId;
	}

	public void setTaskTplId(String taskTplId) {
		this.taskTplId = taskTplId;
	}

	@Column(name = "rule_title", length = 200)
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Stored as a large object column with no length limit.
	 */
	@Column(name = "rule_sql")
	@Lob
	@Lazy
	public String getRuleSQL() {
		return ruleSQL;
	}

	public void setRuleSQL(String ruleSQL) {
		this.ruleSQL = ruleSQL;
	}

	@Column(name = "user_id", length = 36)
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Column(name = "update_time")
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Transient
	public List<CrTaskRuleMessage> getRuleMessages() {
		return ruleMessages;
	}

	public void setRuleMessages(List<CrTaskRuleMessage> ruleMessages) {
		this.ruleMessages = ruleMessages;
	}

	/**
	 * Creates the list on first use and appends without checking for duplicates; it does not set
	 * the message's sqlId, so the caller must keep that link consistent.
	 */
	public void addRuleMessage(CrTaskRuleMessage msg) {
		if (this.ruleMessages == null)
			this.ruleMessages = new ArrayList<CrTaskRuleMessage>();
		this.ruleMessages.add(msg);
	}
}
