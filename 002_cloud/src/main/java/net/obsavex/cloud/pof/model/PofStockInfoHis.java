/*
 * Maps rows of pof_stock_info_his with the same column names and types as the matching subset of
 * PofStockInfo. It leaves out fund code, type, capital, data source and the other extra columns,
 * and it has no derived logic. Every getter returns its field unchanged and every setter stores
 * its argument. Property access applies because @Id is on getStockCode. DynamicInsert and
 * DynamicUpdate limit writes to non-null or changed columns.
 */
package net.obsavex.cloud.pof.model;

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
 * 	基金历史表
 *
 */
@Entity
@Table(name = "pof_stock_info_his", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class PofStockInfoHis  {
	/**
	 * These fields match PofStockInfo one for one where they exist. The two classes share no base
	 * type and no copy method, so moving data between them goes through each getter and setter
	 * pair.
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
	/**
	 * This field is declared last but is mapped like any other column. Field order has no effect,
	 * since the mapping comes from the getters.
	 */
	private String fundAdvistor;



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
	 * 基金清算日期
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "liquidated_date", length = 7)
	public Date getLiquidatedDate() {
		// This is the same liquidation column as in the live table. The class has no isClosed
		// check, so any comparison with a report date is left to the caller.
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
	 * stock_code is the key here too, unique and non-null, so the table holds at most one row per
	 * stock code. Saving a second record with the same code touches that row rather than adding a
	 * new one.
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
		return this.funOperation;
	}

	/**
	 * As in PofStockInfo, the property is funOperation, taken from the getter name, while the
	 * column is fund_operation.
	 */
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
		return modifyDate;
	}
	
	/**
	 * The column is mapped as TIMESTAMP, so the time of day is stored along with the date.
	 */
	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
	
}
