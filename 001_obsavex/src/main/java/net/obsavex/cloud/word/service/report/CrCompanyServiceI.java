/*
 * Company service contract on top of BaseServiceI for CrCompany: view-object conversion, lookups
 * by user, id or code, saving a company with its main account, fund queries, operation logging and
 * whole-table maps.
 */
package net.obsavex.cloud.word.service.report;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.api.SystemUser;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CompanyInfo;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyVO;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * 公司信息的接口
 * 
 */
@SuppressWarnings("rawtypes")
public interface CrCompanyServiceI extends BaseServiceI<CrCompany> {

    public List<CrCompanyVO> coverCrCompanyToCrCompanyVO(
            List<CrCompany> crCompany);

    public CrCompanyVO coverCrCompanyToCrCompanyVOInfo(CrCompany crCompany);

    /**
     * Returns the companies reachable by the given SystemUser, passed in a parameter named
     * loadingTool.
     */
    public List<CrCompany> getCompanyBySysUser(SystemUser loadingTool);

    public List<CrCompany> getCrCompanyById(String id);

    public void saveCompanyAndMainacc(CrCompany crCompany,SysUser mainUser);

    /**
     * Returns raw Map rows, which the interface-wide rawtypes suppression allows; this method and
     * the next take the same fund code.
     */
    public List<Map> getFundNameAndTaCodeByFundCode(String fundCode);

    public List<Map> getFundNameByFundCode(String fundCode);

    public void saveCrOperationLog(Map<String,Object> content);
    
    /**
     * 通过证券编码获取公司记录
     * @param code
     * @return
     * @deprecated
     */
    @Deprecated
    public CrCompany getCrCompanyByNeeqCode(String code);

    public CrCompany getCompanyByCode(String neeqcode);

    /**
     * Three whole-table maps with String keys: this one holds CompanyInfo values, getAll holds
     * CrCompany entities, and the getAll overload also takes an isEnabled flag.
     */
    public Map<String, CompanyInfo> getCompanyAllForRedis();

    /**
     * 加载全部公司数据
     * @return
     */
    public Map<String, CrCompany> getAll();

    /**
     * 返回区域名称
     * @param areaId
     * @return
     */
    public String getNeeqNameById(String areaId);

    /**
     * 加载全部公司数据
     * @return
     */
    public Map<String, CrCompany> getAll(Boolean isEnabled);
}
