/*
 * Maps a submitted report to table XDB2_REPORT_INFOS: company code, report type, end date, status
 * flags, document paths, memo text and an MD5 code. Unlike the other entities here, it gets its id
 * from Hibernate's uuid generator when it is persisted. Many more fields are @Transient and carry
 * data only in memory alongside the row, among them file ids, an XbrlInstance, callback results
 * and an operations count. The persisted dates are timestamps that hold both date and time.
 */
package net.obsavex.cloud.word.model.xdb;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.core.XbrlInstance;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.GenericGenerator;
import org.xbrl.word.common.util.SecurityUtil;

@Entity
@Table(name = "XDB2_REPORT_INFOS")
@DynamicInsert(true)
@DynamicUpdate(true)
public class Xdb2ReportInfo {
	/**
	 * Null until Hibernate assigns it on persist or setId sets it; getId adds no fallback.
	 */
	private String id;

	private String reportType;

	private String companyCode;

	private Date reportEndTime;

	private String industry;

	/**
	 * Mapped to column REPORT_RESOURCE, not to a column named after the field.
	 */
	private String resource;

	private Date postTime;

	private Date updateTime;

	private Date requestTime;

	/**
	 * isNew, isInto and isValidate are text flags of up to 20 characters each, not booleans.
	 */
	private String isNew;

	private String wordDoc;

	private String htmlDoc;

	private String xbrlDoc;

	private String isInto;

	private String isValidate;

	private String intoMemo;

	private String memo;

	private String reportDesc;

	private String md5Code;

	private String companyName;

	private String fileId;

	private Date anDate;

	private Date commitTime;

	private String typeId;

	private String bulletinId;

	private String fileIdType;

	private String xbrlZipFileId;

	private String callbackSucceed;

	private String callbackMemo;

	private String deptCode;

	private String sourceSystem;

	public Xdb2ReportInfo() {
	}

	/**
	 * The uuid strategy fills the id when the entity is saved, as a 32-character hex string that
	 * fits the 36-character column.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	@Column(name = "ID", unique = true, nullable = false, length = 36)
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "REPORT_TYPE", length = 100)
	public String getReportType() {
		return this.reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	@Column(name = "COMPANY_CODE", length = 100)
	public String getCompanyCode() {
		return this.companyCode;
	}

	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}

	/**
	 * TIMESTAMP keeps both date and time, and the length attribute applies only to strings, so it
	 * has no effect here; this end date is also what toString prints.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "REPORT_END_TIME", length = 7)
	public Date getReportEndTime() {
		return this.reportEndTime;
	}

	public void setReportEndTime(Date reportEndTime) {
		this.reportEndTime = reportEndTime;
	}

	@Column(name = "REPORT_RESOURCE", length = 100)
	public String getResource() {
		return this.resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "UPDATE_TIME", length = 7)
	public Date getUpdateTime() {
		return this.updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Column(name = "IS_NEW", length = 20)
	public String getIsNew() {
		return this.isNew;
	}

	public void setIsNew(String isNew) {
		this.isNew = isNew;
	}

	@Column(name = "WORD_DOC", length = 200)
	public String getWordDoc() {
		return this.wordDoc;
	}

	public void setWordDoc(String wordDoc) {
		this.wordDoc = wordDoc;
	}

	@Column(name = "HTML_DOC", length = 200)
	public String getHtmlDoc() {
		return this.htmlDoc;
	}

	public void setHtmlDoc(String htmlDoc) {
		this.htmlDoc = htmlDoc;
	}

	@Column(name = "XBRL_DOC", length = 200)
	public String getXbrlDoc() {
		return this.xbrlDoc;
	}

	public void setXbrlDoc(String xbrlDoc) {
		this.xbrlDoc = xbrlDoc;
	}

	@Column(name = "IS_INTO", length = 20)
	public String getIsInto() {
		return this.isInto;
	}

	public void setIsInto(String isInto) {
		this.isInto = isInto;
	}

	@Column(name = "INTO_MEMO", length = 500)
	public String getIntoMemo() {
		return this.intoMemo;
	}

	public void setIntoMemo(String intoMemo) {
		this.intoMemo = intoMemo;
	}

	@Column(name = "IS_VALIDATE", length = 20)
	public String getIsValidate() {
		return this.isValidate;
	}

	public void setIsValidate(String isValidate) {
		this.isValidate = isValidate;
	}

	@Column(name = "INDUSTRY", length = 20)
	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "POST_TIME", length = 7)
	public Date getPostTime() {
		return this.postTime;
	}

	public void setPostTime(Date postTime) {
		this.postTime = postTime;
	}

	/**
	 * Request, post and update times are separate timestamp columns, and because of dynamic insert
	 * and update each is written only when it is non-null on insert or changed on update.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "REQUEST_TIME", length = 7)
	public Date getRequestTime() {
		return this.requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	@Column(name = "MEMO", length = 2000)
	public String getMemo() {
		return this.memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	@Transient
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "REPORT_DESC", length = 5000)
	public String getReportDesc() {
		return reportDesc;
	}

	public void setReportDesc(String reportDesc) {
		this.reportDesc = reportDesc;
	}

	@Column(name = "MD5_CODE", length = 50)
	public String getMd5Code() {
		return md5Code;
	}

	public void setMd5Code(String md5Code) {
		this.md5Code = md5Code;
	}

	/**
	 * These four fields back transient properties; validateXbrlInstance starts as true and
	 * operations as 0 until they are set.
	 */
	private boolean validateXbrlInstance = true;

	private XbrlInstance xbrlInstance;

	private int operations;

	private String attachFileId;

	@Transient
	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	/**
	 * Both the getter and the setter pass the date through SecurityUtil.getClones, so stored and
	 * returned values are whatever that method yields, unlike the persisted dates, which are kept
	 * and returned as given.
	 */
	@Transient
	public Date getAnDate() {
		return SecurityUtil.getClones(anDate);
	}

	public void setAnDate(Date anDate) {
		this.anDate = SecurityUtil.getClones(anDate);
	}

	/**
	 * Same handling as anDate: the commit time goes through SecurityUtil.getClones on every read
	 * and write.
	 */
	@Transient
	public Date getCommitTime() {
		return SecurityUtil.getClones(commitTime);
	}

	public void setCommitTime(Date commitTime) {
		this.commitTime = SecurityUtil.getClones(commitTime);
	}

	@Transient
	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	@Transient
	public String getBulletinId() {
		return bulletinId;
	}

	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}

	@Transient
	public boolean isValidateXbrlInstance() {
		return validateXbrlInstance;
	}

	public void setValidateXbrlInstance(boolean validateXbrlInstance) {
		this.validateXbrlInstance = validateXbrlInstance;
	}

	@Transient
	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	@Transient
	public String getFileIdType() {
		return fileIdType;
	}

	public void setFileIdType(String fileIdType) {
		this.fileIdType = fileIdType;
	}

	@Transient
	public String getXbrlZipFileId() {
		return xbrlZipFileId;
	}

	public void setXbrlZipFileId(String xbrlZipFileId) {
		this.xbrlZipFileId = xbrlZipFileId;
	}

	@Transient
	public String getCallbackSucceed() {
		return callbackSucceed;
	}

	public void setCallbackSucceed(String callbackSucceed) {
		this.callbackSucceed = callbackSucceed;
	}

	@Transient
	public String getCallbackMemo() {
		return callbackMemo;
	}

	public void setCallbackMemo(String callbackMemo) {
		this.callbackMemo = callbackMemo;
	}

	@Transient
	public String getDeptCode() {
		return deptCode;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	@Transient
	public String getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	@Transient
	public int getOperations() {
		return operations;
	}

	public void setOperations(int operations) {
		this.operations = operations;
	}

	@Transient
	public String getAttachFileId() {
		return attachFileId;
	}

	public void setAttachFileId(String attachFileId) {
		this.attachFileId = attachFileId;
	}

	/**
	 * Joins id, company code, report type and the end date formatted as yyyy-MM-dd, separated by
	 * single spaces; null strings print as "null", and the date formatting is left to DateUtil.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getId()).append(" ");
		sb.append(getCompanyCode()).append(" ");
		sb.append(getReportType()).append(" ");
		sb.append(DateUtil.dateToString(getReportEndTime(), "yyyy-MM-dd"));
		return sb.toString();
	}
}
