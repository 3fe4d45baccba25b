/*
 * JPA entity for one report in cr_report. It holds the template (joined by template_id), company
 * id and stock code, report_mark_date, a numeric status code kept as a string, the completion
 * ratio, the creator (joined SysUser), password settings, action type, flag, submission count and
 * error text. Several values are derived and not stored. Status text and status text class are
 * cached after the first read. An action code is mapped from the status. A PasswdToken is built
 * from the password fields and cached until setPwd, setPwdType or setUserPwd clears it. Template
 * paths sit under SystemConfig's report home, and the regulator is taken from the template's
 * appKey.
 */
package net.obsavex.cloud.word.model.report;

import java.io.File;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.util.ReportUtil;
import net.obsavex.cloud.word.util.StringUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.context.annotation.Lazy;

/**
 * Report
 * 
 * 
 */
@Entity
@Table(name = "cr_report", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrReport {

	private String reportId; // PK
	private CrTemplate template; // 模板ID
	private String compId; // 公司ID 上市公司CODE 编号
	private Date endDate; // 报告期间
	private String status; // 状态
	private int completeRatio; // 完成比例
	private String name; // 报表名称
	private Date createDate; // 创建时间
	private SysUser createUser; // 创建用户
	private String principalUser; // 负责人

	private String bulletinNo;

	private Integer pwdType; // 0:无加密 1:自设密码 2:用户密码

	private String pwd;
	
	private String reportType;
	
	private String taskId;

	public CrReport() {

	}

	public CrReport(String id, String reportName, String reportType) {
		this.reportId = id;
		this.name = reportName;
		this.reportType = reportType;
	}

    /**
     * Leaves completeRatio at 0 and the template, name and status null.
     */
    public CrReport(String reportId, String compId, String stockCode, String reportType, Date reportMarkDate) {
		this.reportId = reportId;
		this.compId = compId;
		this.stockCode = stockCode;
		this.reportType = reportType;
		this.endDate = reportMarkDate;
	}

    public CrReport(String reportId, String compId, String stockCode, String reportType, Date reportMarkDate,
                    Integer actionType, String bulletinNo, Integer completeRatio, Date createDate, String defaultScale,
                    String errorInfo, String flag, String name, String principalUser, String pwd, Integer pwdType,
                    String comment, Integer reportTimes, String status, String taskId, CrTemplate templateId) {
        this.reportId = reportId;
        this.compId = compId;
        this.stockCode = stockCode;
        this.reportType = reportType;
        this.endDate = reportMarkDate;
        this.actionType = actionType;
        this.bulletinNo = bulletinNo;
        // The field is a primitive int, so a null ratio is stored as 0 instead of failing on
        // unboxing.
        this.completeRatio = completeRatio == null ? 0 : completeRatio;
        this.createDate = createDate;
        this.defaultScale = defaultScale;
        this.errorInfo = errorInfo;
        this.flag = flag;
        this.name = name;
        this.principalUser = principalUser;
        this.pwd = pwd;
        this.pwdType = pwdType;
        this.comment = comment;
        this.reportTimes = reportTimes;
        this.status = status;
        this.taskId = taskId;
        this.template = templateId;
    }

	@Id
	@Column(name = "report_id", unique = true, nullable = false)
	public String getId() {
		return reportId;
	}

	public void setId(String id) {
		this.reportId = id;
	}

	@OneToOne
	@JoinColumn(name = "template_id")
	@Lazy
	public CrTemplate getTemplateId() {
		return this.template;
	}

	public void setTemplateId(CrTemplate templateId) {
		this.template = templateId;
	}

	@Column(name = "comp_id")
	public String getCompId() {
		return compId;
	}

	public void setCompId(String compId) {
		this.compId = compId;
	}

	@Column(name = "stock_code", length = 30)
	public String getStockCode() {
		return stockCode;
	}

	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	@Temporal(TemporalType.DATE)
	@Column(name = "report_mark_date")
	public Date getEndDate() {
		return this.endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Column(name = "status")
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Column(name = "complete_ratio")
	public int getCompleteRatio() {
		return this.completeRatio;
	}

	public void setCompleteRatio(int completeRatio) {
		this.completeRatio = completeRatio;
	}

	/**
	 * Cache for getStatusText: filled on first read and not cleared by setStatus.
	 */
	@Transient
	private String statusText;
	@Transient
	private String statusLabel;

	@Transient
	public String getStatusText() {
		// Parses status with Integer.parseInt before the lookup, so a null or non-numeric status
		// throws NumberFormatException here. Once filled, the cached label is returned even after
		// the status changes.
		if (StringUtils.isEmpty(statusText)) {
			statusText = StringUtil.getReportStatusText(Integer.parseInt(status));
		}
		return statusText;
	}

	@Column(name = "report_name")
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Temporal(TemporalType.DATE)
	@Column(name = "create_date")
	public Date getCreateDate() {
		return this.createDate;
	}

	public void setCreateDate(Date date) {
		this.createDate = date;
	}

	@OneToOne
	@JoinColumn(name = "create_user")
	public SysUser getCreateUser() {
		return this.createUser;
	}

	public void setCreateUser(SysUser createUser) {
		this.createUser = createUser;
	}

	@Column(name = "principal_user")
	public String getPrincipalUser() {
		return this.principalUser;
	}

	public void setPrincipalUser(String principalUser) {
		this.principalUser = principalUser;
	}

	@Column(name = "bulletin_no")
	public String getBulletinNo() {
		return this.bulletinNo;
	}

	public void setBulletinNo(String bulletinno) {
		this.bulletinNo = bulletinno;
	}

	@Transient
	private String statusTextClass;

	@Transient
	public String getStatusTextClass() {
		// Same caching as getStatusText, but the raw status string is passed on without parsing.
		if (StringUtils.isEmpty(statusTextClass)) {
			statusTextClass = StringUtil.getReportStatusTextClass(status);
		}
		return statusTextClass;
	}

	@Transient
	public int getAction() {
		// Maps the status code to an action code: "0", "1", "5" and "7" give 1; "2" gives 2; "3"
		// gives 3; "4", "6" and "8" give 4; anything else gives 0. For example, status "6" returns
		// 4. A null status throws NullPointerException at the first equals call.
		int i = 0;
		if (getStatus().equals("0") || getStatus().equals("1")) {
			i = 1;
		} else if (getStatus().equals("2")) {
			i = 2;
		} else if (getStatus().equals("3")) {
			i = 3;
		} else if (getStatus().equals("4")) {
			i = 4;
		} else if (getStatus().equals("5")) {
			i = 1;
		} else if (getStatus().equals("6")) {
			i = 4;
		} else if (getStatus().equals("7")) {
			i = 1;
		} else if (getStatus().equals("8")) {
			i = 4;
		}
		return i;
	}

	@Column(name = "pwd")
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
		// Dropping the cached token makes the next createPasswdToken rebuild it with the new
		// value. setPwdType and setUserPwd do the same.
		if (passwdToken != null)
			passwdToken = null;
	}

	@Column(name = "pwd_type")
	public Integer getPwdType() {
		return pwdType;
	}

	public void setPwdType(Integer pwdType) {
		this.pwdType = pwdType;
		if (passwdToken != null)
			passwdToken = null;
	}

	@Transient
	public boolean isUserPwd() {
		// True only for type 2, and a null type counts as false.
		if (this.pwdType != null && pwdType.intValue() == 2)
			return true;
		return false;
	}

	@Transient
	private PasswdToken passwdToken;

	@Transient
	public PasswdToken createPasswdToken() {
		// Built once and reused until one of the three password setters clears it. A null type
		// gives type 0 with no password set, and type 1 uses the stored pwd. Every other type,
		// including 0 and 2, takes userPwd. For example, type 2 yields a token of type 2 carrying
		// whatever userPwd holds at that moment.
		if (passwdToken == null) {
			DefaultPasswdToken token = new DefaultPasswdToken();
			if (getPwdType() == null) {
				token.setPwdType(0);
			} else {
				token.setPwdType(getPwdType());
				if (getPwdType().intValue() == 1) {
					token.setPwd(getPwd());
				} else {
					token.setPwd(getUserPwd());
				}
			}
			this.passwdToken = token;
		}
		return passwdToken;
	}

	/**
	 * Not persisted. Callers set it before createPasswdToken whenever the type is not 1, since
	 * otherwise the token carries null.
	 */
	@Transient
	private String userPwd;

	@Transient
	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
		if (passwdToken != null)
			passwdToken = null;
	}

	/**
	 * Copies from cr, not from this instance, into a new CrReportVO, and a null cr yields an empty
	 * VO. Only the listed fields are copied, so stock code, report type, password settings and the
	 * other columns stay unset. Reading getStatusText here also fills cr's label cache and can
	 * throw for a non-numeric status.
	 */
	public CrReportVO clone(CrReport cr) {
		CrReportVO crVO = new CrReportVO();
		if (cr != null) {
			crVO.setCompId(cr.getCompId());
			crVO.setCompleteRatio(cr.getCompleteRatio());
			crVO.setCreateDate(cr.getCreateDate());
			crVO.setCreateUser(cr.getCreateUser());
			crVO.setEndDate(cr.getEndDate());
			crVO.setId(cr.getId());
			crVO.setName(cr.getName());
			crVO.setPrincipalUser(cr.getPrincipalUser());
			crVO.setStatus(cr.getStatus());
			crVO.setStatusText(cr.getStatusText());
			crVO.setStatusTextClass(cr.getStatusTextClass());
			crVO.setTemplateId(cr.getTemplateId());
			crVO.setTaskId(cr.getTaskId());
		}
		return crVO;
	}

	@Column(name = "report_type")
	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	
	@Column(name = "task_id")
	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	@Column(name="default_scale", length=10)
	public String getDefaultScale() {
		return defaultScale;
	}

	public void setDefaultScale(String defaultScale) {
		this.defaultScale = defaultScale;
	}
	
	@Column(name="error_info")
	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	@Column(name="report_times")
	public Integer getReportTimes() {
		return reportTimes;
	}

	public void setReportTimes(Integer reportTimes) {
		this.reportTimes = reportTimes;
	}
	@Column(name="report_comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}


	/**
	 * These fields sit below the methods but are mapped through the getters above, so their
	 * placement has no effect on the mapping.
	 */
	private String stockCode;
	private String defaultScale;// 默认精度
	private Integer reportTimes;// 报送次数
	private String comment;// 备注
	
	private String errorInfo;//error info
	
	private Integer actionType;// 发送状态
	private String flag;// 上传状态

	@Column(name="action_type")
	public Integer getActionType() {
		return actionType;
	}

	public void setActionType(Integer actionType) {
		this.actionType = actionType;
	}

	@Column(name="flag")
	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}


	@Transient
	public String getTemplatePath(CrTemplate _template) {
		// A null argument falls back to this report's own template. The result is report home,
		// separator, template relative path and a trailing separator. For example, home /data and
		// relative path t1 give /data/t1/ on Unix-like systems.
		CrTemplate t = _template;
		if (t == null)
			t = getTemplateId();
		return new StringBuilder(String.valueOf(SystemConfig.getReportHome())).append(File.separator).append(t.getRelativePath()).append(File.separator).toString();
	}

	/**
	 * 获取报表数据根目录
	 */

	@Transient
	public String getDataPath(int _templateId) {
		return ReportUtil.getDataPath(this);
	}

	@Transient
	public String getTemplatePath(int _templateId) {
		// Builds the same path as getTemplatePath(CrTemplate) from this report's own template, so
		// a null template throws NullPointerException.
		return new StringBuilder(String.valueOf(SystemConfig.getReportHome())).append(File.separator).append(this.getTemplateId().getRelativePath()).append(File.separator).toString();
	}
	
	@Transient
	public String getRegulator(){
		// Returns the part of the template's appKey before the first '|', or null when the
		// template or appKey is null. Commons Lang split skips empty tokens, so "A|B" gives "A"
		// while "|B" gives "B".
		CrTemplate t = getTemplateId();
		if (t != null) {
			String appkey = t.getAppKey();
			String[] s = StringUtils.split(appkey, '|');
			if (s != null && s.length > 0)
				return s[0];
		}
		return null;
	}
}
