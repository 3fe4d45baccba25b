/*
 * Collects the id of every PofUserInfo row through the directly injected DAO, skipping null or
 * empty ids.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.pof.model.PofUserInfo;
import net.obsavex.cloud.pof.service.PofSysUserServiceI;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class PofSysUserServiceImpl extends BaseServiceImpl<PofUserInfo> implements
        PofSysUserServiceI {

    @Autowired
    private BaseDaoI<PofUserInfo> sysUserDao;


    /**
     * Loads all rows with an unfiltered HQL query and keeps their order. An empty table yields an
     * empty list, never null.
     */
    @Override
    public List<String> getAllOrgId() {
        List<String> ids = new ArrayList<String>();
        List<PofUserInfo> list = this.sysUserDao.find("from PofUserInfo");
        for(PofUserInfo c : list){
            if(!StringUtils.isEmpty(c.getId()))
                ids.add(c.getId());
        }
        return ids;
    }
}
