/*
 * Queries Xdb2ConfigSet records through the inherited BaseServiceImpl.find, binding each value as
 * a named HQL parameter.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.Xdb2ConfigSet;
import net.obsavex.cloud.word.service.ConfigSetServiceI;

import org.springframework.stereotype.Service;

@Service
public class ConfigSetServiceImpl extends BaseServiceImpl<Xdb2ConfigSet> implements ConfigSetServiceI {
    /**
     * Returns a list rather than a single object, so callers must handle zero or several matches.
     */
    @Override
    public List<Xdb2ConfigSet> findById(String id) {
        String hql = "from Xdb2ConfigSet where id = :id";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        return super.find(hql.toString(), map);
    }

    /**
     * Exact-match lookup on configSetDesc, bound under the parameter name desc.
     */
    @Override
    public List<Xdb2ConfigSet> findByConfigSetDesc(String configSetDesc) {
        String hql = "from Xdb2ConfigSet where configSetDesc = :desc";
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("desc", configSetDesc);
        return super.find(hql.toString(), map);
    }
}
