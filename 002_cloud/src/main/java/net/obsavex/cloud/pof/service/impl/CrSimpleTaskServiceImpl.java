/*
 * Looks up report briefs with named-parameter HQL through the inherited find method. One query
 * fetches a single brief by report type and end date. The other only checks whether any brief
 * exists for a report type.
 */
package net.obsavex.cloud.pof.service.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.pof.model.CrSimpleTask;
import net.obsavex.cloud.pof.service.CrSimpleTaskServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

/**
 * 
 * 操盘单位报告简报
 */
@Service
public class CrSimpleTaskServiceImpl extends BaseServiceImpl<CrSimpleTask> implements CrSimpleTaskServiceI {

	/**
	 * 根据报告类型及日期查询报告简报
	 * @param reportType
	 * @param markDate
	 * @return
	 */
	@Override
	public CrSimpleTask getTask(String reportType, Date markDate) {
		// markDate is compared with reportEndDate by exact equality.
		String hql = "from CrSimpleTask where reportType = :stype and reportEndDate = :date";
		Map<String,Object> params = new HashMap<>();
		params.put("stype", reportType);
		params.put("date", markDate);
		List<CrSimpleTask> list = this.find(hql, params );
		// If several rows match, the first one in the returned list is used. The query sets no
		// ordering, so which row that is isn't fixed.
		if(list == null || list.size()== 0)
			return null;
		else
			return list.get(0);
	}

	@Override
	public boolean taskExistsByReportType(String reportType) {
		String hql = "from CrSimpleTask where reportType = :stype";
		Map<String,Object> params = new HashMap<>();
		params.put("stype", reportType);
		// Loads every matching row only to test whether there is at least one. A null or empty
		// list yields false.
		List<CrSimpleTask> list = this.find(hql, params );
		if(list == null || list.size()== 0)
			return false;
		else
			return true;
	}

}
