/*
 * Maps one attachment row of cr_report_file to its report, keyed by the pair of report id and file
 * id through ReportFilePK. The @Id annotations sit on getters, so JPA uses property access and
 * reads and writes through these accessors. Dynamic insert and update make Hibernate write only
 * non-null columns on insert and only changed columns on update.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 报表的附件信息
 */
@Entity
@Table(name = "cr_report_file")
@DynamicInsert(true)
@DynamicUpdate(true)
@IdClass(ReportFilePK.class)
public class CrReportFile {
	//主键，报表编号
    private String reportId;
    //附件编号
    private int fileId;
    //附件名称
    private String fileName;
    //附件类型
    private int fileType;
    //附件描述
    private String fileDesc;
    @Id
    @Column(name = "report_id")
    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
    
    /**
     * Under property access the persistent names come from the getters, so in queries this key is
     * the property id, not fileId, and the same holds for name, type and desc.
     */
    @Id
    @Column(name = "file_id")
	public int getId() {
		return fileId;
	}

	public void setId(int id) {
		this.fileId = id;
	}
    @Column(name = "file_name")
	public String getName() {
		return fileName;
	}

	public void setName(String name) {
		this.fileName = name;
	}
    @Column(name = "file_type")
	public int getType() {
		return fileType;
	}

	public void setType(int type) {
		this.fileType = type;
	}
    @Column(name = "file_desc",length = 200)
	public String getDesc() {
		return fileDesc;
	}

	public void setDesc(String desc) {
		this.fileDesc = desc;
	}
}
