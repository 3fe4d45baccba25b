/*
 * Adds agency operations to the generic BaseServiceI for CrAgency: lookup by agency name,
 * conversion to CrAgencyVO, a String-keyed AgencyInfo map of all agencies, and saving an agency
 * together with its main SysUser account.
 */
package net.obsavex.cloud.word.service.report;

import java.util.Map;

import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.AgencyInfo;
import net.obsavex.cloud.word.model.report.CrAgency;
import net.obsavex.cloud.word.model.report.CrAgencyVO;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface CrAgencyServiceI extends BaseServiceI<CrAgency> {

    public CrAgency getByAgencyName(String agencyName);

    public CrAgencyVO coverAgencyToAgencyVO(CrAgency agency);

    public Map<String, AgencyInfo> getAgencyAllForRedis();

    public void saveCrAgencyAndMainacc(CrAgency agency, SysUser mainAcc);

}
