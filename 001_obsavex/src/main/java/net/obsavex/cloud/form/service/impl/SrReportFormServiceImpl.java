/*
 * Spring service that binds the generic base persistence to SrReportForm. deleteSrReportForm
 * passes the caller's query and parameter map straight to the inherited executeSql, so the query
 * text alone decides what is changed.
 */
package net.obsavex.cloud.form.service.impl;

import java.util.HashMap;

import net.obsavex.cloud.form.model.SrReportForm;
import net.obsavex.cloud.form.service.SrReportFormService;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class SrReportFormServiceImpl extends BaseServiceImpl<SrReportForm> implements SrReportFormService{

    @Override
    public void deleteSrReportForm(String hql,HashMap<String, Object> paramMap) {
        this.executeSql(hql, paramMap);
    }
    
}
