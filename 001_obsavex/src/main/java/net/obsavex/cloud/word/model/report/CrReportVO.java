/*
 * Unmapped holder for one report: its id, template, company, creator, name, dates, status,
 * progress ratios, audit flag and schedule. Several getters derive values instead of only
 * returning fields. Status text and audit-flag text fall back to StringUtil lookups when no text
 * was set, and the end date also has a string form. The disclosure date is read from the attached
 * schedule, and the apply-back flag is switched on by certain status codes. Setters only store
 * values, so the derived getters reflect whatever state is present when they are read.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.StringUtil;

import org.springframework.util.StringUtils;

public class CrReportVO {
    /**
     * 报表编号
     */
    private String id;

    /**
     * Holds the whole CrTemplate object, not just its id.
     */
    private CrTemplate templateId;

    
    /**
     * 企业编号
     */
    private String compId;
    /**
     * 企业名称
     */
    private String companyName;
    
    private SysUser createUser;
    /**
     * 报表名称
     */
    private String  name;
    /**
     * 创建报表日期
     */
    private Date createDate;
    /**
     * 有效截止日期
     */
    private Date endDate;
    /**
     * 当前状态
     */
    private String status;
    /**
     * 填报完成的百分比
     */
    private int completeRatio;
    /**
     * 已审核数完成的百分比
     */
    private int revCompleteRatio;
    /**
     * 当前状态名称
     */
    private String statusText;
    private String extraText;

   
    /**
     * 公告发布时间
     */
    private String discDate;
    
    /**
     * 已审核百分比
     */
    private int auditCompleteRatio;
    
    
    private String auditOption;
    
    /**
     * 报表标记
     */
    private Integer auditflag;
    
    /**
     * 报表标记文字
     */
    private String auditflagText;
    
    /**
     * 审计状态顯示字段
     */
    private String statusTextClass;
    
    /**
     * 报告审进度表对象
     */
    private CrReportSchedule schedule;
    
    private Date auditTime;
    
    private String  principalUser;
    
    private String stockName;
    private String taskId;
    private String fundType;
    

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getFundType() {
		return fundType;
	}

	public void setFundType(String fundType) {
		this.fundType = fundType;
	}

	/**
     * 报告是否带回的标志,true:带回，false:不带回
     */
    private boolean applyBackflag = false; 
    
	public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CrTemplate getTemplateId() {
        return templateId;
    }

    public void setTemplateId(CrTemplate templateId) {
        this.templateId = templateId;
    }

    public String getCompId() {
        return compId;
    }

    public void setCompId(String compId) {
        this.compId = compId;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCompleteRatio() {
        return completeRatio;
    }

    public void setCompleteRatio(int completeRatio) {
        this.completeRatio = completeRatio;
    }

    public String getStatusText() {
    	// A stored text wins; otherwise the status string is parsed to an Integer, with null or
    	// empty mapped to -1, e.g. status "3" looks up the text for 3. A non-numeric status makes
    	// the Integer constructor throw NumberFormatException.
    	if(StringUtils.isEmpty(statusText))
    		return StringUtil.getReportStatusText(new Integer(StringUtils.isEmpty(status)?"-1":status));
    	return statusText;
    }
    
    public String getDateEnd(){
    	// String view of endDate in yyyy-MM-dd; setDateEnd is the reverse path.
    	return DateUtil.dateToString(endDate, "yyyy-MM-dd");
    }
    public void setDateEnd(String dateEnd){
    	// Parses with the Date(String) constructor, which follows Date.parse rules and throws
    	// IllegalArgumentException on text it cannot read.
    	this.endDate = new Date(dateEnd);
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

	public int getRevCompleteRatio() {
		return revCompleteRatio;
	}

	public void setRevCompleteRatio(int revCompleteRatio) {
		this.revCompleteRatio = revCompleteRatio;
	}

	public int getAuditCompleteRatio() {
		return auditCompleteRatio;
	}

	public void setAuditCompleteRatio(int auditCompleteRatio) {
		this.auditCompleteRatio = auditCompleteRatio;
	}
	
	public String getAuditOption() {
		return auditOption;
	}

	public void setAuditOption(String auditOption) {
		this.auditOption = auditOption;
	}

	public String getAuditflagText() {
		// An explicitly set text wins; otherwise the text comes from StringUtil.getAuditflagText
		// for the current flag, which may be null.
		if(StringUtils.isEmpty(auditflagText))
		{
			return StringUtil.getAuditflagText(auditflag);
		}
		return auditflagText;
	}

	public void setAuditflagText(String auditflagText) {
		this.auditflagText = auditflagText;
	}

	public Integer getAuditflag() {
		return auditflag;
	}

	public void setAuditflag(Integer auditflag) {
		this.auditflag = auditflag;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDiscDate() {
		// Derived from the attached schedule's disclosure date, formatted as yyyy-MM-dd; with no
		// schedule the result is an empty string.
		if(this.schedule==null)
			return "";
		return DateUtil.dateToString(this.schedule.getDiscDate(), "yyyy-MM-dd");
	}

	public void setDiscDate(String discDate) {
		this.discDate = discDate;
	}

	public CrReportSchedule getSchedule() {
		return schedule;
	}

	public void setSchedule(CrReportSchedule schedule) {
		this.schedule = schedule;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SysUser getCreateUser() {
		return createUser;
	}

	public void setCreateUser(SysUser createUser) {
		this.createUser = createUser;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getStatusTextClass() {
		return statusTextClass;
	}

	public void setStatusTextClass(String statusTextClass) {
		this.statusTextClass = statusTextClass;
	}

	public Date getAuditTime() {
		return auditTime;
	}

	public void setAuditTime(Date auditTime) {
		this.auditTime = auditTime;
	}

	public String getPrincipalUser() {
		return principalUser;
	}

	public void setPrincipalUser(String principalUser) {
		this.principalUser = principalUser;
	}

	public String getStockName() {
		return stockName;
	}

	public void setStockName(String stockName) {
		this.stockName = stockName;
	}

	public boolean isApplyBackflag()
	{
		// Reading this can change state: status "4" or "8" sets the flag to true, and it then
		// stays true even if the status later changes; any other status, e.g. "2", returns
		// whatever was last set, false by default.
		if(!StringUtils.isEmpty(this.status))
		{
			if ("4".equals(this.status))
			{
	            this.setApplyBackflag(true);
	        }
			else if ("8".equals(this.status))
			{
	            this.setApplyBackflag(true);
	        }
		}
		return applyBackflag;
	}

	public void setApplyBackflag(boolean applyBackflag)
	{
		this.applyBackflag = applyBackflag;
	}
	
	
	

}
