/*
 * Reads per-fund-type template settings, using the fund type as the PofStockTemplate id, and falls
 * back to defaults when no template exists.
 */
package net.obsavex.cloud.pof.service.impl;

import net.obsavex.cloud.pof.model.PofStockTemplate;
import net.obsavex.cloud.pof.service.PofStockTemplateServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class PofStockTemplateServiceImpl extends
BaseServiceImpl<PofStockTemplate> implements
PofStockTemplateServiceI {

    @Override
    public String getIndustry(String fundType) {
        PofStockTemplate obj=this.getById(fundType);
        if(obj==null){
            return null;
        }
        return obj.getIndustry();
    }

    @Override
    public boolean ShowTemplate(String fundType) {
        // A missing template and an unset flag both mean the template is not shown.
        PofStockTemplate obj=this.getById(fundType);
        if(obj==null||obj.getShowTemplate()==null){
            return false;
        }
        return obj.getShowTemplate();
    }

    @Override
    public boolean canCreateReport(String fundType, String reportType) {
        PofStockTemplate obj=this.getById(fundType);
        if(obj==null){
            return true;
        }
        String s=obj.getIgnoredReport();
        if(StringUtils.isEmpty(s)){
            return true;
        }
        if(s.indexOf(reportType)>=0){
            return false;
        }
        return true;
    }
    
}
