/*
 * Synchronizes an incoming ManagerList array into three stores: companies (CrCompany), company
 * details (CrCompanyInfo) and system users (SysUser). Each public update method first loads all
 * three stores into maps. It then inserts whatever an entry with a pass date lacks and flags
 * companies that no longer appear with type 99. Finally it hands the maps to an update pass that
 * rewrites records whose fields differ from the list, as judged by isNotChanged. Records share the
 * key "a" plus the ManagerList id, so id 123 becomes "a123". The 4Hof variants repeat the same
 * flow, but load the maps differently and do not lowercase company ids in the update pass.
 */
package net.obsavex.cloud.pof.service.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.pof.model.ManagerList;
import net.obsavex.cloud.pof.service.CrCompanyInfoServiceI;
import net.obsavex.cloud.pof.service.ManagerListServiceI;
import net.obsavex.cloud.pof.util.Encryptor;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrCompanyInfo;
import net.obsavex.cloud.word.service.DictUpdateService;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name "pfManagerList"; the find helper used by getManagerList comes
 * from BaseServiceImpl.
 */
@Service("pfManagerList")
public class ManagerListServiceImpl extends BaseServiceImpl<ManagerList> implements ManagerListServiceI {
    @Autowired
    private CrCompanyServiceI pofCrCompanyServiceImpl;

    @Autowired
    private CrCompanyInfoServiceI pofCrCompanyInfoServiceImpl;

    @Autowired
    private SysUserServiceI sysUserServiceImpl;

    @Autowired
    private DictUpdateService dictUpdateServiceImpl;

    /**
     * Used only for the closing count message of each sync run.
     */
    Logger log = Logger.getLogger(ManagerListServiceImpl.class);

    /**
     * Full sync against the stores returned by the no-argument getAll calls. A null element throws
     * partway through, after earlier rows have already been saved.
     */
    @Override
    public void updateManagerList(ManagerList[] managerList) {

        // Keyed by company id and checked against "a" plus the ManagerList id. It keeps exactly
        // the companies loaded here, so the stale-marking and update passes below see only
        // pre-existing companies, not the ones inserted in this loop.
        Map<String, CrCompany> crCompanyMap = pofCrCompanyServiceImpl
                .getAll();
        // Ids seen in the list this run; any loaded company whose id is missing from it becomes a
        // candidate for stale marking.
        Set<String> containSet = new HashSet<>();
        Map<String, CrCompanyInfo> crCompanyInfoMap = pofCrCompanyInfoServiceImpl
                .getAll();
        // Looked up below by lowercased user name, so "Abc" and "abc" count as the same account.
        Map<String, SysUser> sysUserInfoMap = sysUserServiceImpl.getAll();
        // Holds only entries with a pass date, so updateData never matches the others.
        Map<String, ManagerList> managerMap = new HashMap<String, ManagerList>();
        // Counts only companies inserted this run, not detail or user rows.
        int count = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd");
        // Entries with a null pass date are skipped entirely and are not recorded in containSet.
        // An existing company with that id is therefore flagged 99 below unless its dataFrom is
        // "0".
        for (ManagerList m : managerList) {
            if (m.getPassDate() != null) {
                String id = "a" + m.getId();
                managerMap.put(id, m);
                // Existing company: only missing detail and user rows are inserted here; changed
                // fields are handled later by updateData.
                if (crCompanyMap.containsKey(id)) {
                    if (!crCompanyInfoMap.containsKey(id)) {
                        CrCompanyInfo crCompanyInfo = new CrCompanyInfo();
                        saveCrCompanyInfo(id, m, true, crCompanyInfo);
                    }
                    // A null user name means no user row. Otherwise the user is inserted only if
                    // no account with that lowercased name exists yet.
                    if (m.getUserName() != null && !sysUserInfoMap.containsKey(m.getUserName().toLowerCase())) {
                        SysUser sysUser = new SysUser();
                        saveSysUser(id, m, sdf, true, sysUser);
                    }
                    containSet.add(id);
                } else {
                    // New company: company, detail and user rows are inserted in that order. Each
                    // save swallows its own exception, so one failure leaves the other rows in
                    // place.
                    CrCompany crCompany = new CrCompany();
                    saveCrCompany(id, m, true, crCompany);

                    if (!crCompanyInfoMap.containsKey(id)) {
                        CrCompanyInfo crCompanyInfo = new CrCompanyInfo();
                        saveCrCompanyInfo(id, m, true, crCompanyInfo);
                    }
                    if (m.getUserName() != null && !sysUserInfoMap.containsKey(m.getUserName().toLowerCase())) {
                        SysUser sysUser = new SysUser();
                        saveSysUser(id, m, sdf, true, sysUser);
                    }

                    crCompanyMap.remove(id);
                    containSet.add(id);
                    count++;
                }
            }
        }
        // Example: loaded company "a7" is not in the list, has dataFrom "1" and type null, so it
        // is set to 99 and saved. With dataFrom "0", or with type already 99, it is left
        // untouched.
        if (crCompanyMap.size() > 0) {
            for (Map.Entry<String, CrCompany> c : crCompanyMap.entrySet()) {
                if (
                        !containSet.contains(c.getKey())
                                &&
                                !"0".equals(c.getValue().getDataFrom())
                                &&
                                (
                                        c.getValue().getType() == null
                                                ||
                                                c.getValue().getType().intValue() != 99)) {
                    // 不在managerList中的主体，标记为停用
                    c.getValue().setType(99);
                    // A failed save is printed and skipped, so the remaining companies are still
                    // processed.
                    try {
                        pofCrCompanyServiceImpl.saveOrUpdate(c.getValue());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs after stale marking, so a company flagged 99 here stays flagged: it is not in
        // managerMap, and the update pass skips it.
        updateData(crCompanyMap, crCompanyInfoMap, sysUserInfoMap, managerMap);
        // Records the current time under the "SYS_USER" key once the sync is done, even if
        // individual saves failed.
        dictUpdateServiceImpl.saveOrUpdateDict(
                "SYS_USER", new Date());
        log.info("managerList共插入" + count + "条数据");
    }

    /**
     * Same flow as updateManagerList, but loads the maps through getAll(null) and getAll(false)
     * and finishes with updateData4Hof.
     */
    @Override
    public void updateManagerList4Hof(ManagerList[] managerList) {

        Map<String, CrCompany> crCompanyMap = pofCrCompanyServiceImpl
                .getAll(null);
        Set<String> containSet = new HashSet<>();
        Map<String, CrCompanyInfo> crCompanyInfoMap = pofCrCompanyInfoServiceImpl
                .getAll(null);
        Map<String, SysUser> sysUserInfoMap = sysUserServiceImpl.getAll(false);
        Map<String, ManagerList> managerMap = new HashMap<String, ManagerList>();
        int count = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd");
        for (ManagerList m : managerList) {
            if (m.getPassDate() != null) {
                String id = "a" + m.getId();
                managerMap.put(id, m);
                if (crCompanyMap.containsKey(id)) {
                    if (!crCompanyInfoMap.containsKey(id)) {
                        CrCompanyInfo crCompanyInfo = new CrCompanyInfo();
                        saveCrCompanyInfo(id, m, true, crCompanyInfo);
                    }
                    if (m.getUserName() != null && !sysUserInfoMap.containsKey(m.getUserName().toLowerCase())) {
                        SysUser sysUser = new SysUser();
                        saveSysUser(id, m, sdf, true, sysUser);
                    }
                    containSet.add(id);
                } else {
                    CrCompany crCompany = new CrCompany();
                    saveCrCompany(id, m, true, crCompany);

                    if (!crCompanyInfoMap.containsKey(id)) {
                        CrCompanyInfo crCompanyInfo = new CrCompanyInfo();
                        saveCrCompanyInfo(id, m, true, crCompanyInfo);
                    }
                    if (m.getUserName() != null && !sysUserInfoMap.containsKey(m.getUserName().toLowerCase())) {
                        SysUser sysUser = new SysUser();
                        saveSysUser(id, m, sdf, true, sysUser);
                    }

                    crCompanyMap.remove(id);
                    containSet.add(id);
                    count++;
                }
            }
        }
        if (crCompanyMap.size() > 0) {
            for (Map.Entry<String, CrCompany> c : crCompanyMap.entrySet()) {
                if (
                        !containSet.contains(c.getKey())
                                &&
                                !"0".equals(c.getValue().getDataFrom())
                                &&
                                (
                                        c.getValue().getType() == null
                                                ||
                                                c.getValue().getType().intValue() != 99)) {
                    // 不在managerList中的主体，标记为停用
                    c.getValue().setType(99);
                    try {
                        pofCrCompanyServiceImpl.saveOrUpdate(c.getValue());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        updateData4Hof(crCompanyMap, crCompanyInfoMap, sysUserInfoMap, managerMap);
        dictUpdateServiceImpl.saveOrUpdateDict(
                "SYS_USER", new Date());
        log.info("managerList共插入" + count + "条数据");
    }

    /**
     * Update pass over pre-existing companies. For each company with a matching list entry and
     * user name, it compares the stored company, detail and user records with the entry, and
     * rewrites all three when isNotChanged returns false.
     */
    private void updateData(Map<String, CrCompany> crCompanyMap, Map<String, CrCompanyInfo> crCompanyInfoMap,
                            Map<String, SysUser> sysUserInfoMap, Map<String, ManagerList> managerMap) {
        // Nothing was loaded, so there is nothing to compare.
        if (crCompanyMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, CrCompany> c : crCompanyMap.entrySet()) {
            CrCompany crCompany = c.getValue();
            // The stored id is lowercased before the detail and list lookups, so a company stored
            // as "A123" still finds the list key "a123".
            String id = crCompany.getId().toLowerCase();
            // May be null; isNotChanged then reports no change, so a company without a detail row
            // is never rewritten here.
            CrCompanyInfo crCompanyInfo = crCompanyInfoMap.get(id);

            ManagerList m = managerMap.get(id);
            if (m == null || m.getUserName() == null) {
                continue;
            }
            // May also be null, with the same effect: a missing user row means no update for this
            // company.
            SysUser sysUser = sysUserInfoMap.get(m.getUserName().toLowerCase());
            if (isNotChanged(crCompany, crCompanyInfo, sysUser, m)) {
                continue;
            } else {
                // isNew false makes saveCrCompany update the row and clear its type, and makes
                // saveSysUser update rather than insert.
                boolean isNew = false;
                saveCrCompany(id, m, isNew, crCompany);
                saveCrCompanyInfo(id, m, isNew, crCompanyInfo);
                saveSysUser(id, m, new SimpleDateFormat(
                        "yyyy-MM-dd"), isNew, sysUser);
            }
        }
    }

    /**
     * Mirrors updateData, but uses the company id exactly as stored for the lookups. A case
     * difference between the stored id and the list key leaves that company unmatched.
     */
    private void updateData4Hof(Map<String, CrCompany> crCompanyMap, Map<String, CrCompanyInfo> crCompanyInfoMap,
                                Map<String, SysUser> sysUserInfoMap, Map<String, ManagerList> managerMap) {
        if (crCompanyMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, CrCompany> c : crCompanyMap.entrySet()) {
            CrCompany crCompany = c.getValue();
            String id = crCompany.getId();
            CrCompanyInfo crCompanyInfo = crCompanyInfoMap.get(id);

            ManagerList m = managerMap.get(id);
            if (m == null || m.getUserName() == null) {
                continue;
            }
            SysUser sysUser = sysUserInfoMap.get(m.getUserName().toLowerCase());
            if (isNotChanged(crCompany, crCompanyInfo, sysUser, m)) {
                continue;
            } else {
                boolean isNew = false;
                saveCrCompany(id, m, isNew, crCompany);
                saveCrCompanyInfo(id, m, isNew, crCompanyInfo);
                saveSysUser(id, m, new SimpleDateFormat(
                        "yyyy-MM-dd"), isNew, sysUser);
            }
        }
    }

    /**
     * Returns true to mean skip: either one of the records is missing, or every compared field
     * already matches the list entry. Returns false for a company flagged 99, so a flagged company
     * that reappears in the list gets updated and saveCrCompany clears its flag.
     */
    private boolean isNotChanged(CrCompany crCompany,
                                 CrCompanyInfo crCompanyInfo, SysUser sysUser, ManagerList m) {
        if (
                crCompany == null
                        || m == null ||
                        crCompanyInfo == null ||
                        sysUser == null
                ) {
            return true;
        }
        if (
                crCompany.getType() != null
                        && crCompany.getType().intValue() == 99) {
            return false;
        }
        // Each clause mirrors a copy made by the save methods. The user name is lowercased for
        // MainAccId and the user id, and uppercased for NeeqCode. The org name goes to two name
        // fields, and the legal representative name goes to the detail row and the user's nick
        // name.
        boolean result = true;
        try {
            // A null OrgType or Owner on the entry counts as equal, matching the save side, which
            // copies only non-null values. For email, any stored email counts as equal; only a
            // blank stored email paired with a non-empty entry email forces an update.
            result = StringUtils.equals(m.getOrgCode(), crCompanyInfo.getCompanyNamee())


                    && StringUtils.equals(m.getOrgName(), crCompany.getNeeqName())
                    && StringUtils.equals(m.getUserName().toLowerCase(), sysUser.getUserName())
                    && StringUtils.equals(m.getLegRepName(), crCompanyInfo.getLegalpersonName())
                    && StringUtils.equals(m.getOrgName(), crCompanyInfo.getCompanyNamec())

                    && StringUtils.equals(m.getLegRepName(), sysUser.getNickName())
                    && StringUtils.equals(m.getUserName().toLowerCase(), sysUser.getId())

                    && StringUtils.equals(m.getUserName().toLowerCase(), crCompany.getMainAccId())
                    && StringUtils.equals(m.getUserName().toUpperCase(), crCompany.getNeeqCode())

                    && (
                    !StringUtils.isEmpty(sysUser.getEmail())
                            ||
                            StringUtils.isEmpty(m.getEmail()))
                    && (
                    m.getOrgType() == null
                            ||
                            StringUtils.equals(m.getOrgType(), crCompany.getIndustryCode()))
                    && (m.getOwner() == null
                    ||
                    StringUtils.equals(m.getOwner(), crCompany.getAgencyId())

            )

                    && StringUtils.equals(m.getOrgInfo(), crCompanyInfo.getIndustry());
        }
        catch (Exception e) {
            // Any exception while comparing is treated as a change, so the records are rewritten
            // rather than skipped.
            result = false;
        }

        return result;
    }

    /**
     * Copies the non-null list fields onto the company, so a null field in the list never clears a
     * stored value. Inserts under the given id when isNew is true; otherwise updates the existing
     * row.
     */
    private void saveCrCompany(String id, ManagerList m, boolean isNew, CrCompany crCompany) {
        // Example: user name "Ab1" gives MainAccId "ab1" and NeeqCode "AB1".
        if (m.getUserName() != null) {
            crCompany.setMainAccId(m.getUserName().toLowerCase());
            crCompany.setNeeqCode(m.getUserName().toUpperCase());
        }
        if (m.getOrgName() != null) {
            crCompany.setNeeqName(m.getOrgName());
        }
        // The created date is reset to now on every save, updates included.
        crCompany.setCreatedDate(new Date());
        if (m.getOwner() != null) {
            crCompany.setAgencyId(m.getOwner());
        }
        if (m.getOrgType() != null) {
            crCompany.setIndustryCode(m.getOrgType());
        }
        try {
            if (isNew) {
                crCompany.setId(id);
                crCompany.setDataFrom(crCompany.getDataFrom());
                pofCrCompanyServiceImpl.save(crCompany);
            } else {
                // Clearing the type lifts a 99 flag and reactivates the company.
                crCompany.setType(null);
                pofCrCompanyServiceImpl.update(crCompany);
            }
        }
        catch (Exception e) {
            // Errors are printed and swallowed; callers go on with the next record.
            e.printStackTrace();
        }
    }

    /**
     * Copies non-null list fields onto the detail record and lets saveOrUpdate choose between
     * insert and update.
     */
    private void saveCrCompanyInfo(String id, ManagerList m, boolean isNew, CrCompanyInfo crCompanyInfo) {
        if (m.getLegRepName() != null) {
            crCompanyInfo.setLegalpersonName(m.getLegRepName());
        }
        if (m.getOrgName() != null) {
            crCompanyInfo.setCompanyNamec(m.getOrgName());
        }
        if (m.getOrgCode() != null) {
            crCompanyInfo.setCompanyNamee(m.getOrgCode());
        }
        if (m.getOrgInfo() != null) {
            crCompanyInfo.setIndustry(m.getOrgInfo());
        }
        try {
            // An id already on the record is kept; the given id is applied only to a record
            // without one, such as a freshly created CrCompanyInfo.
            if (!StringUtils.isEmpty(id) && StringUtils.isEmpty(crCompanyInfo.getId())) {
                crCompanyInfo.setId(id);
            }
            pofCrCompanyInfoServiceImpl.saveOrUpdate(crCompanyInfo);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Links the user to the company key and copies the name fields. An email already on the user
     * is kept, so the list only fills a blank one.
     */
    private void saveSysUser(String id, ManagerList m, SimpleDateFormat sdf, boolean isNew, SysUser sysUser) {
        sysUser.setOrgId(id);
        if (m.getUserName() != null) {
            sysUser.setUserName(m.getUserName());
        }
        if (m.getLegRepName() != null) {
            sysUser.setNickName(m.getLegRepName());
        }
        if (
                StringUtils.isEmpty(sysUser.getEmail())
                        &&
                        m.getEmail() != null
                ) {
            sysUser.setEmail(m.getEmail());
        }
        try {
            // New users get the lowercased user name as id, the list password passed through
            // Encryptor.reverse, and a creation time. On update these fields of the object are
            // left untouched.
            if (isNew) {
                if (m.getUserName() != null) {
                    sysUser.setId(m.getUserName().toLowerCase());
                }
                if (m.getPassword() != null) {
                    sysUser.setPwd(Encryptor.reverse(m.getPassword()));
                }
                sysUser.setCreateDateTime(new Date());
                sysUserServiceImpl.save(sysUser);
            } else {
                sysUserServiceImpl.update(sysUser);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every ManagerList row, with no filter or ordering.
     */
    @Override
    public List<ManagerList> getManagerList() {
        return find(" from ManagerList ");
    }

}
