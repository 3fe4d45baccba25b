/*
 * Service contract for CrDataDict entries: lookups by a parameter map or dictionary code, a paged
 * search returning a raw Map, child listing, a parameterless getDictCode, existence checks for
 * dictionary codes and enum values, and a restated delete.
 */
package net.obsavex.cloud.word.service;

import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrDataDict;

public interface DataDictServiceI extends BaseServiceI<CrDataDict>{

    public CrDataDict getDataDictByParams(Map<String,Object> params1);

    public CrDataDict getDataDictByDictCode(String dictCode);

    public Map findDataDictPage(Map<String,Object> params1,int page, int rows);

    public List<CrDataDict> findChildren(CrDataDict crDataDict);

    public   String getDictCode();

    public   boolean existDictCode(String dictCode,String parentDictCode);

    public  boolean existEnumValue(String enumCode,String parentEnumCode,String oid);

    @Override
    public void  delete(CrDataDict crDataDict);

}
