/*
 * Reads StkCustomIndex rows either by index code or by category id. Each method binds its list as
 * a collection parameter of an HQL IN clause and sorts the result by indexCode.
 */
package net.obsavex.cloud.word.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.xdb.StkCustomIndex;
import net.obsavex.cloud.word.service.CustomIndexServiceI;

import org.springframework.stereotype.Service;

@Service("customIndexServiceImpl")
public class CustomIndexServiceImpl extends BaseServiceImpl<StkCustomIndex> implements CustomIndexServiceI {

    /**
     * Matches each row's indexCode against the given codes and passes the list to the query as is.
     */
    @Override
    public List<StkCustomIndex> findByCustom(List<String> customIndexIds) {
        String hql = "from StkCustomIndex ot where ot.indexCode in ( :indexCode ) order by indexCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("indexCode", customIndexIds);
        return find(hql, params);
    }

    /**
     * A null or empty list returns a new empty list before any query runs; otherwise rows are
     * matched through the catId of their indexCat association.
     */
    @Override
    public List<StkCustomIndex> findByCatId(List<String> indexCatIds) {
        if (indexCatIds == null || indexCatIds.size() == 0)
            return new ArrayList<StkCustomIndex>(0);
        String hql = "from StkCustomIndex ot where ot.indexCat.catId in ( :catId ) order by indexCode";
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("catId", indexCatIds);
        return find(hql, params);
    }


}
