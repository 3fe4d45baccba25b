/*
 * Maps cr_report_pwd rows, each pairing a report id with a password string under its own long id;
 * the mapping puts no uniqueness on report_id, so one report id can appear in several rows.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 报表密码对照表
 */
@Entity
@Table(name = "cr_report_pwd")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReportPwd {
	//密码记录编号
	private long id;
	//报表编号
    private String reportId;
    //文件密码
    private String pwd;

    /**
     * No generator is declared, so the id must be set before the row is persisted; left unset it
     * stays 0.
     */
    @Id
    @Column(name = "id")
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
    @Column(name = "report_id")
	public String getReportId() {
		return this.reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}
    @Column(name = "pwd")
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
    
}
