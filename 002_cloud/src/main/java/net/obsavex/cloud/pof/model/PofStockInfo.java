/*
 * Maps one fund record in the pof_stock_info table to a JPA entity through Hibernate, keyed by
 * stock code. The @Id annotation sits on a getter, so the mapping uses property access: Hibernate
 * reads and writes each column through its getter and setter pair rather than through the fields.
 * DynamicInsert and DynamicUpdate make Hibernate write only non-null columns on insert and only
 * changed columns on update. Two members hold logic. getDataFrom replaces the stored source with a
 * global setting whenever that setting is non-empty, and isClosed compares a report date with the
 * liquidation date.
 */
package net.obsavex.cloud.pof.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import net.obsavex.cloud.word.util.TimerTaskConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 	基金表
 *
 */
@Entity
@Table(name = "pof_stock_info", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofStockInfo  {
	/**
	 * Backing fields for the mapped properties carry no annotations, because the mapping is read
	 * from the getters. Every one is a reference type and may be null, and DynamicInsert then
	 * leaves a null column out of the insert statement.
	 */
	private String stockCode;
	private String companyId;
	private Date fundEnddate;
	private String fundName;
	private String funOperation;
	private Date fundStartdate;
	private String fundTrustee;
	private String fundType;
	private String investmentStrategy;
	private String investmentTarget;
	private String perfComparisonBench;
	private String riskReturnFeatures;
	private String trusteeId;
	private String contractUrl;
	private String existsFlag;
	private Date modifyDate;
	private Date liquidatedDate;
	private Date lastRecDate;
	private String fundCode;
	private Integer type;
	private String manageType;
	/**
	 * A Float keeps about seven significant digits, so a fund size set here is held at that
	 * precision when Hibernate writes fund_capital.
	 */
	private Float fundCapital;
	/**
	 * The contract date is kept as free text of up to 200 characters, not as a Date. It is stored
	 * exactly as supplied, and no date parsing or date ordering applies to it.
	 */
	private String contractDate;
	private String fof;
	private String detailType;
	private String fundAdvistor;
	private String organizeType;
	private Integer fundMark; // 基金标记
	private Date passDate;
	private String dataFrom;

	/**
	 * 基金规模
	 */
	@Column(name="fund_capital")
	public Float getFundCapital() {
		return fundCapital;
	}
	public void setFundCapital(Float fundCapital) {
		this.fundCapital = fundCapital;
	}

	/**
	 *	基金管理方式
	 */
	@Column(name="manage_type")
	public String getManageType() {
		return manageType;
	}

	/**
	 * 数据来源，配置了 TimerTaskConfigUtil.TRANS_FORM 时以其为准
	 */
	@Column(name="data_from", length=10)
	public String getDataFrom() {
		// StringUtils.isEmpty treats null and the empty string alike, so only a non-empty
		// TRANS_FORM wins over the field. Hibernate reads columns through this getter, so that
		// value is also what gets written to data_from. Example: the field holds X and TRANS_FORM
		// holds Y, so both the getter and the saved row give Y.
		if(!StringUtils.isEmpty(TimerTaskConfigUtil.TRANS_FORM)){
			return TimerTaskConfigUtil.TRANS_FORM;
		}

		// The value given to setDataFrom, or loaded from the row, comes back only when no global
		// setting is present.
		return dataFrom;
	}

	/**
	 * The field keeps its value even while TRANS_FORM is set, and the getter returns it again once
	 * that setting becomes empty.
	 */
	public void setDataFrom(String t){
		dataFrom = t;
	}
	
	public void setManageType(String manageType) {
		this.manageType = manageType;
	}

	/**
	 * 基金投资顾问
	 */
	@Column(name="fund_advistor", length=200)
	public String getFundAdvistor() {
		return fundAdvistor;
	}

	public void setFundAdvistor(String fundAdvistor) {
		this.fundAdvistor = fundAdvistor;
	}

	/**
	 *	是否fof
	 */
	@Column(name="fof", length=50)
	public String getFof() {
		return fof;
	}
	
	public void setFof(String fof) {
		this.fof = fof;
	}

	/**
	 *	基金细分类型 
	 */
	@Column(name="detail_type", length=100)
	public String getDetailType() {
		return detailType;
	}
	
	public void setDetailType(String detailType) {
		this.detailType = detailType;
	}

	/**
	 *	基金合同日期
	 */
	@Column(name="contract_date", length=200)
	public String getContractDate() {
		return contractDate;
	}
	
	public void setContractDate(String contractDate) {
		this.contractDate = contractDate;
	}

	/**
	 * @return the lastRecDate
	 */
	@Column(name="last_rec_date")
	public Date getLastRecDate() {
		return lastRecDate;
	}
	
	/**
	 * @param lastRecDate the lastRecDate to set
	 */
	public void setLastRecDate(Date lastRecDate) {
		this.lastRecDate = lastRecDate;
	}

	/**
	 * 基金清算日期
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "liquidated_date", length = 7)
	public Date getLiquidatedDate() {
		// isClosed also reads this field, and a null here means the fund counts as open for every
		// report date.
		return liquidatedDate;
	}
	
	public void setLiquidatedDate(Date liquidatedDate) {
		this.liquidatedDate = liquidatedDate;
	}

	/**
	 * 基金单位代码
	 */
	@Id
	@Column(name = "stock_code", unique = true, nullable = false, length = 36)
	public String getStockCode() {
		return stockCode;
	}

	/**
	 * The stock code is the primary key: non-null, unique and at most 36 characters. Assign it
	 * before the first save, because Hibernate does not allow the identifier of a managed instance
	 * to change.
	 */
	public void setStockCode(String stockCode) {
		this.stockCode = stockCode;
	}

	/**
	 * 公司分类ID
	 */
	@Column(name = "company_id")
	public String getCompanyId() {
		return this.companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * 基金名称
	 */
	@Column(name = "fund_name")
	public String getFundName() {
		return this.fundName;
	}

	public void setFundName(String fundName) {
		this.fundName = fundName;
	}

	/**
	 * 运作方式
	 */
	@Column(name = "fund_operation")
	public String getFunOperation() {
		// The property name comes from this getter, so it is funOperation even though the column
		// is fund_operation. HQL queries must use funOperation.
		return this.funOperation;
	}

	public void setFunOperation(String funOperation) {
		this.funOperation = funOperation;
	}

	/**
	 * 基金类型
	 */
	@Column(name = "fund_type")
	public String getFundType() {
		return this.fundType;
	}

	public void setFundType(String fundType) {
		this.fundType = fundType;
	}

	/**
	 * 投资托管人名称
	 */
	@Column(name = "fund_trustee")
	public String getFundTrustee() {
		return this.fundTrustee;
	}

	public void setFundTrustee(String fundTrustee) {
		this.fundTrustee = fundTrustee;
	}

	/**
	 * 投资托管人ID.
	 */
	@Column(name = "trustee_id")
	public String getTrusteeId() {
		return trusteeId;
	}

	public void setTrusteeId(String trusteeId) {
		this.trusteeId = trusteeId;
	}

	/**
	 * 成立日期
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "fund_startdate", length = 7)
	public Date getFundStartdate() {
		return this.fundStartdate;
	}

	public void setFundStartdate(Date fundStartdate) {
		this.fundStartdate = fundStartdate;
	}

	/**
	 * 到期日期
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "fund_enddate", length = 7)
	public Date getFundEnddate() {
		return this.fundEnddate;
	}

	public void setFundEnddate(Date fundEnddate) {
		this.fundEnddate = fundEnddate;
	}

	/**
	 * 投资目标
	 */
	@Column(name = "investment_target")
	public String getInvestmentTarget() {
		return this.investmentTarget;
	}

	public void setInvestmentTarget(String investmentTarget) {
		this.investmentTarget = investmentTarget;
	}

	/**
	 * 投资策略
	 */
	@Column(name = "investment_strategy")
	public String getInvestmentStrategy() {
		return this.investmentStrategy;
	}

	public void setInvestmentStrategy(String investmentStrategy) {
		this.investmentStrategy = investmentStrategy;
	}

	/**
	 * 比较基准
	 */
	@Column(name = "perf_comparison_bench")
	public String getPerfComparisonBench() {
		return this.perfComparisonBench;
	}

	public void setPerfComparisonBench(String perfComparisonBench) {
		this.perfComparisonBench = perfComparisonBench;
	}

	/**
	 * 风险收益特征
	 */
	@Column(name = "risk_return_features")
	public String getRiskReturnFeatures() {
		return this.riskReturnFeatures;
	}

	public void setRiskReturnFeatures(String riskReturnFeatures) {
		this.riskReturnFeatures = riskReturnFeatures;
	}

	/**
	 * 合同地址
	 */
	@Column(name = "contract_url")
	public String getContractUrl() {
		return this.contractUrl;
	}

	public void setContractUrl(String contractUrl) {
		this.contractUrl = contractUrl;
	}
	/**
	 * 是否存在
	 */
	@Column(name = "exists_flag")
	public String getExistsFlag() {
		return this.existsFlag;
	}

	public void setExistsFlag(String existsFlag) {
		this.existsFlag = existsFlag;
	}
	
	/**
	 * 修改日期
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "modify_date", length = 7)
	public Date getModifyDate() {
		// Like the other Date columns marked TIMESTAMP, this keeps the time of day as well as the
		// date.
		return modifyDate;
	}
	
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	/**
	 * 基金代码
	 */
	@Column(name="fund_code")
	public String getFundCode() {
		return fundCode;
	}
	
	public void setFundCode(String fundCode) {
		this.fundCode = fundCode;
	}

	/**
	 * 类型
	 */
	@Column(name="type")
	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * 报告日期晚于基金清算日期时返回 true；无清算日期时返回 false。
	 */
	@Transient
	public boolean isClosed(Date reportDate) {
		// Without a liquidation date the fund is treated as open and reportDate is never read, so
		// a null reportDate is accepted in this case only.
		if(liquidatedDate == null) {
			return false;
		}
		// Date.after is strict. A report dated exactly at the liquidation instant returns false,
		// and one millisecond later returns true. A null reportDate here throws
		// NullPointerException.
		return reportDate.after(liquidatedDate);
	}

	@Column(name="fund_mark")
	public Integer getFundMark() {
		return fundMark;
	}

	public void setFundMark(Integer fundMark) {
		this.fundMark = fundMark;
	}
	
	/**
	 * 入库日期
	 */
	@Column(name="pass_date")
	public Date getPassDate() {
		return passDate;
	}

	public void setPassDate(Date passDate) {
		this.passDate = passDate;
	}

	/**
	 * 运作状态
	 */
	@Column(name="organize_type")
	public String getOrganizeType() {
		return organizeType;
	}

	public void setOrganizeType(String organizeType) {
		this.organizeType = organizeType;
	}
}
