/*
 * Reads StkCustomIndexCat rows through an injected DAO, using a parameterised HQL query.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.xdb.StkCustomIndexCat;
import net.obsavex.cloud.word.service.CustomIndexCatServiceI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("customIndexCatServiceImpl")
public class CustomIndexCatServiceImpl extends BaseServiceImpl<StkCustomIndexCat> implements CustomIndexCatServiceI {

    @Autowired
    private BaseDaoI<StkCustomIndexCat> customIndexCatDao;

    /**
     * Returns every category whose catCode differs from the given one; the code is bound as a
     * named parameter rather than written into the HQL text.
     */
    @Override
    public List<StkCustomIndexCat> getBesidesIndexCat(String catCode) {
        StringBuffer hql = new StringBuffer();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("catCode", catCode);
        hql.append(" from StkCustomIndexCat  where catCode<>:catCode");

        return customIndexCatDao.find(hql.toString(), params);
    }

}
