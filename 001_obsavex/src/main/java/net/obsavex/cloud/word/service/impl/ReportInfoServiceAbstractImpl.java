/*
 * Keeps report-info records of an entity type and links each current record to a report that is
 * filled from Word files. Query methods build HQL against the entity class name and run it through
 * the base DAO with named parameters. updateSetIsNew keeps one record per company, report type and
 * end date (narrowed by file id for configured report types) flagged "T" in isNew and flags the
 * rest "F". addWord2HtmlProcessor works only on a record flagged this way: it finds the matching
 * template, finds or creates a CrReport for it, and can push a Word-to-HTML job message onto a
 * Redis list.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrReportServiceI;
import net.obsavex.cloud.word.service.report.TemplateServiceI;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.xbrl.word.common.util.WildcardMatching;
import org.xbrl.word.utils.JSonHelper;

/**
 * T is the concrete record type, and the inherited entityClassName names it in every HQL query
 * below.
 */
public abstract class ReportInfoServiceAbstractImpl<T extends Xdb2ReportInfo> extends BaseServiceImpl<T> implements ReportInfoService<T> {

	@Autowired
	private TemplateServiceI templateService;
	@Autowired
	private IdentifierService identifierService;
	@Autowired
	private CrReportServiceI crReportService;
	
	/**
	 * Bound by bean name; only used to push JSON job messages onto the validation queue.
	 */
	@Resource(name="redisTemplate")
	private ListOperations<String, String> redisListOperations;
	
	public Serializable save(T o) {
		return this.getBaseDao().save(o);
	}

    /* (non-Javadoc)
     * @see net.obsavex.cloud.word.service.ReportInfoService#getAllInfos()
     */
    public List<? extends Xdb2ReportInfo> getAllInfos() {
        // No where clause, so every row of the entity comes back.
        StringBuilder hql=new StringBuilder("from ").append(this.entityClassName) ;
        return getBaseDao().find(hql.toString());
    }

	/**
	 * Matches on company, report type and end date, the three fields treated here as the record's
	 * natural key.
	 */
	public List<T> findByPrimaryKey(String companyCode, String reportType, String reportEndTime) {
		StringBuffer hql = new StringBuffer();
		
		Map<String, Object> params = new HashMap<String, Object>();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date reportEndTime_Date = null;
		try {
			// The text must be in yyyy-MM-dd form; if parsing fails the stack trace is printed and
			// null is bound as the end date.
			reportEndTime_Date = simpleDateFormat.parse(reportEndTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		params.put("companyCode", companyCode);
		params.put("reportType", reportType);
		params.put("reportEndTime", reportEndTime_Date);
		
		hql.append("from ");
		hql.append(entityClassName)
			.append(" where companyCode=:companyCode and reportType=:reportType and reportEndTime=:reportEndTime");

		return getBaseDao().find(hql.toString(), params);
	}

	/**
	 * Same as findByPrimaryKey, but also matches fileId, so several files with the same end date
	 * stay apart.
	 */
	@Override
	public List<T> find(String companyCode, String reportType, String reportEndTime, String fileId) {
		StringBuffer hql = new StringBuffer();
		
		Map<String, Object> params = new HashMap<String, Object>();
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date reportEndTime_Date = null;
		try {
			reportEndTime_Date = simpleDateFormat.parse(reportEndTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		params.put("companyCode", companyCode);
		params.put("reportType", reportType);
		params.put("reportEndTime", reportEndTime_Date);
		params.put("fileId", fileId);
		
		hql.append("from ");
		hql.append(entityClassName)
			.append(" where companyCode=:companyCode and reportType=:reportType and reportEndTime=:reportEndTime and fileId=:fileId");

		return getBaseDao().find(hql.toString(), params);
	}

	/* (non-Javadoc)
     * @see net.obsavex.cloud.word.service.ReportInfoService#findByValidate(java.lang.String)
     */
	public List<T> findByValidate(String isValidate) {
        // The flag is compared as a string, such as "T" or "F", like the other flag columns.
        StringBuffer hql=new StringBuffer("from ").append(this.entityClassName) ;
        hql.append(" where isValidate=:isValidate");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("isValidate", isValidate);
        return getBaseDao().find(hql.toString(), params);
	}

	/* (non-Javadoc)
     * @see net.obsavex.cloud.word.service.ReportInfoService#updateSetIsNew(java.lang.String)
     */
	public boolean updateSetIsNew(String id) {
		return updateSetIsNew(id, true);
	}

	/**
	 * Returns true once the flags are stored; any exception while formatting the record's end date
	 * returns false with nothing updated.
	 */
	public boolean updateSetIsNew(String id, boolean isNew) {
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd") ;
		List<T> list=null ;
		boolean val=false ;
		Xdb2ReportInfo rinfo=(Xdb2ReportInfo) this.getById(id) ;
		String reportEndTime="" ;
		try {
			// The find methods take the date as yyyy-MM-dd text and parse it again, so the Date is
			// turned to text first.
			reportEndTime=dateFormat.format(rinfo.getReportEndTime()) ;
		}catch(Exception err){
			return val ;
		}
		if(rinfo!=null){
			if(isNew){
				list = null;
				String allowMultipleSameDateReportTypes = SystemConfig.getInstance().getXbrl2dbAllowMultipleSameDateReportTypes();
				String fileId = rinfo.getFileId();

				// The fileId-narrowed lookup is used only when the record has a file id and its
				// report type matches one of the comma-separated patterns in the config; otherwise
				// all records sharing the key are treated as versions of one report.
				if (StringUtils.isNotBlank(fileId) && StringUtils.isNotBlank(allowMultipleSameDateReportTypes) 
						&& WildcardMatching.isContainMatch(rinfo.getReportType(), Arrays.asList(StringUtils.split(allowMultipleSameDateReportTypes, ",")))) {
					list = this.find(rinfo.getCompanyCode(), rinfo.getReportType(), reportEndTime, fileId);
				} else {
					list = this.findByPrimaryKey(rinfo.getCompanyCode(), rinfo.getReportType(), reportEndTime);
				}

				// Each matching record, usually including the target itself, is set to "F" first.
				for(Xdb2ReportInfo info : list){
					info.setIsNew("F") ;
					((BaseDaoI) this.getBaseDao()).update(info) ;
				}
				// This must follow the loop, or the loop would reset the target to "F" again.
				rinfo.setIsNew("T") ;
				((BaseDaoI) this.getBaseDao()).update(rinfo) ;
			}else{
				// Clearing the flag touches only this record; the others sharing the key keep
				// their values.
				rinfo.setIsNew("F") ;
				((BaseDaoI) this.getBaseDao()).update(rinfo) ;
			}
			val=true ;
		}
		return val ;
	}

    /* (non-Javadoc)
     * @see net.obsavex.cloud.word.service.ReportInfoService#getAllIntoAble(java.lang.String)
     */
    public List<T> getAllIntoAble(String postTime) {
    	// Widens a single yyyy-MM-dd day D to the range from D 00:00:00 to D 23:59:59.
    	String startTime=postTime+" 00:00:00" ;
    	String endTime=postTime+" 23:59:59" ;
    	Date sTime=DateUtil.parseDate(startTime, "yyyy-MM-dd hh:mm:ss") ;
    	Date eTime=DateUtil.parseDate(endTime, "yyyy-MM-dd hh:mm:ss") ;
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("startTime", sTime) ;
    	params.put("endTime", eTime) ;
    	StringBuilder hql=new StringBuilder("from ").append(this.entityClassName) ;
        // Keeps only records that are validated, current and not yet loaded, excluding resources W
        // and X, and that were posted or updated within the range.
        hql.append(" where isValidate='T' and isNew ='T' and isInto <> 'T' ");
        hql.append(" and resource not in('W', 'X') ");
        hql.append(" and ((postTime>=:startTime and postTime<=:endTime)  or (updateTime>=:startTime and updateTime<=:endTime)) ") ;
        return this.getBaseDao().find(hql.toString(),params) ;
	}
    
    /**
     * Lists records with no HTML document yet, again leaving out resources W and X.
     */
    public List<T> getAllNoHtml() {
        StringBuffer hql=new StringBuffer("from ").append(this.entityClassName);
        hql.append(" where htmlDoc is null ") ;
        hql.append(" and resource not in('W', 'X') ");
        return this.getBaseDao().find(hql.toString());
    }

	/* (non-Javadoc)
     * @see net.obsavex.cloud.word.service.ReportInfoService#getAllIntoAble(java.lang.String, java.lang.String)
     */
	public List<? extends Xdb2ReportInfo> getAllIntoAble(String startDate,
			String endDate) {
    	// Same filter as the single-day version, but the range runs from the start of startDate to
    	// the end of endDate.
    	String startTime=startDate+" 00:00:00" ;
    	String endTime=endDate+" 23:59:59" ;
    	Date sTime=DateUtil.parseDate(startTime, "yyyy-MM-dd hh:mm:ss") ;
    	Date eTime=DateUtil.parseDate(endTime, "yyyy-MM-dd hh:mm:ss") ;
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("startTime", sTime) ;
    	params.put("endTime", eTime) ;
    	StringBuffer hql=new StringBuffer("from ").append(this.entityClassName) ;
        hql.append(" where isValidate='T' and isNew ='T' and isInto <> 'T' ");
        hql.append(" and resource not in('W', 'X') ");
        hql.append(" and ((postTime>=:startTime and postTime<=:endTime)  or (updateTime>=:startTime and updateTime<=:endTime)) ") ;
        return this.getBaseDao().find(hql.toString(),params) ;
	}

	/*	实时生成HTML	*/
	@Override
	public void addWord2HtmlProcessor(Xdb2ReportInfo rinfo) {
		// Runs the HTML generation at once, with the Redis job pushed.
		this.addWord2HtmlProcessor(rinfo, true);
	}

	@Override
	public void addWord2HtmlProcessor(Xdb2ReportInfo rinfo, boolean pushRedis) {
		// Only the current version of a report, flagged "T", gets a CrReport or a job.
		if(!"T".equals(rinfo.getIsNew())) {
            return;
        }
		
		// A template is chosen by report type id, industry and the record's end date; when several
		// match, the first one in the list is used.
		String hql = "from CrTemplate where reportType.id = :reportType and industry = :ind and reportMarkDate = :end";
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("reportType", rinfo.getReportType());
        params.put("ind", rinfo.getIndustry());
        params.put("end", rinfo.getReportEndTime());
        List<CrTemplate> list = this.templateService.find(hql, params);

        // With no template for this type, industry and date, nothing is created or queued.
        if (list.size() == 0) {
            return;
        }

        CrTemplate tem = list.get(0);
        CrReport report = null;
        hql = "from CrReport where templateId.id = :templateId and compId = :compId and endDate = :end";
        params.clear();
        params.put("templateId", tem.getId());
        params.put("compId", rinfo.getCompanyCode());
        params.put("end", rinfo.getReportEndTime());
        List<CrReport> crReports = this.crReportService.find(hql, params);
        if (crReports.size() == 0) {
            report = new CrReport();
            report.setTemplateId(tem);
            // The new report's id is the next value of the "cr_report" identifier sequence, as
            // text.
            report.setId(Long.toString(this.identifierService.getNextId("cr_report")));
            report.setStatus("0");
            // Status "0" and the template's type code are the values every new report starts with.
            report.setReportType(tem.getReportType().getTypeCode());
            report.setEndDate(rinfo.getReportEndTime());
            // Name is company code, a hyphen, the first four characters of the formatted end date,
            // then the template name.
            report.setName(rinfo.getCompanyCode()+"-"+DateUtil.dateToString(rinfo.getReportEndTime()).substring(0,4)+tem.getName());
            report.setCompId(rinfo.getCompanyCode());
            report.setCreateDate(new Date());
            this.crReportService.save(report);
        } else {
            // More than one report for the same template, company and date cannot be told apart,
            // so no job is queued.
            if (crReports.size() > 1) {
                return;
            }
            report = crReports.get(0);
        }

        if (pushRedis) {
            // 加入redis队列
            String handle = StringUtils.replace(UUID.randomUUID().toString(), "-", "");
            Map<String, Object> propsMap = new HashMap<String, Object>();
            propsMap.put("handle", handle);
            propsMap.put("reportId", report.getId());
            propsMap.put("wordPath", rinfo.getWordDoc());
            propsMap.put("actionType", ActionType.Word2Html);
            propsMap.put("validateEmbededXbrl", true);
            // The job asks for embedded XBRL to be validated and passes a "200" sleep value along,
            // both as plain message fields.
            propsMap.put("sleep", "200");
            String message = JSonHelper.fromObject(propsMap);
            try {
                // Failures are printed and swallowed, so a CrReport saved above stays in place
                // even when the job is not queued.
                redisListOperations.leftPush(RedisConstants.REDIS_VALIDATE_QUEUE, message);
            } catch (Throwable t) {
            	t.printStackTrace();
            }
		}
	}
	
	@Override
	public T getByMd5Code(String md5Code) {

		// Sorting by postTime descending makes the first row the newest record with this MD5 code.
		StringBuilder hql = new StringBuilder("from ").append(this.entityClassName)
				.append(" where md5Code=:md5Code").append(" order by postTime desc ");
		Map<String, Object> params = new HashMap<>();
		params.put("md5Code", md5Code);

		List<T> report_list = getBaseDao().find(hql.toString(), params);
		// Returns null when no record has the code.
		if (report_list != null && report_list.size() > 0)
			return report_list.get(0);
		else
			return null;
	}
}
