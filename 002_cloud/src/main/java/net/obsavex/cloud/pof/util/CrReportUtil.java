/*
 * Offers a static test that classifies a company report by the last character of its report type.
 */
package net.obsavex.cloud.pof.util;

import net.obsavex.cloud.word.model.report.CrReport;

/**
 * 企业报表辅助工具类
 *
 */
public class CrReportUtil {
	
	/**
	 * 判断是否为公告性质（报表类型最后一位为0）
	 * @param crReport 企业报表实体对象
	 * @return 是否为公告
	 */
	public static boolean isAnnouncement(CrReport crReport){
		// A null type is not an announcement; for example, type "1030" ends in 0 and is one.
		if(crReport.getReportType()!=null&&crReport.getReportType().endsWith("0")){
			return true;
		}
		return false;
	}
}
