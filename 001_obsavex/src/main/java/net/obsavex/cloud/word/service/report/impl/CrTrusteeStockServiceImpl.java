/*
 * Answers which stock codes and fund codes a trustee is authorized for, using cr_trustee_stock
 * rows with an enabled flag. Simple lookups use HQL. isAuthorized and getAuthorizedFundCodes first
 * resolve a company by its NEEQ code through crCompanyService. They then run a Hibernate Work
 * through doWork, which executes plain JDBC against pof_stock_info and cr_trustee_stock on the
 * session's connection. The caller reads its results from the Work's fields after doWork returns.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrTrusteeStock;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrTrusteeStockServiceI;
import net.obsavex.cloud.word.service.report.TrusteeAuthorizeResult;

import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import system.xml.XmlBoolean;

@Service
public class CrTrusteeStockServiceImpl extends BaseServiceImpl<CrTrusteeStock> implements CrTrusteeStockServiceI {
	@Autowired
	private CrCompanyServiceI crCompanyService;

	@Override
	public Set<String> getStocksByTrustee(String trusteeId) {
		Set<String> set = new HashSet<String>();
		String hql = "from CrTrusteeStock where trusteeId = :trusteeId";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeId",trusteeId);
		List<CrTrusteeStock> grids = this.find(hql,parssMap);
		// Only rows whose enabled string is non-empty and parses as true (Boolean.valueOf,
		// ignoring case) contribute. Duplicate stock codes collapse in the set.
		for(Iterator it = grids.iterator(); it.hasNext();) {
			CrTrusteeStock cts = (CrTrusteeStock) it.next();
			if(!StringUtils.isEmpty(cts.getEnabled()) && XmlBoolean.valueOf(Boolean.valueOf(cts.getEnabled())))
			set.add(cts.getStockCode());
		}
		return set;
	}

	/**
	 * 判断直连用户对该股票代码是否已启用授权
	 * @param trusteeId 直连用户Id
	 * @param stockCode 股票代码
	 * @return 存在已启用的授权记录时返回true
	 */
	@Override
	public boolean isTrusteeEnable(String trusteeId, String stockCode) {
		String hql = "from CrTrusteeStock where trusteeId = :trusteeId and stockCode = :stockCode and enabled = true";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeId",trusteeId);
		parssMap.put("stockCode",stockCode);
		CrTrusteeStock crTrusteeStock = this.getByHql(hql,parssMap);
		if(crTrusteeStock != null){
			return  true;
		}
		return false;
	}
	@Override
	public CrTrusteeStock getByStock(String StockCode) {
		String hql = "from CrTrusteeStock where stockCode = :StockCode";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("StockCode",StockCode );
		return this.getByHql(hql,parssMap);
	}
	@Override
	public CrTrusteeStock getByStockCodeTrustee(String stockCode,String trusteeId) {
		String hql = "from CrTrusteeStock where trusteeId = :trusteeId and stockCode = :stockCode";
		Map<String, Object> parssMap = new HashMap<String, Object>();
		parssMap.put("trusteeId",trusteeId );
		parssMap.put("stockCode",stockCode );
		
		return this.getByHql(hql,parssMap);
	}
	
    @Override
    public TrusteeAuthorizeResult isAuthorized(String trusteeId, String compCode, String fundCode) {
        TrusteeAuthorizeResult result = new TrusteeAuthorizeResult();
        
        CrCompany company = this.crCompanyService.getCrCompanyByNeeqCode(compCode);
        result.setCompanyExists(company != null);
        if (!result.isCompanyExists())
            return result;

        StockAuthorizationWork work = new StockAuthorizationWork(trusteeId, company.getId(), fundCode);
        this.doWork(work);
        result.setStockExists(work.stockCode != null);
        result.setAuthorized(work.authorized);

        return result;
    }
    
    /**
     * Holds its inputs and results in fields because Work.execute returns nothing; the results are
     * valid only after doWork has run it.
     */
    class StockAuthorizationWork implements Work {
        private String trusteeId;
        private String companyId;
        private String fundCode;
        
        boolean authorized;
        private String stockCode;
        
        StockAuthorizationWork(String trusteeId, String companyId, String fundCode) {
            this.trusteeId = trusteeId;
            this.companyId = companyId;
            this.fundCode = fundCode;
            this.authorized = false;
            this.stockCode = null;
        }

        @Override
        public void execute(Connection conn) throws SQLException {
            PreparedStatement stmt = null;
            ResultSet rst = null;

            try {
                String sql = "SELECT stock_code from pof_stock_info where fund_code = ? and company_id = ?";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, fundCode);
                stmt.setString(2, companyId);

                rst = stmt.executeQuery();
                while (rst.next()) {
                    // If the fund maps to a second stock code, the method returns at once.
                    // stockCode keeps the first code and authorized stays false, so for two rows
                    // the result is stockExists true and authorized false. The finally block still
                    // closes the open result set and statement.
                    if (this.stockCode == null) {
                        this.stockCode = rst.getString(1);
                    } else {
                        // 在数据库中配置要求，基金代码只对应一个股票代码
                        return;
                    }
                }
                rst.close();
                rst = null;
                
                stmt.close();
                stmt = null;
                
                // The authorization query only runs once a single stock code has been found.
                if (this.stockCode != null) {
                    sql = "SELECT 1 from cr_trustee_stock where trustee_id = ? and stock_code = ? and enabled = 1";
                    stmt = conn.prepareStatement(sql);
                    
                    stmt.setString(1, trusteeId);
                    stmt.setString(2, this.stockCode);
                    
                    rst = stmt.executeQuery();
                    // Any matching enabled row is enough to mark the trustee as authorized.
                    while (rst.next()) {
                        this.authorized = true;
                    }
                    
                    rst.close();
                    rst = null;

                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                // Resources closed normally were set to null, so only those left open by an early
                // return or an exception are closed here; close errors are ignored.
                if (rst != null) {
                    try {
                        rst.close();
                    } catch (SQLException e) {
                    }
                }

                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    @Override
    public List<String> getAuthorizedFundCodes(String trusteeId, String compCode) {
        CrCompany company = this.crCompanyService.getCrCompanyByNeeqCode(compCode);
        // Returns null for an unknown company, but an empty list when the company exists and no
        // enabled fund codes are found.
        if (company == null)
            return null;
        
        FundCodeQueryWork work = new FundCodeQueryWork(trusteeId, company.getId());
        this.doWork(work);
        
        return work.fundCodes;
    }

    class FundCodeQueryWork implements Work {
        List<String> fundCodes;
        private String trusteeId;
        private String companyId;
        
        FundCodeQueryWork(String trusteeId, String companyId) {
            this.trusteeId = trusteeId;
            this.companyId = companyId;
            this.fundCodes = new ArrayList<>();
        }

        @Override
        public void execute(Connection conn) throws SQLException {
            PreparedStatement stmt = null;
            ResultSet rst = null;

            try {
                // Fund codes are collected for every stock code enabled for the trustee within the
                // company. Repeated codes are not removed, and null or empty codes are skipped.
                String sql = "SELECT fund_code from pof_stock_info where company_id = ? and stock_code in " +
                        "(select stock_code from cr_trustee_stock where trustee_id = ? and enabled = 1)";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, companyId);
                stmt.setString(2, trusteeId);

                rst = stmt.executeQuery();
                while (rst.next()) {
                    String fundCode = rst.getString(1);
                    if (!StringUtils.isEmpty(fundCode))
                        this.fundCodes.add(fundCode);
                }
                rst.close();
                rst = null;
                
                stmt.close();
                stmt = null;
            } catch (SQLException ex) {
                ex.printStackTrace();
            } finally {
                if (rst != null) {
                    try {
                        rst.close();
                    } catch (SQLException e) {
                    }
                }

                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }
}
