/*
 * Handles company records and the data shown with them. Conversion methods copy a company into a
 * view object and add the main account's nickname, the agency name and the industry's Chinese
 * name, each looked up separately. Saves and updates also write a CompanyInfo into a Redis hash
 * under RedisConstants.REDIS_COMP_PREFIX keyed by company id, and delete removes it. Bulk methods
 * load every company over JDBC or Hibernate into id-keyed maps. The remaining methods run native
 * SQL for fund lookups and for inserting an operation log row.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CompanyInfo;
import net.obsavex.cloud.word.model.report.CrAgency;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyVO;
import net.obsavex.cloud.word.model.report.OrgBase;
import net.obsavex.cloud.word.model.xdb.XdbIndustry;
import net.obsavex.cloud.word.service.IndustryServiceI;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrAgencyServiceI;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;

import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * ClassName: CrCompanyServiceImpl
 * Description: 公司管理
 */
@Service
public class CrCompanyServiceImpl extends BaseServiceImpl<CrCompany> implements CrCompanyServiceI {
    /**
     * DAO used for single-result lookups and whole-table reads; the paged and list queries go
     * through the inherited find.
     */
    @Autowired
    private BaseDaoI<CrCompany> companyDao;

    @Autowired
    private SysUserServiceI sysUserService;

    @Autowired
    private CrAgencyServiceI agencyService;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Hash view bound to the bean named "redisTemplate"; every cached company is a field of the
     * single REDIS_COMP_PREFIX key.
     */
    @Resource(name = "redisTemplate")
    private HashOperations<String, String, OrgBase> companyCache;

    @Autowired
    private IndustryServiceI industryService;

    @Override
    public List<CrCompanyVO> coverCrCompanyToCrCompanyVO(List<CrCompany> CrCompanyList) {
        XdbIndustry industry = null;
        List<CrCompanyVO> list = new LinkedList<CrCompanyVO>();

        for (CrCompany crCompany : CrCompanyList) {
            CrCompanyVO crCompanyVO = crCompany.clone(crCompany);

            // Empty strings, not null, reach the view object when the account or agency is missing
            // or not found.
            String mainAccName = "";
            String agencyName = "";

            if ((crCompany != null) && (!StringUtils.isEmpty(crCompany.getMainAccId()))) {
                SysUser sysUser = this.sysUserService.getById(crCompany.getMainAccId());
                if (sysUser != null) {
                    mainAccName = sysUser.getNickName();
                }
            }
            if ((crCompany != null) && (!StringUtils.isEmpty(crCompany.getAgencyId()))) {
                CrAgency byId = agencyService.getById(crCompany.getAgencyId());
                if (byId != null) {
                    agencyName = byId.getName();
                }
            }

            String hql = "from XdbIndustry where industryCode=:industryCode";
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("industryCode", crCompany.getIndustryCode());
            // The industry is matched by code; when none is found, indZhCn keeps whatever the
            // clone copied.
            industry = industryService.getByHql(hql, params);
            if (industry != null) {
                crCompanyVO.setIndZhCn(industry.getIndZhCn());
            }

            crCompanyVO.setMainAccName(mainAccName);
            crCompanyVO.setAgencyName(agencyName);
            list.add(crCompanyVO);
        }
        return list;
    }

    @Override
    public CrCompanyVO coverCrCompanyToCrCompanyVOInfo(CrCompany crCompany) {
        // Names default to "" when the account or agency is not found.
        CrCompanyVO crCompanyVO = crCompany.clone(crCompany);
        if (!StringUtils.isEmpty(crCompany.getMainAccId())) {
            SysUser sysUser = this.sysUserService.getById(crCompany.getMainAccId());
            crCompanyVO.setMainAccName(sysUser != null ? sysUser.getNickName() : "");
        }
        // 代办机构
        CrAgency agency = agencyService.getById(String.valueOf(crCompany.getAgencyId()));

        // 行业
        String hql = "from XdbIndustry where industryCode=:industryCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("industryCode", crCompany.getIndustryCode());
        XdbIndustry industry = industryService.getByHql(hql, params);
        if (industry != null) {
            crCompanyVO.setIndZhCn(industry.getIndZhCn());
        }
        crCompanyVO.setAgencyName(agency != null ? agency.getName() : "");
        return crCompanyVO;
    }

    /**
     * 根据登录用户查询全部前端用户下的公司
     */
    @Override
    public List<CrCompany> getCompanyBySysUser(SystemUser user) {
        if (user == null)
            return new ArrayList<CrCompany>();

        // The user's org id is matched against both the company id and agencyId, so the result
        // holds the company with that id plus every company that has it as its agency.
        StringBuffer hql = new StringBuffer("from CrCompany where id = :id or agencyId = :agencyId");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", user.getOrgId());
        params.put("agencyId", user.getOrgId());
        return super.find(hql.toString(), params);
    }

    /**
     * 根据代办机构id查询代办机构下的所有公司
     */
    @Override
    public List<CrCompany> getCrCompanyById(String id) {
        // Filters on agencyId, not on the company's own id.
        String hql = "from CrCompany where agencyId=:id";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        return super.find(hql, params);
    }

    @Override
    public void saveCompanyAndMainacc(CrCompany crCompany, SysUser sysuser) {
        // The user is saved first; the company then goes through this.save, so it is also cached.
        this.sysUserService.save(sysuser);
        this.save(crCompany);
    }

    @Override
    public CrCompany getCrCompanyByNeeqCode(String neeqCode) {
        String hql = "from CrCompany where neeqCode=:neeqCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("neeqCode", neeqCode);
        // getByHql returns a single entity for the given code.
        return companyDao.getByHql(hql, params);
    }

    @Override
    public Map<String, CompanyInfo> getCompanyAllForRedis() {
        CompanyInfoLoader companyLoader = new CompanyInfoLoader();
        super.doWork(companyLoader);
        return companyLoader.companyInfos;
    }

    /**
     * Reads comp_id, neeq_name and main_acc_id; neeq_name becomes the cached name.
     */
    class CompanyInfoLoader implements Work {
        HashMap<String, CompanyInfo> companyInfos = new HashMap<String, CompanyInfo>();

        public void execute(Connection connection) throws SQLException {
            PreparedStatement prestat = connection.prepareStatement("select comp_id, neeq_name,main_acc_id from cr_company");
            try {
                ResultSet rs = prestat.executeQuery();
                try {
                    while (rs.next()) {
                        CompanyInfo companyInfo = new CompanyInfo();
                        companyInfo.setId(rs.getString(1));
                        companyInfo.setName(rs.getString(2));
                        companyInfo.setMainAccId(rs.getString(3));
                        // A repeated comp_id would overwrite the earlier entry.
                        companyInfos.put(companyInfo.getId(), companyInfo);
                    }
                } finally {
                    // The result set and statement are each closed in their own finally block, so
                    // both are released even when a read fails.
                    rs.close();
                }
            } finally {
                prestat.close();
            }
        }
    }

    @Override
    public Serializable save(CrCompany transientInstance) {
        // The cache is written only after the base save returns, so a failed save leaves Redis
        // untouched.
        Serializable rt = super.save(transientInstance);
        cacheCompany(transientInstance);
        return rt;
    }

    @Override
    public void delete(CrCompany persistentInstance) {
        super.delete(persistentInstance);
        this.companyCache.delete(RedisConstants.REDIS_COMP_PREFIX, persistentInstance.getId());
    }

    @Override
    public void update(CrCompany transientInstance) {
        super.update(transientInstance);
        cacheCompany(transientInstance);
    }

    @Override
    public void saveOrUpdate(CrCompany transientInstance) {
        super.saveOrUpdate(transientInstance);
        cacheCompany(transientInstance);
    }

    /**
     * The Redis value uses neeqName as its name; put replaces any earlier entry for this id.
     */
    private void cacheCompany(CrCompany transientInstance) {
        CompanyInfo companyInfo = new CompanyInfo();
        companyInfo.setId(transientInstance.getId());
        companyInfo.setName(transientInstance.getNeeqName());
        companyInfo.setMainAccId(transientInstance.getMainAccId());
        this.companyCache.put(RedisConstants.REDIS_COMP_PREFIX, transientInstance.getId(), companyInfo);
    }

    @Override
    public Map<String, CrCompany> getAll() {
        Map<String, CrCompany> result = new HashMap<String, CrCompany>();
        List<CrCompany> companies = companyDao.find("from CrCompany");
        for (CrCompany d : companies) {
            // Keys are lowercased, so an id "ABC1" is stored as "abc1"; ids that differ only in
            // case collide, and the later one wins.
            result.put(d.getId().toLowerCase(), d);
        }
        return result;
    }

    @Override
    public Map<String, CrCompany> getAll(Boolean upperCase) {
        Map<String, CrCompany> result = new HashMap<String, CrCompany>();
        List<CrCompany> companies = companyDao.find("from CrCompany");
        // A null flag keeps ids as stored, true uppercases them and false lowercases them, so
        // getAll(false) gives the same keys as getAll().
        if (upperCase == null) {
            for (CrCompany d : companies) {
                result.put(d.getId(), d);
            }
        } else if (upperCase) {
            for (CrCompany d : companies) {
                result.put(d.getId().toUpperCase(), d);
            }
        } else {
            for (CrCompany d : companies) {
                result.put(d.getId().toLowerCase(), d);
            }
        }
        return result;
    }

    @Override
    public String getNeeqNameById(String id) {
        String hql = "from CrCompany where id = :id ";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);

        // Returns "" when no company has the id.
        String neeqName = "";
        List<CrCompany> companies = super.find(hql, params);
        if (companies != null && companies.size() > 0) {
            neeqName = companies.get(0).getNeeqName();
        }

        return neeqName;
    }

    /**
     * 根据证券代码查询公司
     */
    @Override
    public CrCompany getCompanyByCode(String neeqCode) {
        String hql = "from CrCompany where neeqCode=:neeqCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("neeqCode", neeqCode);
        return companyDao.getByHql(hql, params);
    }

    /**
     * ［基金］－从STK_FUND_DICT 获取基金名称，基金公司代码
     */
    @Override
    public List<Map> getFundNameAndTaCodeByFundCode(String fundCode) {
        String sql = "SELECT FUND_NAME ,TA_CODE FROM STK_FUND_DICT";
        sql = sql + " WHERE FUND_CODE =:fundCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fundCode", fundCode);
        return super.findBySql(sql, params);
    }

    /**
     * ［基金］－从STK_FUND_ASSET 根据基金代码获取基金名称
     */
    @Override
    public List<Map> getFundNameByFundCode(String fundCode) {
        String sql = "SELECT FUND_NAME FROM STK_FUND_ASSET";
        sql = sql + " WHERE FUND_CODE =:fundCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fundCode", fundCode);
        return super.findBySql(sql, params);
    }

    /**
     * 保存操作日志信息
     */
    @Override
    public void saveCrOperationLog(Map<String, Object> objectMap) {
        // DETAIL_TITLE is always written as an empty string; only the listed keys are copied from
        // objectMap, and any that are absent are bound as null.
        String sqlInsert = "INSERT INTO CR_OPERATION_LOG (OPR_ID,OPR_DATE,OPR_CONTENT,USER_ID,TITLE,RESERVED_1,RESERVED_2,RESERVED_3,RESERVED_4,RESERVED_5,DETAIL_TITLE)";
        sqlInsert += " VALUES";
        sqlInsert += " ( :oprId,:oprDate,:oprContent,:userId,:title,:reserved1,:reserved2,:reserved3,:reserved4,:reserved5,'')";
        Map<String, Object> params_new = new HashMap<String, Object>();
        params_new.put("oprId", objectMap.get("oprId"));
        params_new.put("oprDate", objectMap.get("oprDate"));
        params_new.put("oprContent", objectMap.get("oprContent"));
        params_new.put("userId", objectMap.get("userId"));
        params_new.put("title", objectMap.get("title"));
        params_new.put("reserved1", objectMap.get("reserved1"));
        params_new.put("reserved2", objectMap.get("reserved2"));
        params_new.put("reserved3", objectMap.get("reserved3"));
        params_new.put("reserved4", objectMap.get("reserved4"));
        params_new.put("reserved5", objectMap.get("reserved5"));
        executeSql(sqlInsert, params_new);
    }
}
