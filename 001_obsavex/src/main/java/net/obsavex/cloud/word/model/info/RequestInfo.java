/*
 * Maps one row of XBRL_REQ_INFOS as a Hibernate entity with a plain property for each column and
 * no logic of its own. The key REQUEST_ID is assigned by the caller, since no generator is
 * declared. Dynamic insert leaves null properties out of the INSERT, so database defaults apply to
 * them, and dynamic update writes only the columns whose values changed. Dates map as timestamps
 * and keep time of day; the numeric fields are Integer so that a missing value stays null instead
 * of becoming 0.
 */
package net.obsavex.cloud.word.model.info;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
* @ClassName: RequestInfo 
* @Description: 验证请求信息（每个验证请求一行，DBWriteServiceImpl 写入）
 */
@Entity
@Table(name="XBRL_REQ_INFOS",schema="")
@DynamicInsert(true)
@DynamicUpdate(true)
public class RequestInfo {
	/** 请求ID**/
	private String requestId;
	/** 报告ID**/
	private String bulletinId;
	/** 报告标题**/
	private String bulletinTitle;
	/** 渠道**/
	private Integer channelId;
	/** 公司代码**/
	private String companyCode;
	/** 实例号**/
	private String instanceId;
	/** 部门代码**/
	private String deptCode;
	/** 来源系统**/
	private String sourceSystem;
	/** 请求时间**/
	private Date requestTime;
	/** 处理开始时间**/
	private Date processStartTime;
	/** 处理结束时间**/
	private Date processEndTime;
	/** 结果描述**/
	private String resultMessage;
	/** 结果类型（OK、WARNING、WAITING……）**/
	private String resultType;
	/** 公告类型**/
	private String typeId;
	/** 公告类型名称**/
	private String typeName;
	/** 验证目录**/
	private String validateDir;
	/** 验证ID**/
	private String validateId;
	/** 请求报文文件**/
	private String validateReqFile;
	/** 结果报文文件**/
	private String validateResFile;
	/** Word文件数**/
	private Integer wordFileCount;
	/** 报告类型**/
	private String reportType;
	/** 报告期**/
	private Date reportEndTime;
	/** 行业**/
	private String industry;
	/** Word文件**/
	private String wordDoc;
	/** Html文件**/
	private String htmlDoc;
	/** XBRL文件**/
	private String xbrlDoc;
	/** 入库说明**/
	private String intoMemo;
	/** 备注**/
	private String memo;
	/** 文件ID**/
	private String fileId;
	/** 附件ID**/
	private String attachFileId;
	/** 公告日期**/
	private Date anDate;
	/** 提交时间**/
	private Date commitTime;
	/** 更新时间**/
	private Date updateTime;
	/** 状态**/
	private Integer state;
	/** 文件ID类型**/
	private String fileIdType;
	/** XBRL压缩包ID**/
	private String xbrlZipFileId;
	/** 请求文件ID**/
	private String reqFileId;
	/** 结果文件ID**/
	private String resultFileId;

	/** 获得请求ID**/
	@Id
	@Column(name = "REQUEST_ID", unique = true, nullable = false, length = 100)
	public String getRequestId() {
		// The key must be set before save and stay fixed afterwards, since Hibernate rejects a
		// persistent entity whose identifier was altered; up to 100 characters, unique and not
		// null.
		return requestId;
	}
	/** 设置请求ID**/
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	/** 获得报告ID**/
	@Column(name = "BULLETIN_ID", length = 100)
	public String getBulletinId() {
		// Only REQUEST_ID is declared unique in this mapping; the bulletin id carries no unique
		// constraint here.
		return bulletinId;
	}
	/** 设置报告ID**/
	public void setBulletinId(String bulletinId) {
		this.bulletinId = bulletinId;
	}
	/** 获得报告标题**/
	@Column(name = "BULLETIN_TITLE", length = 500)
	public String getBulletinTitle() {
		return bulletinTitle;
	}
	/** 设置报告标题**/
	public void setBulletinTitle(String bulletinTitle) {
		this.bulletinTitle = bulletinTitle;
	}
	/** 获得渠道**/
	@Column(name = "CHANNEL_ID")
	public Integer getChannelId() {
		// Integer and may be null; unboxing it into an int throws NullPointerException for rows
		// without a channel.
		return channelId;
	}
	/** 设置渠道**/
	public void setChannelId(Integer channelId) {
		this.channelId = channelId;
	}
	/** 获得公司代码**/
	@Column(name = "COMPANY_CODE", length = 100)
	public String getCompanyCode() {
		// Up to 100 characters; no format is checked here.
		return companyCode;
	}
	/** 设置公司代码**/
	public void setCompanyCode(String companyCode) {
		this.companyCode = companyCode;
	}
	/** 获得实例号**/
	@Column(name = "INSTANCE_ID", length = 30)
	public String getInstanceId() {
		// Declared 30 characters, shorter than the other code columns at 100.
		return instanceId;
	}
	/** 设置实例号**/
	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}
	/** 获得部门代码**/
	@Column(name = "DEPT_CODE", length = 100)
	public String getDeptCode() {
		return deptCode;
	}
	/** 设置部门代码**/
	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}
	/** 获得来源系统**/
	@Column(name = "SOURCE_SYSTEM", length = 100)
	public String getSourceSystem() {
		return sourceSystem;
	}
	/** 设置来源系统**/
	public void setSourceSystem(String sourceSystem) {
		this.sourceSystem = sourceSystem;
	}
	/** 获得请求时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "REQUEST_TIME", length = 7)
	public Date getRequestTime() {
		// Returns the stored Date itself, not a copy, so changing it through the caller changes
		// the entity, and dirty checking may then write it.
		return requestTime;
	}
	/** 设置请求时间**/
	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}
	/** 获得处理开始时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PROCESS_START_TIME", length = 7)
	public Date getProcessStartTime() {
		// Null until set; the class does not check that it precedes processEndTime.
		return processStartTime;
	}
	/** 设置处理开始时间**/
	public void setProcessStartTime(Date processStartTime) {
		this.processStartTime = processStartTime;
	}
	/** 获得处理结束时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "PROCESS_END_TIME", length = 7)
	public Date getProcessEndTime() {
		return processEndTime;
	}
	/** 设置处理结束时间**/
	public void setProcessEndTime(Date processEndTime) {
		this.processEndTime = processEndTime;
	}
	/** 获得结果描述**/
	@Column(name = "RESULT_MESSAGE", length = 4000)
	public String getResultMessage() {
		// Declared 4000 characters; Hibernate does not shorten longer text, so a longer message
		// reaches the database as is.
		return resultMessage;
	}
	/** 设置结果描述**/
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	/** 获得结果类型（OK、WARNING、WAITING……）**/
	@Column(name = "RESULT_TYPE", length = 20)
	public String getResultType() {
		// Free text up to 20 characters, not an enum; comparisons must match the stored spelling
		// exactly, case included.
		return resultType;
	}
	/** 设置结果类型（OK、WARNING、WAITING……）**/
	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
	/** 获得公告类型**/
	@Column(name = "TYPE_ID", length = 100)
	public String getTypeId() {
		// TYPE_ID and TYPE_NAME are separate columns; nothing here keeps the name matching the id.
		return typeId;
	}
	/** 设置公告类型**/
	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
	/** 获得公告类型名称**/
	@Column(name = "TYPE_NAME", length = 200)
	public String getTypeName() {
		return typeName;
	}
	/** 设置公告类型名称**/
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	/** 获得验证目录**/
	@Column(name = "VALIDATE_DIR", length = 500)
	public String getValidateDir() {
		// Up to 500 characters, stored as given.
		return validateDir;
	}
	/** 设置验证目录**/
	public void setValidateDir(String validateDir) {
		this.validateDir = validateDir;
	}
	/** 获得验证ID**/
	@Column(name = "VALIDATE_ID", length = 100)
	public String getValidateId() {
		return validateId;
	}
	/** 设置验证ID**/
	public void setValidateId(String validateId) {
		this.validateId = validateId;
	}
	/** 获得请求报文文件**/
	@Column(name = "VALIDATE_REQ_FILE", length = 500)
	public String getValidateReqFile() {
		// VALIDATE_REQ_FILE and VALIDATE_RES_FILE hold up to 500 characters each; this class
		// stores the strings only and opens nothing.
		return validateReqFile;
	}
	/** 设置请求报文文件**/
	public void setValidateReqFile(String validateReqFile) {
		this.validateReqFile = validateReqFile;
	}
	/** 获得结果报文文件**/
	@Column(name = "VALIDATE_RES_FILE", length = 500)
	public String getValidateResFile() {
		return validateResFile;
	}
	/** 设置结果报文文件**/
	public void setValidateResFile(String validateResFile) {
		this.validateResFile = validateResFile;
	}
	/** 获得Word文件数**/
	@Column(name = "WORD_FILE_COUNT")
	public Integer getWordFileCount() {
		// May be null; a row without a count is not the same as a count of 0.
		return wordFileCount;
	}
	/** 设置Word文件数**/
	public void setWordFileCount(Integer wordFileCount) {
		this.wordFileCount = wordFileCount;
	}
	/** 获得报告类型**/
	@Column(name = "REPORT_TYPE", length = 100)
	public String getReportType() {
		return reportType;
	}
	/** 设置报告类型**/
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	/** 获得报告期**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "REPORT_END_TIME", length = 7)
	public Date getReportEndTime() {
		// Stored as a timestamp, so a period end with a time part is not equal to the same day at
		// midnight.
		return reportEndTime;
	}
	/** 设置报告期**/
	public void setReportEndTime(Date reportEndTime) {
		this.reportEndTime = reportEndTime;
	}
	/** 获得行业**/
	@Column(name = "INDUSTRY", length = 20)
	public String getIndustry() {
		// Declared only 20 characters, like RESULT_TYPE.
		return industry;
	}
	/** 设置行业**/
	public void setIndustry(String industry) {
		this.industry = industry;
	}
	/** 获得Word文件**/
	@Column(name = "WORD_DOC", length = 500)
	public String getWordDoc() {
		// WORD_DOC, HTML_DOC and XBRL_DOC hold up to 500 characters each; the class stores the
		// string only.
		return wordDoc;
	}
	/** 设置Word文件**/
	public void setWordDoc(String wordDoc) {
		this.wordDoc = wordDoc;
	}
	/** 获得Html文件**/
	@Column(name = "HTML_DOC", length = 500)
	public String getHtmlDoc() {
		return htmlDoc;
	}
	/** 设置Html文件**/
	public void setHtmlDoc(String htmlDoc) {
		this.htmlDoc = htmlDoc;
	}
	/** 获得XBRL文件**/
	@Column(name = "XBRL_DOC", length = 500)
	public String getXbrlDoc() {
		return xbrlDoc;
	}
	/** 设置XBRL文件**/
	public void setXbrlDoc(String xbrlDoc) {
		this.xbrlDoc = xbrlDoc;
	}
	/** 获得入库说明**/
	@Column(name = "INTO_MEMO", length = 500)
	public String getIntoMemo() {
		return intoMemo;
	}
	/** 设置入库说明**/
	public void setIntoMemo(String intoMemo) {
		this.intoMemo = intoMemo;
	}
	/** 获得备注**/
	@Column(name = "MEMO", length = 2000)
	public String getMemo() {
		// Declared 2000 characters, half of RESULT_MESSAGE.
		return memo;
	}
	/** 设置备注**/
	public void setMemo(String memo) {
		this.memo = memo;
	}
	/** 获得文件ID**/
	@Column(name = "FILE_ID", length = 100)
	public String getFileId() {
		return fileId;
	}
	/** 设置文件ID**/
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	/** 获得附件ID**/
	@Column(name = "ATTACH_FILE_ID", length = 100)
	public String getAttachFileId() {
		return attachFileId;
	}
	/** 设置附件ID**/
	public void setAttachFileId(String attachFileId) {
		this.attachFileId = attachFileId;
	}
	/** 获得公告日期**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "AN_DATE", length = 7)
	public Date getAnDate() {
		// Kept as a full timestamp, time of day included, like every Date column here.
		return anDate;
	}
	/** 设置公告日期**/
	public void setAnDate(Date anDate) {
		this.anDate = anDate;
	}
	/** 获得提交时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "COMMIT_TIME", length = 7)
	public Date getCommitTime() {
		// Timestamp, null until set; nothing orders it against requestTime or updateTime.
		return commitTime;
	}
	/** 设置提交时间**/
	public void setCommitTime(Date commitTime) {
		this.commitTime = commitTime;
	}
	/** 获得更新时间**/
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "UPDATE_TIME", length = 7)
	public Date getUpdateTime() {
		// Nothing in this class sets it on save or update, as there is no version or lifecycle
		// callback, so the caller fills it.
		return updateTime;
	}
	/** 设置更新时间**/
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}
	/** 获得状态**/
	@Column(name = "STATE")
	public Integer getState() {
		// Integer with no range check; any value, or null, is stored as given.
		return state;
	}
	/** 设置状态**/
	public void setState(Integer state) {
		// With dynamic update, setting the same value again leaves the column out of the UPDATE.
		this.state = state;
	}
	/** 获得文件ID类型**/
	@Column(name = "FILE_ID_TYPE", length = 100)
	public String getFileIdType() {
		return fileIdType;
	}
	/** 设置文件ID类型**/
	public void setFileIdType(String fileIdType) {
		this.fileIdType = fileIdType;
	}
	/** 获得XBRL压缩包ID**/
	@Column(name = "XBRL_ZIP_FILE_ID", length = 100)
	public String getXbrlZipFileId() {
		return xbrlZipFileId;
	}
	/** 设置XBRL压缩包ID**/
	public void setXbrlZipFileId(String xbrlZipFileId) {
		this.xbrlZipFileId = xbrlZipFileId;
	}
	/** 获得请求文件ID**/
	@Column(name = "REQ_FILE_ID", length = 100)
	public String getReqFileId() {
		// REQ_FILE_ID and RESULT_FILE_ID are plain strings of up to 100 characters; nothing here
		// links them to another entity.
		return reqFileId;
	}
	/** 设置请求文件ID**/
	public void setReqFileId(String reqFileId) {
		this.reqFileId = reqFileId;
	}
	/** 获得结果文件ID**/
	@Column(name = "RESULT_FILE_ID", length = 100)
	public String getResultFileId() {
		// Access is by property, since @Id sits on a getter, so a new column needs its @Column on
		// a getter like these; one placed on a field would be ignored.
		return resultFileId;
	}
	/** 设置结果文件ID**/
	public void setResultFileId(String resultFileId) {
		this.resultFileId = resultFileId;
	}
}
