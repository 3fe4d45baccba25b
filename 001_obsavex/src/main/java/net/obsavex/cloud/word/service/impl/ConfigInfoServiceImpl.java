/*
 * Looks up Xdb2ConfigInfo records with parameterised HQL, either a single record by id or every
 * record sharing a configURI. The id lookup goes through the injected DAO field, while the URI
 * lookup uses the find inherited from BaseServiceImpl.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.Xdb2ConfigInfo;
import net.obsavex.cloud.word.service.ConfigInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigInfoServiceImpl extends BaseServiceImpl<Xdb2ConfigInfo> implements ConfigInfoService {

    @Autowired
    private BaseDaoI<Xdb2ConfigInfo> configInfoDao;

    /**
     * Returns the first row of the DAO result, or null when that result is null or empty.
     */
    @Override
    public Xdb2ConfigInfo findById(String configId) {
        String hql = "from Xdb2ConfigInfo where id=:id";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", configId);
        List<Xdb2ConfigInfo> one = configInfoDao.find(hql, params);
        if (one != null && one.size() > 0) {
            return one.get(0);
        } else {
            return null;
        }
    }

    /**
     * Returns the inherited find result as given, which may hold any number of records, none
     * included.
     */
    @Override
    public List<Xdb2ConfigInfo> findByConfigURI(String configURI) {
        String hql = "from Xdb2ConfigInfo where configURI =:configURI";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("configURI", configURI);
        return super.find(hql, params);
    }
}
