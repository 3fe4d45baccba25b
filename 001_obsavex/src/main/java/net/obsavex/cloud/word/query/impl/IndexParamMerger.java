/*
 * Keeps the named parameters of one level of an index query in a list plus a name map, with an
 * optional parent level. The constructor copies the list, reads the period type and sets baseYear
 * from the parent's report mark date, else from its own mark date when it is a Custom root, else
 * from the current year. putParam edits the list and the map together, findParam searches up the
 * parent chain, and toString dumps the state.
 */
package net.obsavex.cloud.word.query.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.query.DefaultIndexParams;
import net.obsavex.cloud.word.query.IndexParam;
import net.obsavex.cloud.word.query.ReportPeriodType;
import net.obsavex.xbrl.core.XbrlEnviroment;

import org.springframework.util.StringUtils;

import system.lang.Int32;

class IndexParamMerger {
	
	List<IndexParam> params;
	
	Map<String, IndexParam> paramMap;
	
	ReportPeriodType periodType;
	
	String startDate;
	
	String midDate;
	
	String reportType;
	
	String reportYear;
	
	String reportMarkDate;
	
	String lastDate;
	
	int baseYear;
	
	IndexParamMerger parent;
	
	String alias;
	
	// Sets reportMarkDate from the report type code and the given year.
	void putReportParam(String reportType, String year){
		// Codes match exactly and the first match wins; an unlisted or null code leaves
		// reportMarkDate unchanged. GB0501 with year Y gives Y-03-31.
		if ("GB0101".equals(reportType) || 
			"GBR103".equals(reportType) || 
			"GBR101".equals(reportType) || 
			"GBAR01".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-12-31").toString();
		}
		else if ("GB0301".equals(reportType) || 
				 "GBR102".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-06-30").toString();
		}
		else if ("GB0501".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-03-31").toString();
		}
		else if ("GB0701".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-09-30").toString();
		}
		else if ("GBAR02".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-04-30").toString();
		}
		else if ("GBAR03".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-10-31").toString();
		}
		else if ("GBAR03".equals(reportType))
		{
			reportMarkDate = new StringBuilder().append(year).append("-10-31").toString();
		}
	}

	/**
	 * Returns the first hit walking up the parents, or null if no level has it; a key set here
	 * hides the same key on any parent.
	 */
	IndexParam findParam(String key, boolean includeParent)
	{
		IndexParam param = paramMap.get(key);
		if (param == null && includeParent && this.parent != null)
		{
			return parent.findParam(key, includeParent);
		}
		return param;
	}
	
	/**
	 * The list is copied but its IndexParam objects are shared; for duplicate names the later
	 * entry wins in paramMap while params keeps both.
	 */
	IndexParamMerger(List<IndexParam> params, IndexParamMerger parent){
		this.parent = parent;
	    if (params == null)
	    	this.params = new ArrayList<IndexParam>();
		else this.params = new ArrayList<IndexParam>(params);
		
		paramMap = new HashMap<String, IndexParam>();
		for (IndexParam p : this.params)
		{
			paramMap.put(p.getParameterName(), p);
		}
		
		IndexParam param = paramMap.get("reportPeriodType");
		if (param == null) param = DefaultIndexParams.REPORT_PERIOD_TYPE.clone();
		periodType = ReportPeriodType.tryParse(param.getParameterValue());
		
		if (parent != null)
		{
			// take the year from the parent's report mark date
			IndexParam markDate = parent.paramMap.get(DefaultIndexParams.REPORT_MARK_DATE.getParameterName());
			// Only the immediate parent's own map is read, not a grandparent's.
			if (markDate != null && !StringUtils.isEmpty(markDate.getParameterValue()))
			{
				String s = markDate.getParameterValue();
				// A value under four characters, or a prefix that Int32.parse makes 0, leaves
				// baseYear at 0 for the fallbacks below.
				if (s.length() >= 4 && Int32.parse(s.substring(0, 4),0) != 0)
				{
					this.baseYear = Int32.parse(s.substring(0, 4),0);
				}
			}
		}
		
		if (baseYear == 0)
		{				
			// A child level never uses its own mark date.
			if (parent == null && periodType == ReportPeriodType.Custom)
			{
				IndexParam markDate = paramMap.get(DefaultIndexParams.REPORT_MARK_DATE.getParameterName());
				if (markDate != null && !StringUtils.isEmpty(markDate.getParameterValue()))
				{
					String s = markDate.getParameterValue();
					if (s.length() >= 4 && Int32.parse(s.substring(0, 4),0) != 0)
					{
						this.baseYear = Int32.parse(s.substring(0, 4),0);
					}
				}
			}
			if (baseYear == 0) 
			{
				Date nowDate = new Date();
		        Calendar cal = Calendar.getInstance();
		        cal.setTime(nowDate);
		        baseYear = cal.get(Calendar.YEAR);
			}
		}
	}
	
	IndexParamMerger(List<IndexParam> params){
		this(params, null);
	}
	
	/**
	 * A non-empty value inserts a clone of the template carrying that value, or updates the
	 * existing entry's type and value in place; a null or empty value removes it. Only this level
	 * changes, so a removed key may still come from the parent through findParam.
	 */
	void putParam(String key, String value, IndexParam param)
	{
		IndexParam r = paramMap.get(key);
		
		if (!StringUtils.isEmpty(value))
		{
			if (r == null)
			{
				r = param.clone();
				r.setParameterValue(value);
				paramMap.put(key, r);
				params.add(r);
			}
			else 
			{
				r.setParameterType(param.getParameterType());
				r.setParameterValue(value);
			}
		}
		else if (r != null)
		{
			paramMap.remove(key);
			this.params.remove(r);
		}
	}
	
	/**
	 * BASE and ThisYear share one line; every parameter gets its own line, then a dashed line
	 * closes the dump.
	 */
	@Override
	public String toString() {
		StringBuilder r = new StringBuilder();
		
		if (this.alias != null)
		{
			r.append("VARIABLE = ").append(alias).append(XbrlEnviroment.NewLine);
		}
		if (parent != null)
		{
			// Prints the parent's report mark date, which may be null if no period was resolved on
			// the parent.
			r.append(new StringBuilder("BASE = ").append(parent.reportMarkDate).toString()).append(" ");
		}
		r.append("ThisYear = ").append(this.baseYear).append(XbrlEnviroment.NewLine);
		for (IndexParam p : params)
			r.append(p.toString()).append(XbrlEnviroment.NewLine);
		r.append("------------------");
		return r.toString();
	}
}
