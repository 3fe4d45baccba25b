/*
 * Detailed profile of a company stored in cr_company_info, one row per comp_id. Most columns are
 * strings, plus two timestamps and one integer. All mapping sits on the getters, so Hibernate uses
 * property access and the fields themselves carry no annotations. Dynamic insert and update keep
 * null or unchanged columns out of the generated SQL. No relation to CrCompany is declared; the
 * two only share the comp_id column name and length.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

@Entity
@Table(name = "cr_company_info", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrCompanyInfo implements Serializable {
	/**
	 * Kept fixed so serialized instances stay readable after compatible edits to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String id;

	private Date andate;

	private String companyNamec;

	private String companyNamee;

	private String legalpersonName;

	private String registerAddc;

	private String officeAddc;

	private String financialInstitute;

	private String signCpaName;

	private String financialInstAddc;

	private String secName;

	private String secOtel;

	private String secOfax;

	private String secEmail;

	private String compWebsite;

	private String contactAddc;

	private String contactAddzip;

	private String disclosureWebsite;

	private String creationVenue;

	private String placeComeIntoMarket;

	private Date listDate;

	private String industry;

	private String mainBusiness;

	private String tradeMode;

	private Integer stocksT;

	private String ctrlShareholder;

	private String actualCtrler;

	private String lawFirm;

	private String compLeader;

	private String compCfo;

	private String financialManager;

	private String companyShortc;

	private String neeqCode;

	public CrCompanyInfo() {
	}

	/**
	 * Assigned key with no generator: callers set comp_id, up to 36 characters, before saving.
	 */
	@Id
	@Column(name = "comp_id", unique = true, nullable = false, length = 36)
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Stored as a full timestamp, so the time of day is kept along with the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "andate", length = 7)
	public Date getAndate() {
		return this.andate;
	}

	public void setAndate(Date andate) {
		this.andate = andate;
	}

	@Column(name = "company_namec")
	public String getCompanyNamec() {
		return this.companyNamec;
	}

	public void setCompanyNamec(String companyNamec) {
		this.companyNamec = companyNamec;
	}

	@Column(name = "company_namee")
	public String getCompanyNamee() {
		return this.companyNamee;
	}

	public void setCompanyNamee(String companyNamee) {
		this.companyNamee = companyNamee;
	}

	@Column(name = "legalperson_name")
	public String getLegalpersonName() {
		return this.legalpersonName;
	}

	public void setLegalpersonName(String legalpersonName) {
		this.legalpersonName = legalpersonName;
	}

	@Column(name = "register_addc")
	public String getRegisterAddc() {
		return this.registerAddc;
	}

	public void setRegisterAddc(String registerAddc) {
		this.registerAddc = registerAddc;
	}

	@Column(name = "office_addc")
	public String getOfficeAddc() {
		return this.officeAddc;
	}

	public void setOfficeAddc(String officeAddc) {
		this.officeAddc = officeAddc;
	}

	@Column(name = "financial_institute")
	public String getFinancialInstitute() {
		return this.financialInstitute;
	}

	public void setFinancialInstitute(String financialInstitute) {
		this.financialInstitute = financialInstitute;
	}

	@Column(name = "sign_cpa_name")
	public String getSignCpaName() {
		return this.signCpaName;
	}

	public void setSignCpaName(String signCpaName) {
		this.signCpaName = signCpaName;
	}

	@Column(name = "financial_inst_addc")
	public String getFinancialInstAddc() {
		return this.financialInstAddc;
	}

	public void setFinancialInstAddc(String financialInstAddc) {
		this.financialInstAddc = financialInstAddc;
	}

	@Column(name = "sec_name")
	public String getSecName() {
		return this.secName;
	}

	public void setSecName(String secName) {
		this.secName = secName;
	}

	@Column(name = "sec_otel")
	public String getSecOtel() {
		return this.secOtel;
	}

	public void setSecOtel(String secOtel) {
		this.secOtel = secOtel;
	}

	@Column(name = "sec_ofax")
	public String getSecOfax() {
		return this.secOfax;
	}

	public void setSecOfax(String secOfax) {
		this.secOfax = secOfax;
	}

	@Column(name = "sec_email")
	public String getSecEmail() {
		return this.secEmail;
	}

	public void setSecEmail(String secEmail) {
		this.secEmail = secEmail;
	}

	@Column(name = "comp_website")
	public String getCompWebsite() {
		return this.compWebsite;
	}

	public void setCompWebsite(String compWebsite) {
		this.compWebsite = compWebsite;
	}

	@Column(name = "contact_addc")
	public String getContactAddc() {
		return this.contactAddc;
	}

	public void setContactAddc(String contactAddc) {
		this.contactAddc = contactAddc;
	}

	@Column(name = "contact_addzip")
	public String getContactAddzip() {
		return this.contactAddzip;
	}

	public void setContactAddzip(String contactAddzip) {
		this.contactAddzip = contactAddzip;
	}

	@Column(name = "disclosure_website")
	public String getDisclosureWebsite() {
		return this.disclosureWebsite;
	}

	public void setDisclosureWebsite(String disclosureWebsite) {
		this.disclosureWebsite = disclosureWebsite;
	}

	@Column(name = "creation_venue")
	public String getCreationVenue() {
		return this.creationVenue;
	}

	public void setCreationVenue(String creationVenue) {
		this.creationVenue = creationVenue;
	}

	@Column(name = "place_come_into_market")
	public String getPlaceComeIntoMarket() {
		return this.placeComeIntoMarket;
	}

	public void setPlaceComeIntoMarket(String placeComeIntoMarket) {
		this.placeComeIntoMarket = placeComeIntoMarket;
	}

	/**
	 * Also a timestamp column, like andate.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "list_date", length = 7)
	public Date getListDate() {
		return this.listDate;
	}

	public void setListDate(Date listDate) {
		this.listDate = listDate;
	}

	@Column(name = "industry")
	public String getIndustry() {
		return this.industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	@Column(name = "main_business")
	public String getMainBusiness() {
		return this.mainBusiness;
	}

	public void setMainBusiness(String mainBusiness) {
		this.mainBusiness = mainBusiness;
	}

	@Column(name = "trade_mode")
	public String getTradeMode() {
		return this.tradeMode;
	}

	public void setTradeMode(String tradeMode) {
		this.tradeMode = tradeMode;
	}

	/**
	 * Boxed Integer, so a missing value stays null rather than becoming 0.
	 */
	@Column(name = "stocks_t")
	public Integer getStocksT() {
		return this.stocksT;
	}

	public void setStocksT(Integer stocksT) {
		this.stocksT = stocksT;
	}

	@Column(name = "ctrl_shareholder")
	public String getCtrlShareholder() {
		return this.ctrlShareholder;
	}

	public void setCtrlShareholder(String ctrlShareholder) {
		this.ctrlShareholder = ctrlShareholder;
	}

	@Column(name = "actual_ctrler")
	public String getActualCtrler() {
		return this.actualCtrler;
	}

	public void setActualCtrler(String actualCtrler) {
		this.actualCtrler = actualCtrler;
	}

	@Column(name = "law_firm")
	public String getLawFirm() {
		return this.lawFirm;
	}

	public void setLawFirm(String lawFirm) {
		this.lawFirm = lawFirm;
	}

	@Column(name = "comp_leader")
	public String getCompLeader() {
		return this.compLeader;
	}

	public void setCompLeader(String compLeader) {
		this.compLeader = compLeader;
	}

	@Column(name = "comp_cfo")
	public String getCompCfo() {
		return this.compCfo;
	}

	public void setCompCfo(String compCfo) {
		this.compCfo = compCfo;
	}

	@Column(name = "financial_manager")
	public String getFinancialManager() {
		return this.financialManager;
	}

	public void setFinancialManager(String financialManager) {
		this.financialManager = financialManager;
	}

	/**
	 * Same column name as in cr_company, but nothing in this class keeps the two values in step.
	 */
	@Column(name = "neeq_code")
	public String getNeeqCode() {
		return this.neeqCode;
	}

	public void setNeeqCode(String neeqCode) {
		this.neeqCode = neeqCode;
	}

	@Column(name = "company_shortc")
	public String getCompanyShortc() {
		return this.companyShortc;
	}

	public void setCompanyShortc(String companyShortc) {
		this.companyShortc = companyShortc;
	}

}
